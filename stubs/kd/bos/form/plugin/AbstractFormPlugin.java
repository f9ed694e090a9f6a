// Stand-in for the host platform's form plugin: holds the view (set by tests) and a page cache.
package kd.bos.form.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;

public class AbstractFormPlugin {

    private IFormView view;
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public String get(String key) {
            return cache.get(key);
        }
    };

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * Needs setView first; with no view set this throws NullPointerException.
     */
    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }
}
