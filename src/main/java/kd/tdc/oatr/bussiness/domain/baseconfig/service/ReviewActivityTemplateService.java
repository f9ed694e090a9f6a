/*
 * Saves review activity templates of the oatr_reacttpl entity, reads one template's person scope
 * fields, and adjusts each template's activity reference count. The count update takes a
 * distributed lock keyed by the template's primary key. It then reads, adds to and saves the count
 * in its own new transaction, so updates of one template are serialised and each template commits
 * separately.
 */
package kd.tdc.oatr.bussiness.domain.baseconfig.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReviewActivityTemplateService {


    private static final HRBaseServiceHelper BASE_SERVICE_HELPER = new HRBaseServiceHelper("oatr_reacttpl");

    private static final Log LOG = LogFactory.getLog(ReviewActivityTemplateService.class);

    public void save(DynamicObject[] objects) {
        BASE_SERVICE_HELPER.save(objects);
    }

    public DynamicObject getReviewActivityTemplate(Object activityId) {
        return BASE_SERVICE_HELPER.queryOne("id,perscopefilter_tag,personscopectlstg,contentchangetime", new QFilter[]{new QFilter("id", "=", activityId)});
    }

    /**
     * 更新盘点活动模板的“活动引用数量”
     * @param updateActivityNumOfRef
     */
    public void updateTemplateActivityNumOfRef(Map<DynamicObject, Integer> updateActivityNumOfRef){
        // 批量更新，一次一个
        updateActivityNumOfRef.forEach((dynamicObject, updateNum) -> {
            // Each value is a delta added to the stored actusednum; for example, a stored 3 with a
            // delta of -1 is saved as 2.
            Object pkValue = dynamicObject.getPkValue();
            String lockKey = String.valueOf(pkValue);
            DLock dLock = DLock.create(lockKey, "review activity template num of ref update");
            // Waits up to 10000 milliseconds; if the lock is not granted the method throws, and
            // templates already handled earlier in the loop stay committed.
            if(dLock.tryLock(10000L)){
                try {
                    // 获取并更新，尽量少做事耗费时间
                    try (TXHandle txHandle = TX.requiresNew()) {
                        try{
                            // 查询当前对象，避免并发更新
                            DynamicObject curObj = BASE_SERVICE_HELPER.queryOne(dynamicObject.getPkValue());
                            // 计算新值
                            int activityNumOfRef = curObj.getInt("actusednum");
                            curObj.set("actusednum", activityNumOfRef + updateNum);
                            BASE_SERVICE_HELPER.saveOne(curObj);
                        }catch (Exception exception){
                            // Marks the new transaction for rollback before rethrowing, so a
                            // failed save is not committed.
                            txHandle.markRollback();
                            throw exception;
                        }
                    }
                }catch (Exception exception){
                    // Any failure is wrapped with a localised message, and the finally block still
                    // releases and closes the lock.
                    throw new KDBizException(exception, new ErrorCode("", ResManager.loadKDString("更新盘点活动“活动引用数量”失败", "ReviewActivityTemplateService_1", "tdc-oatr-business", new Object[0])), new Object[0]);
                }finally {
                    dLock.unlock();
                    dLock.close();
                }
            }else{
                // 获取不到锁报错让用户重试
                dLock.unlock();
                dLock.close();
                throw new KDBizException("save review activity fail");
            }
        });
    }


}
