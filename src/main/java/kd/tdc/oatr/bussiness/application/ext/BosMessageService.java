package kd.tdc.oatr.bussiness.application.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.message.MessageCenter;

/**
 * 平台消息中心：发送通知消息
 */
public class BosMessageService {

    /**
     * @param senderId        0 表示系统发送
     * @param receiverUserIds 接收人用户id
     * @param contentUrl      可为空，表示无链接
     * @param bizDataId       可为空，关联业务数据id
     * @param entityNumber    可为空，关联业务对象编码
     */
    public static void sendMessage(String title, String content, String contentUrl, Long senderId,
        List<Long> receiverUserIds, String tag, Long bizDataId, String entityNumber) {
        List<Long> receivers = receiverUserIds == null ? new ArrayList<>() : new ArrayList<>(receiverUserIds);
        MessageCenter.send(new MessageCenter.Message(title, content, contentUrl, senderId, receivers, tag,
            bizDataId, entityNumber));
    }
}
