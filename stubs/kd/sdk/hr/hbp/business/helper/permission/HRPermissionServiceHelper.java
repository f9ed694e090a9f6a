// Stand-in for the HR SDK permission helper: the same per-user data rules as PermissionServiceHelper.
package kd.sdk.hr.hbp.business.helper.permission;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class HRPermissionServiceHelper {

    public static QFilter getDataRule(long userId, String appId, String entityNumber, String permItemId, Map<String, Object> params) {
        return PermissionServiceHelper.getDataRule(userId, appId, entityNumber, permItemId);
    }
}
