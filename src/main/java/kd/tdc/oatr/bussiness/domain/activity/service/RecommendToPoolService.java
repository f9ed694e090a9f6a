/*
 * Reads and rewrites "oatr_topool" recommendation records. Each record links a review activity and
 * a review object to a recommending user, a talent pool, a reason and a recommendation source.
 * Query methods load records by one or many review object ids or activity ids, and the batch
 * queries group the results in memory by the referenced id. batchSyncToPoolData replaces a set of
 * review objects' records rather than merging them: it deletes all existing records for those
 * objects in the activity, then saves one new record per submitted row.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.tdc.oatr.common.constants.activity.ToPoolConstants;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

public class RecommendToPoolService implements ToPoolConstants {
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("oatr_topool");

    public DynamicObject[] queryByReviewObjectId(Long reviewObjectId) {
        QFilter reviewObjFilter = new QFilter("reviewobject.id", "=", reviewObjectId);
        // Returns every record for one review object across all activities.
        return SERVICE_HELPER.load(
                "id,reviewactivity,reviewobject,recommenduser,talentpool,reason,recommendsource"
                , new QFilter[]{reviewObjFilter});
    }

    public Map<Long, List<DynamicObject>> queryByReviewObjectIds(List<Long> reviewObjectIds) {
        QFilter reviewObjFilter = new QFilter("reviewobject.id", "in", reviewObjectIds);
        DynamicObject[] records = SERVICE_HELPER.load(
                "id,reviewactivity,reviewobject,recommenduser,talentpool,reason,recommendsource"
                , new QFilter[]{reviewObjFilter});
        // Grouped by review object id. Objects without records get no key, so callers see null
        // rather than an empty list.
        Map<Long, List<DynamicObject>> result = new HashMap<>(reviewObjectIds.size());
        for (DynamicObject record : records) {
            Long reviewObjId = record.getLong("reviewobject.id");
            result.computeIfAbsent(reviewObjId, k -> new ArrayList<>()).add(record);
        }
        return result;
    }

    public DynamicObject[] queryByActivityId(long activityId) {
        QFilter activityFilter = new QFilter("reviewactivity.id", "=", activityId);
        // Unlike the review-object queries, this also loads the review object's talent file and
        // employee ids.
        return SERVICE_HELPER.load(
                "id,reviewactivity,reviewobject,recommenduser,talentpool,reason,recommendsource"
                        + ",reviewobject.talentfile.id"
                        + ",reviewobject.employee.id"
                , new QFilter[]{activityFilter});
    }

    public Map<Long, List<DynamicObject>> queryByActivityIds(List<Long> activityIds) {
        // A null or empty list returns an immutable empty map without querying.
        if (HRCollUtil.isEmpty(activityIds)) {
            return Collections.emptyMap();
        }
        QFilter activityFilter = new QFilter("reviewactivity.id", "in", activityIds);
        // Only records whose review object has reached status END are returned, unlike
        // queryByActivityId, which returns all of them.
        QFilter reviewObjFilter = new QFilter("reviewobject.reviewstatus", "=", ObjectStatusEnum.END.getCode());
        DynamicObject[] records = SERVICE_HELPER.load(
                "id,reviewactivity,reviewobject,recommenduser,talentpool,reason,recommendsource"
                        + ",reviewobject.talentfile.id"
                        + ",reviewobject.employee.id"
                , new QFilter[]{activityFilter, reviewObjFilter});
        // Activities with no finished records are absent from the map.
        return Arrays.stream(records).collect(Collectors.groupingBy(record -> record.getLong("reviewactivity.id")));
    }

    public void batchSyncToPoolData(long activityId, Map<Long, List<Map<String, Object>>> reviewObjEntryMap) {
        List<Long> reviewObjectIds = new ArrayList<>(reviewObjEntryMap.keySet());
        //删除这些评议对象已有的推荐记录
        SERVICE_HELPER.deleteByFilter(new QFilter[]{new QFilter("reviewobject.id", "in", reviewObjectIds),
                new QFilter("reviewactivity.id", "=", activityId)});

        DynamicObjectCollection beGenDyList = new DynamicObjectCollection();
        for (Map.Entry<Long, List<Map<String, Object>>> entry : reviewObjEntryMap.entrySet()) {
            Long reviewObjId = entry.getKey();
            for (Map<String, Object> row : entry.getValue()) {
                // String.valueOf followed by parseLong accepts both a number and a numeric string,
                // so 123L and "123" both give 123. A missing value becomes "null" and throws
                // NumberFormatException.
                long poolId = Long.parseLong(String.valueOf(row.get("talentpool")));
                // reason must be a String or null; any other type fails the cast.
                String reason = (String) row.get("reason");
                long recommendUserId = Long.parseLong(String.valueOf(row.get("recommenduser")));
                beGenDyList.add(buildNewRecord(activityId, reviewObjId, recommendUserId, poolId, reason));
            }
        }

        // With an empty map or no rows nothing is saved, although the delete has already run.
        if (!beGenDyList.isEmpty()) {
            SERVICE_HELPER.save(beGenDyList);
        }
    }

    private DynamicObject buildNewRecord(Long activityId, Long reviewObjectId, Long recommendUserId, Long poolId, String reason) {
        // Reference fields are set by id value only; no referenced object is loaded.
        DynamicObject newRecord = SERVICE_HELPER.generateEmptyDynamicObject();
        newRecord.set("reviewactivity", activityId);
        newRecord.set("reviewobject", reviewObjectId);
        newRecord.set("recommenduser", recommendUserId);
        // 固定的推荐来源
        newRecord.set("recommendsource", 1737001619649838080L);
        newRecord.set("talentpool", poolId);
        newRecord.set("reason", reason);
        return newRecord;
    }
}
