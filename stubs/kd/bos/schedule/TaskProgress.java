// Stand-in for the host platform's scheduled-task service: keeps the last progress percentage per task id.
package kd.bos.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskProgress {

    private static final Map<String, Integer> PROGRESS = new ConcurrentHashMap<>();

    public static void feedback(String taskId, int percent) {
        PROGRESS.put(taskId, percent);
    }

    public static Integer get(String taskId) {
        return PROGRESS.get(taskId);
    }

    public static void clear() {
        PROGRESS.clear();
    }
}
