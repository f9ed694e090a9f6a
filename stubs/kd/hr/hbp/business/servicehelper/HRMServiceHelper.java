// Stand-in for the host platform's remote service gateway: routes (cloud, app, service, method) to in-memory replacements.
package kd.hr.hbp.business.servicehelper;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;

/**
 * Routes each call by its "cloud/app/service/method" key to a function in SERVICES, throwing
 * IllegalStateException for an unknown key, and passes a null params array on as an empty one.
 * reset, also run once at class load, clears TALENT_RECOMMENDS and puts the default functions
 * back. Those functions answer from HRBaseServiceHelper rows and PermissionServiceHelper rules.
 */
public class HRMServiceHelper {

    public static final String ADMIN_ORG_ENTITY = "haos_adminorgdetail";
    public static final String ADMIN_ORG_STRUCT_ENTITY = "haos_adminorgstruct";
    public static final String POSITION_ENTITY = "positions";
    public static final String JOB_ENTITY = "jobs";

    /** Services by "cloud/app/service/method"; tests may put their own (e.g. one that throws). */
    public static final Map<String, Function<Object[], Object>> SERVICES = new ConcurrentHashMap<>();

    /** Every payload received by talent-pool saveTalentRecommend, in call order. */
    public static final List<Map<String, Object>> TALENT_RECOMMENDS = Collections.synchronizedList(new ArrayList<>());

    static {
        reset();
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String key = cloudId + "/" + appId + "/" + serviceName + "/" + methodName;
        Function<Object[], Object> service = SERVICES.get(key);
        if (service == null) {
            throw new IllegalStateException("service not available: " + key);
        }
        return service.apply(params == null ? new Object[0] : params);
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... params) {
        return invokeBizService("hrmp", appId, serviceName, methodName, params);
    }

    /** Restores the default replacements and forgets kept recommendations. */
    public static void reset() {
        SERVICES.clear();
        TALENT_RECOMMENDS.clear();
        SERVICES.put("hrmp/hrcs/IHRCSDataPermissionService/matchDataRule", HRMServiceHelper::matchDataRule);
        SERVICES.put("hrmp/hrcs/IHRCSDataPermissionService/getDataRuleForBdProp",
                p -> PermissionServiceHelper.getDataRule(toLong(p[0]), (String) p[1], (String) p[2], (String) p[4]));
        SERVICES.put("hrmp/hrcs/IHRCSBizDataPermissionService/getUserAdminOrgs", HRMServiceHelper::getUserAdminOrgs);
        SERVICES.put("hrmp/hrcs/IHRCSBizDataPermissionService/getEntityDimValue", p -> new DimValueResult());
        SERVICES.put("hrmp/haos/IHAOSBatchAdminOrgInfoQueryService/querySubOrgToList", HRMServiceHelper::querySubOrgToList);
        SERVICES.put("hrmp/haos/IHAOSBatchAdminOrgInfoQueryService/queryAdminOrgDetailInfoByBoidToMap", p -> {
            Map<Long, DynamicObject> result = new LinkedHashMap<>();
            querySlices(ADMIN_ORG_ENTITY, "boid", ids(p[0]), (Date) p[1]).forEach(s -> result.put(s.getLong("boid"), s));
            return result;
        });
        SERVICES.put("hrmp/haos/IHAOSBatchAdminOrgInfoQueryService/queryOrgStructToMap", p -> {
            Map<String, Map<String, Object>> result = new LinkedHashMap<>();
            for (DynamicObject slice : querySlices(ADMIN_ORG_STRUCT_ENTITY, "adminorg", ids(p[0]), (Date) p[1])) {
                long adminOrgId = slice.getLong("adminorg");
                Map<String, Object> struct = new HashMap<>();
                struct.put("id", adminOrgId);
                struct.put("adminorgstructvid", slice.getLong("id"));
                result.put(String.valueOf(adminOrgId), struct);
            }
            return result;
        });
        SERVICES.put("hrmp/hbpm/IPositionService/queryPositionHis", p -> {
            Map<String, Object> data = new HashMap<>();
            data.put("hisdata", querySlices(POSITION_ENTITY, "boid", ids(p[0]), (Date) p[1]));
            return new HrApiResponse<>(true, data);
        });
        SERVICES.put("hrmp/hbjm/IHBJMJobService/queryJobHisInfoByBoIdToMap", p -> {
            List<Map<String, Object>> data = new ArrayList<>();
            for (DynamicObject slice : querySlices(JOB_ENTITY, "boid", ids(p[0]), (Date) p[1])) {
                Map<String, Object> row = new HashMap<>();
                row.put("boid", slice.getLong("boid"));
                row.put("id", slice.getLong("id"));
                data.add(row);
            }
            return new HrApiResponse<>(true, data);
        });
        SERVICES.put("tdc/talp/ITALPService/saveTalentRecommend", p -> {
            TALENT_RECOMMENDS.add((Map<String, Object>) p[0]);
            Map<String, Object> result = new HashMap<>();
            result.put("success", Boolean.TRUE);
            return result;
        });
    }

    // [userId, appId, entity, permItem, QFilter[] candidates, Map]: every candidate id -> admitted by the user's rule.
    private static Object matchDataRule(Object[] p) {
        String entity = (String) p[2];
        QFilter[] filters = (QFilter[]) p[4];
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        Map<Long, Boolean> result = new LinkedHashMap<>();
        for (DynamicObject row : helper.query("id", filters)) {
            result.put(row.getLong("id"), Boolean.TRUE);
        }
        QFilter rule = PermissionServiceHelper.getDataRule(toLong(p[0]), (String) p[1], entity, (String) p[3]);
        // Every queried id starts as admitted. Only when a rule exists are the ids queried again
        // with it, and the ones it drops are set to false: ids 1, 2 and 3 with a rule matching
        // only 1 give {1=true, 2=false, 3=false}.
        if (rule != null && !result.isEmpty()) {
            List<QFilter> withRule = new ArrayList<>(filters == null ? List.of() : Arrays.asList(filters));
            withRule.add(rule);
            Set<Long> admitted = new LinkedHashSet<>();
            for (DynamicObject row : helper.query("id", withRule.toArray(new QFilter[0]))) {
                admitted.add(row.getLong("id"));
            }
            result.replaceAll((id, v) -> admitted.contains(id));
        }
        return result;
    }

    // [userId, appId, bizObj, permItem, entityPropName, Map]
    private static Object getUserAdminOrgs(Object[] p) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(toLong(p[0]), "", (String) p[1], (String) p[2], (String) p[3], true);
        AuthorizedOrgResult result = new AuthorizedOrgResult();
        result.setHasAllOrgPerm(orgs.hasAllOrgPerm());
        result.setOrgIds(orgs.getHasPermOrgs());
        return result;
    }

    // [orgIds, date, null]: one {"orgId": id} per current descendant (structlongnumber below the org's own).
    private static Object querySubOrgToList(Object[] p) {
        List<Long> orgIds = ids(p[0]);
        List<Map<String, Object>> result = new ArrayList<>();
        if (orgIds.isEmpty()) {
            return result;
        }
        DynamicObject[] current = new HRBaseServiceHelper(ADMIN_ORG_ENTITY).query("id,structlongnumber",
                new QFilter[]{new QFilter("iscurrentversion", "=", "1")});
        Set<Long> subIds = new LinkedHashSet<>();
        for (DynamicObject org : current) {
            if (!orgIds.contains(org.getLong("id")) || org.getString("structlongnumber") == null) {
                continue;
            }
            // The "!" suffix limits matches to strict descendants: an org numbered "A!B" matches
            // "A!B!C", but not itself or "A!BC".
            String prefix = org.getString("structlongnumber") + "!";
            for (DynamicObject other : current) {
                String longNumber = other.getString("structlongnumber");
                if (longNumber != null && longNumber.startsWith(prefix)) {
                    subIds.add(other.getLong("id"));
                }
            }
        }
        subIds.forEach(id -> result.add(new HashMap<>(Map.of("orgId", id))));
        return result;
    }

    // History slices (iscurrentversion "0", datastatus 1/2) of the given key ids valid on the date; first one per key.
    private static List<DynamicObject> querySlices(String entity, String key, List<Long> keyIds, Date date) {
        List<DynamicObject> result = new ArrayList<>();
        if (keyIds.isEmpty()) {
            return result;
        }
        LocalDate day = toDay(date == null ? new Date() : date);
        DynamicObject[] rows = new HRBaseServiceHelper(entity).load("id," + key + ",bsed,bsled,datastatus",
                new QFilter[]{new QFilter(key, "in", keyIds), new QFilter("iscurrentversion", "=", "0")});
        Set<Long> seen = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            Date start = row.getDate("bsed");
            Date end = row.getDate("bsled");
            boolean valid = (start == null || !toDay(start).isAfter(day)) && (end == null || !toDay(end).isBefore(day))
                    && ("1".equals(row.getString("datastatus")) || "2".equals(row.getString("datastatus")));
            // Only the first valid row per key is kept, in load order, and both the start and end
            // days count as valid.
            if (valid && seen.add(row.getLong(key))) {
                result.add(row);
            }
        }
        return result;
    }

    private static LocalDate toDay(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static List<Long> ids(Object value) {
        List<Long> ids = new ArrayList<>();
        if (value instanceof Iterable) {
            for (Object o : (Iterable<?>) value) {
                if (o != null) {
                    ids.add(toLong(o));
                }
            }
        }
        return ids;
    }

    private static long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }
}
