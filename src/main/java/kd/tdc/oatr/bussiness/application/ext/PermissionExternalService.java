/*
 * Queries the current user's data permissions on a business object from platform services, all
 * under the same fixed application code. Three methods call the hrcs permission services through
 * HRMServiceHelper, and getAllPermOrgs uses PermissionServiceHelper directly. Each method takes
 * the user id from RequestContext, and all but getDataRuleForBdProp log their result. Only
 * getUserAdminOrgs handles failure: it returns a result without all-org permission instead of
 * throwing, while the others pass exceptions to the caller.
 */
package kd.tdc.oatr.bussiness.application.ext;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;

/**
 * @Description: 权限外部对接接口
 */
public class PermissionExternalService {

    private static final Log LOG = LogFactory.getLog(PermissionExternalService.class);

    /**
     * 获取当前用户有权限的行政组织，服务调用失败时视为没有组织权限
     */
    public AuthorizedOrgResult getUserAdminOrgs(String bizObj, String permItemId, String entityPropName,
        Map<String, Object> customParam) {
        // The catch covers the whole call, including reading the user id and the cast of the
        // returned object.
        try {
            AuthorizedOrgResult adminOrgAuthorize = (AuthorizedOrgResult) HRMServiceHelper
                .invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getUserAdminOrgs",
                    new Object[] {RequestContext.get().getCurrUserId(), "32J2T2KEXE6T", bizObj, permItemId, entityPropName,
                        customParam});
            LOG.info("IHRCSBizDataPermissionService#getUserAdminOrgs:", adminOrgAuthorize);
            return adminOrgAuthorize;
        } catch (Exception e) {
            LOG.error("getUserAdminOrgs failed, hrcs service may not be deployed", e);
            AuthorizedOrgResult result = new AuthorizedOrgResult();
            result.setHasAllOrgPerm(false);
            return result;
        }
    }

    /**
     * 动态维度支持的，获取动态维度成员权限 DimValueResult
     */
    public DimValueResult getDimValueResult(String bizObj, String permItemId, String entityPropName) {
        // Unlike getUserAdminOrgs there is no catch here, so a service failure or a wrong return
        // type propagates to the caller.
        DimValueResult dimValueResult = (DimValueResult) HRMServiceHelper
            .invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getEntityDimValue", new Object[] {
                RequestContext.get().getCurrUserId(), "32J2T2KEXE6T", bizObj, permItemId, entityPropName});
        LOG.info("PermissionExternalService#getDimValueResult:", dimValueResult);
        return dimValueResult;
    }

    /**
     * 获取当前用户有全部组织权限的组织id集合和模型等信息
     */
    public HasPermOrgResult getAllPermOrgs(String bizObj, String permItemId) {
        // orgViewType and mustQuery are fixed for every call; only bizObj and permItemId vary.
        String orgViewType = "34";
        boolean mustQuery = true;
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
            orgViewType, "32J2T2KEXE6T", bizObj, permItemId, mustQuery);
        LOG.info("PermissionExternalService#getAllPermOrgs:", hasPermOrgResult);
        return hasPermOrgResult;
    }

    /**
     * 获取当前用户的过滤规则QFilter
     */
    public QFilter getDataRuleForBdProp(String bizObj, String entityPropName, String permItemId) {
        // Reads the user id through getOrCreate, while the other methods use get. An empty HashMap
        // fills the final argument, and entityPropName is passed before permItemId, matching this
        // method's own parameter order.
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        return (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRuleForBdProp",
            new Object[] {userId, "32J2T2KEXE6T", bizObj, entityPropName, permItemId, new HashMap<>()});
    }
}
