/*
 * Reads and rewrites the adjustment records kept in the oatr_toechelon entity, all through one
 * shared helper. The two query methods select the same related ids and reason. One filters by a
 * single review object and the other by activity plus a list of review objects. The batch save
 * replaces records wholesale: it deletes every existing record of the map's review objects, then
 * builds new ones from the EchelonInfo lists and saves them in one call. Callers must therefore
 * pass the full wanted set for each object.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.common.bo.onlinecalibration.EchelonInfo;

public class ToEchelonQueryService {

    /**
     * Shared by every instance and method, so reads, deletes and saves all hit the same entity.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("oatr_toechelon");

    /**
     * 查询受评对象的调档信息列表
     *
     * @param reviewObjectId 受评对象id
     * @return 调档信息列表
     */
    public DynamicObject[] queryByReviewObjectId(Long reviewObjectId) {
        QFilter filter = new QFilter("reviewobject.id", "=", reviewObjectId);
        // Unlike the activity query, "id" is not selected, and no activity filter applies, so
        // records of this object under any activity come back.
        return HELPER.query("reviewobject.id,echelontarget.id,echelonready.id,echelonreferrer.id," +
                        "echelonsource.id,echelonreason",
                new QFilter[]{filter});
    }

    /**
     * 根据考核任务ID和受评对象ID列表查询调档信息
     *
     * @param reviewActivityId 考核任务ID
     * @param reviewObjectIds  受评对象ID列表
     * @return 调档信息列表
     */
    public DynamicObject[] queryByActivityAndReviewObjectIds(Long reviewActivityId, List<Long> reviewObjectIds) {
        // Any missing input returns an empty array before querying, so no query ever runs with an
        // empty in-list.
        if (reviewActivityId == null || reviewObjectIds == null || reviewObjectIds.isEmpty()) {
            return new DynamicObject[0];
        }

        QFilter activityFilter = new QFilter("reviewactivity.id", "=", reviewActivityId);
        QFilter objectFilter = new QFilter("reviewobject.id", "in", reviewObjectIds.toArray());

        return HELPER.query("id,reviewobject.id,echelontarget.id,echelonready.id,echelonreferrer.id," +
                        "echelonsource.id,echelonreason",
                new QFilter[]{activityFilter, objectFilter});
    }

    /**
     * 批量保存调档信息
     *
     * @param reviewActivityId  考核任务ID
     * @param reviewObjEchelonMap 受评对象与调档信息的映射
     */
    public void batchSaveToEchelon(Long reviewActivityId, Map<Long, List<EchelonInfo>> reviewObjEchelonMap) {
        // A null or empty map returns before the delete, so nothing is removed.
        if (reviewObjEchelonMap == null || reviewObjEchelonMap.isEmpty()) {
            return;
        }

        // 收集需要删除的受评对象ID
        List<Long> reviewObjectIds = new ArrayList<>(reviewObjEchelonMap.keySet());

        // 先删除指定受评对象的已有调档信息
        QFilter deleteFilter = new QFilter("reviewobject.id", "in", reviewObjectIds);
        // Deletion is keyed on review object and activity, so records under other activities stay;
        // a key mapped to an empty list is cleared and never refilled.
        QFilter activityFilter = new QFilter("reviewactivity.id", "=", reviewActivityId);
        DynamicObject[] existRecords = HELPER.query("id", new QFilter[]{deleteFilter, activityFilter});
        if (existRecords != null && existRecords.length > 0) {
        	List<DynamicObject> toDelete = new ArrayList<>();
        	Collections.addAll(toDelete, existRecords);
            if (!toDelete.isEmpty()) {
                HELPER.delete(toDelete.toArray(new DynamicObject[0]));
            }
        }

        // 准备新增的调档信息
        List<DynamicObject> saveList = new ArrayList<>();
        for (Map.Entry<Long, List<EchelonInfo>> entry : reviewObjEchelonMap.entrySet()) {
            Long reviewObjectId = entry.getKey();
            List<EchelonInfo> echelonInfos = entry.getValue();

            if (echelonInfos == null || echelonInfos.isEmpty()) {
                continue;
            }

            for (EchelonInfo echelonInfo : echelonInfos) {
                DynamicObject record = HELPER.generateEmptyDynamicObject();
                // 保持ID一致
                if (echelonInfo.getMidId() != null && echelonInfo.getMidId() > 0) {
                    // Reusing a positive midId lets a resaved record keep the id it had before the
                    // delete; null or 0 keeps the generated id.
                    record.set("id", echelonInfo.getMidId());
                }
                // 设置考核任务和受评对象
                record.set("reviewactivity", reviewActivityId);
                record.set("reviewobject", reviewObjectId);
                // 设置调档基本信息
                record.set("echelontarget", echelonInfo.getTargetId());
                record.set("echelonready", echelonInfo.getReadyId());
                record.set("echelonreferrer", echelonInfo.getReferrerId());
                record.set("echelonsource", echelonInfo.getSourceId());
                record.set("echelonreason", echelonInfo.getReason());

                saveList.add(record);
            }
        }

        // 批量保存
        if (!saveList.isEmpty()) {
            // A single save for all built records, reached only when at least one EchelonInfo
            // exists.
            HELPER.save(saveList.toArray(new DynamicObject[0]));
        }
    }
}
