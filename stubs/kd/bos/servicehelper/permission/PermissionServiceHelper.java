// Stand-in for the host platform's permission service: per-user data rules and permitted orgs, "everything" unless a test narrows them.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    // "userId/entity/permItem" -> rule; a supplier, because callers may combine the returned filter in place.
    private static final Map<String, Supplier<QFilter>> DATA_RULES = new ConcurrentHashMap<>();
    private static final Map<Long, List<Long>> PERM_ORGS = new ConcurrentHashMap<>();

    /** Test hook: narrows what the user may see of the entity under the perm item. */
    public static void setDataRule(long userId, String entityNumber, String permItemId, Supplier<QFilter> rule) {
        DATA_RULES.put(userId + "/" + entityNumber + "/" + permItemId, rule);
    }

    /** Test hook: the org ids the user may see; null gives back "all orgs". */
    public static void setPermOrgs(long userId, List<Long> orgIds) {
        if (orgIds == null) {
            PERM_ORGS.remove(userId);
        } else {
            PERM_ORGS.put(userId, new ArrayList<>(orgIds));
        }
    }

    public static void reset() {
        DATA_RULES.clear();
        PERM_ORGS.clear();
    }

    /** The user's rule, or null for no restriction. */
    public static QFilter getDataRule(long userId, String appId, String entityNumber, String permItemId) {
        Supplier<QFilter> rule = DATA_RULES.get(userId + "/" + entityNumber + "/" + permItemId);
        return rule == null ? null : rule.get();
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNumber,
                                                  String permItemId, boolean mustQuery) {
        List<Long> orgs = PERM_ORGS.get(userId);
        return orgs == null ? new HasPermOrgResult(true, new ArrayList<>()) : new HasPermOrgResult(false, new ArrayList<>(orgs));
    }
}
