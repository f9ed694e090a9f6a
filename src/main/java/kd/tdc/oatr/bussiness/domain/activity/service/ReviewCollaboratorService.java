package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 协作人
 */
public interface ReviewCollaboratorService {

    /**
     * 人员信息快照
     *
     * @param reviewObjDOs 评审对象集合
     */
    void personInfoSnapshot(DynamicObject[] reviewObjDOs);

    /**
     * 填充工作信息
     *
     * @param tdcsWorkInfo 工作信息
     */
    void fillWorkInfo(DynamicObjectCollection tdcsWorkInfo);

    /**
     * 更新活动协作人数量信息
     *
     * @param reviewActivityId 评审活动id
     */
    void updateActivityCollaboratorNum(long reviewActivityId);

    /**
     * 给协作人发送消息通知
     *
     * @param collaborators    协作人数组
     * @param reviewActivities 活动数组
     */
    void sendMsgNotifyCollaborator(DynamicObject[] collaborators, DynamicObject[] reviewActivities);

    /**
     * 发送信息通知协作人
     *
     * @param useridSubjectContentMap 发送信息内容
     * @param sendUserIdList          发送用户id列表
     */
    void sendMsgNotifyCollaborator(Map<Long, Map<Long, String>> useridSubjectContentMap, List<Long> sendUserIdList);


}
