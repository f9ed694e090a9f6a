// Stand-in for the HR platform's extension-plugin proxy: calls each registered implementation, else the default (if any).
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final T defaultImpl;
    private final List<T> impls;

    public HRPluginProxy(T defaultImpl, List<T> impls) {
        this.defaultImpl = defaultImpl;
        this.impls = impls;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (impls.isEmpty() && defaultImpl != null) {
            results.add(call.apply(defaultImpl));
        }
        for (T impl : impls) {
            results.add(call.apply(impl));
        }
        return results;
    }
}
