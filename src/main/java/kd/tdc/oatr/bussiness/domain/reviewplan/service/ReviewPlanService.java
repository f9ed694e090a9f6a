/*
 * Adjusts the stored activity count of review plan records by a signed amount per plan. Each map
 * entry is handled on its own: a distributed lock keyed by the plan's primary key is taken, then
 * the count is read, changed and saved in a new transaction, and the lock is released in finally.
 */
package kd.tdc.oatr.bussiness.domain.reviewplan.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReviewPlanService {

    private final static HRBaseServiceHelper REVIEW_PLAN_HELPER = new HRBaseServiceHelper("oatr_reviewplans");

    /**
     * 修改计划的活动数量
     * 有悲观锁，根据入参正负值加减
     *
     * @param updateActivityReviewPlanNumOfRef  更新内容
     */
    public void updatePlanActivityNumOfRef(Map<DynamicObject, Integer> updateActivityReviewPlanNumOfRef) {
        updateActivityReviewPlanNumOfRef.forEach((key, value) -> {
            Object pkValue = key.getPkValue();
            String lockKey = String.valueOf(pkValue);
            // The lock key is only the plan's primary key as text, so any other code locking the
            // same key string waits on this one.
            DLock dLock = DLock.create(lockKey,"review activity template num of ref update");

            // Waits up to 10000 ms; throwing here stops the remaining entries, while entries
            // already handled stay committed.
            if (!dLock.tryLock(10000L)) {
                dLock.unlock();
                dLock.close();
                throw new KDBizException("save review activity fail");
            }

            // requiresNew commits each plan's change apart from any transaction the caller holds.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    DynamicObject curObj = REVIEW_PLAN_HELPER.queryOne(key.getPkValue());
                    int activityNumOfRef = curObj.getInt("activitynum");
                    // The value is added as given, e.g. stored 5 with value -2 saves 3.
                    curObj.set("activitynum", activityNumOfRef + value);
                    REVIEW_PLAN_HELPER.saveOne(curObj);
                } catch (Exception e) {
                    txHandle.markRollback();
                    throw e;
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("更新盘点计划“活动数量”失败", "ReviewPlanService_1", "tdc-oatr-business", new Object[0])), new Object[0]);
            } finally {
                dLock.unlock();
                dLock.close();
            }
            });

    }

}
