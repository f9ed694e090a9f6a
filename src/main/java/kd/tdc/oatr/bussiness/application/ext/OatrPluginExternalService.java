/*
 * Forwards two review-object events to a registered IReviewObjectTalentFileExtPlugin through
 * HRPluginProxy. Each method builds a fresh proxy and then calls the plugin inside
 * callReplaceIfPresent. The caller's collections (the QFilter list and the error map) are wrapped
 * in event args, so the plugin can change them in place, and nothing is returned.
 */
package kd.tdc.oatr.bussiness.application.ext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.AddReviewObjValidateEventArgs;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.IReviewObjectTalentFileExtPlugin;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.QueryTalentFileQFilterEventArgs;

/**
 * @Description:真实业务外部扩展点定义
 */
public class OatrPluginExternalService {

    public void setQueryTalentFileFilter(String source, long activityId, List<QFilter> qFilters) {
        // An activityId of 0 leaves the activityId key out entirely; any other value is stored as
        // a string, for example 1001 becomes "1001". The source key is always put, even when it is
        // null.
        Map<String, Object> params = new HashMap<>(16);
        if (activityId != 0) {
            params.put("activityId", String.valueOf(activityId));
        }
        params.put("source", source);

        HRPluginProxy<IReviewObjectTalentFileExtPlugin> pluginProxy =
            HRPlugInProxyFactory.create(null, IReviewObjectTalentFileExtPlugin.class,
                IReviewObjectTalentFileExtPlugin.class.getName(), null);
        // The lambda returns null because no result is needed, and the null check skips the call
        // when no plugin instance is handed in.
        pluginProxy.callReplaceIfPresent(plugin -> {
            if (plugin != null) {
                plugin.onSetQueryTalentFileQFilter(new QueryTalentFileQFilterEventArgs(params, qFilters));
            }
            return null;
        });
    }

    /**
     * The plugin can record messages into errInfoMap, which is handed over by reference together
     * with the talent files, their number map and the activity.
     */
    public void addReviewObjExternalValidate(DynamicObject[] talentFileObjs, Map<Long, String> talentFilePkNumbers,
        DynamicObject reviewActivity, Map<Long, List<String>> errInfoMap) {

        HRPluginProxy<IReviewObjectTalentFileExtPlugin> pluginProxy =
            HRPlugInProxyFactory.create(null, IReviewObjectTalentFileExtPlugin.class,
                IReviewObjectTalentFileExtPlugin.class.getName(), null);
        pluginProxy.callReplaceIfPresent(plugin -> {
            if (plugin != null) {
                plugin.onAddReviewObjValidate(
                    new AddReviewObjValidateEventArgs(talentFileObjs, talentFilePkNumbers, reviewActivity, errInfoMap));
            }
            return null;
        });
    }
}
