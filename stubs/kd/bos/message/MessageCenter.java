// Stand-in for the host platform's message centre: keeps every sent message in memory for tests.
package kd.bos.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageCenter {

    public record Message(String title, String content, String contentUrl, Long senderId,
        List<Long> receiverUserIds, String tag, Long bizDataId, String entityNumber) {
    }

    private static final List<Message> SENT = Collections.synchronizedList(new ArrayList<>());

    public static void send(Message message) {
        SENT.add(message);
    }

    public static List<Message> getSentMessages() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    public static void clear() {
        SENT.clear();
    }
}
