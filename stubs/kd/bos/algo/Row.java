// Stand-in for the host platform's data-set row: named column values.
package kd.bos.algo;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.DataStore;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object value = values.get(field);
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value == null ? null : String.valueOf(value);
    }

    public Long getLong(String field) {
        Object value = values.get(field);
        return value == null ? null : DataStore.toLong(value);
    }

    public Integer getInteger(String field) {
        Object value = values.get(field);
        return value == null ? null : (int) DataStore.toLong(value);
    }
}
