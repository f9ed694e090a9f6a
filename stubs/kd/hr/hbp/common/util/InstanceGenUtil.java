// Stand-in for the HR platform's singleton factory: one instance per class, made by its no-arg constructor.
package kd.hr.hbp.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InstanceGenUtil {

    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    public static Object getSingletonInstance(Class<?> type) {
        return INSTANCES.computeIfAbsent(type, key -> {
            try {
                return key.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + key.getName(), e);
            }
        });
    }
}
