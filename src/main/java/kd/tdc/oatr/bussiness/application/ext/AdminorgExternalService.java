/*
 * Wraps one remote call to querySubOrgToList on the haos service
 * IHAOSBatchAdminOrgInfoQueryService and casts its untyped result to a list of maps.
 */
package kd.tdc.oatr.bussiness.application.ext;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * @Description: 行政组织服务外部对接接口
 */
public class AdminorgExternalService {

    private static final Log LOG = LogFactory.getLog(AdminorgExternalService.class);

    /**
     * 批量获取下级行政组织
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIds, Date effectiveDate) {
        // Any exception from the remote call is logged with its cause and rethrown as a
        // KDBizException carrying a localized message, so callers get a business error and not the
        // raw failure.
        try {
            // The third service argument is passed as null. The cast checks only that the result
            // is a List, and the element map types are not verified.
            return (List<Map<String, Object>>) HRMServiceHelper
                .invokeHRMPService("haos", "IHAOSBatchAdminOrgInfoQueryService",
                    "querySubOrgToList", new Object[] {orgIds, effectiveDate, null});
        } catch (Exception exp) {
            LOG.error("IHAOSBatchAdminOrgInfoQueryService.querySubOrgToList error", exp);
            throw new KDBizException(ResManager.loadKDString("获取下级行政组织异常",
                "AdminorgExternalService_2", "tdc-oatr-business", new Object[0]));
        }
    }

}
