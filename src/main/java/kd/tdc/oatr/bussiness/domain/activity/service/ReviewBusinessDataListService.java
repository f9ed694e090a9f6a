/*
 * Keeps at most one business data record per user and review activity in the business data list
 * entity. generateData checks for an existing record and inserts one only if none is found, inside
 * a transaction handle. Any failure rolls the handle back and surfaces as a localised business
 * exception.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评审业务数据列表服务
 */
public class ReviewBusinessDataListService {


    private static final HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper("oatr_businessdatalist");

    /**
     * 事务中生成函数，用户评审活动下是否有业务数据，如果没有，则插入
     *
     * @param userId 用户id
     * @param activityId 活动id
     */
    public void generateData(long userId, long activityId) {
        // The existence check and insert share this handle, so a failure in either marks the whole
        // unit for rollback.
        try (final TXHandle txHandle = TX.required("ReviewBusinessDataListService")) {
            try {
                if (!haveBusinessData(Collections.singletonList(userId), activityId)) {
                    DynamicObject dynamicObject = REPOSITORY.generateEmptyDynamicObject();
                    dynamicObject.set("user", userId);
                    dynamicObject.set("reviewactivity", activityId);
                    REPOSITORY.saveOne(dynamicObject);
                }
            } catch (Exception e) {
                txHandle.markRollback();
                // Every exception is replaced with this localised message, and the original cause
                // is not attached to it.
                throw new KDBizException(ResManager.loadKDString("协作人记录失败。",
                        "ReviewBusinessDataListService_0", "tdc-oatr-business", new Object[0]));
            }
        }
    }

    /**
     * 返回用户是否在评审活动下有业务数据
     *
     * @param userIdList 用户id
     * @param activityId 评审活动id
     * @return 是否有业务数据（true-有，false-无）
     */
    public boolean haveBusinessData(List<Long> userIdList, long activityId) {
        try (final TXHandle txHandle = TX.required("ReviewBusinessDataListService.haveBusinessData")) {
            // The filter matches any of the given users within the one activity, so the result is
            // true if at least one listed user already has a record.
            QFilter qFilter = new QFilter("user", "in", userIdList);
            qFilter.and(new QFilter("reviewactivity", "=", activityId));
            return QueryServiceHelper.exists(REPOSITORY.getEntityName(), qFilter.toArray());
        }
    }
}
