// Stand-in for the sibling module's templated message service: keeps every message for tests.
package kd.tdc.tdcs.bussiness.infrastructure.client.message.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface IMessageService {

    /** Every message sent, in order. */
    List<Message> SENT = Collections.synchronizedList(new ArrayList<>());

    record Message(Long bizDataId, String templateNumber, List<Long> receiverUserIds, Map<String, Object> params) {
    }

    static IMessageService getInstance() {
        return (bizDataId, templateNumber, receiverUserIds, params) ->
                SENT.add(new Message(bizDataId, templateNumber, receiverUserIds == null ? null : new ArrayList<>(receiverUserIds), params));
    }

    void sendMessage(Long bizDataId, String templateNumber, List<Long> receiverUserIds, Map<String, Object> params);
}
