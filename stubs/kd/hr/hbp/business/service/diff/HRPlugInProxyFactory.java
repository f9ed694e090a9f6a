// Stand-in for the HR platform's extension-plugin factory: proxies over the implementations tests register.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HRPlugInProxyFactory {

    private static final Map<Class<?>, List<Object>> PLUGINS = new ConcurrentHashMap<>();

    /** Test hook: registers an implementation of an extension interface. */
    public static <T> void register(Class<T> type, T impl) {
        PLUGINS.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(impl);
    }

    public static void reset() {
        PLUGINS.clear();
    }

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName, Object filter) {
        List<T> impls = new ArrayList<>();
        for (Object impl : PLUGINS.getOrDefault(type, List.of())) {
            impls.add(type.cast(impl));
        }
        return new HRPluginProxy<>(defaultImpl, impls);
    }
}
