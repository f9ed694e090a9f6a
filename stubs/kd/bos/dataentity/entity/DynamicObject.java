// Stand-in for the host platform's data object: values by name or dotted path, references resolved from the in-memory store.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.MetadataServiceHelper;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    /** The values this object carries; a reference holds a Long id or a DynamicObject. */
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** Collections created on first read; they count as carried only once they hold rows. */
    private final Map<String, DynamicObjectCollection> lazy = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type != null ? type : new DynamicObjectType(null);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    /** Store plumbing: the live map of carried values. */
    public Map<String, Object> values() {
        lazy.forEach((key, rows) -> {
            if (!rows.isEmpty()) {
                values.putIfAbsent(key, rows);
            }
        });
        lazy.keySet().removeIf(values::containsKey);
        return values;
    }

    /**
     * A name that is not declared, and is neither a dotted path nor an "_id" alias, gives null in
     * this stub, while the platform's object throws for a property its type lacks.
     */
    public Object get(String prop) {
        if (values.containsKey(prop) || lazy.containsKey(prop) || type.declares(prop) || "id".equals(prop)) {
            return getDirect(prop);
        }
        int dot = prop.indexOf('.');
        if (dot > 0) {
            String head = prop.substring(0, dot);
            String rest = prop.substring(dot + 1);
            if ("id".equals(rest) && type.getReferenceEntity(head) != null) {
                return refId(head);
            }
            Object target = get(head);
            if (target instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) target;
                target = rows.isEmpty() ? null : rows.get(0);
            }
            if (target instanceof DynamicObject) {
                return ((DynamicObject) target).get(rest);
            }
            return target instanceof Number && "id".equals(rest) ? target : null;
        }
        String ref = idAliasOf(prop);
        if (ref != null) {
            return refId(ref);
        }
        return null;
    }

    public void set(String prop, Object value) {
        if (!values.containsKey(prop) && !type.declares(prop) && !"id".equals(prop)) {
            int dot = prop.indexOf('.');
            if (dot > 0) {
                Object target = get(prop.substring(0, dot));
                if (target instanceof DynamicObject) {
                    ((DynamicObject) target).set(prop.substring(dot + 1), value);
                    return;
                }
            }
            String ref = idAliasOf(prop);
            if (ref != null && type.getReferenceEntity(ref) != null) {
                prop = ref;
            }
        }
        boolean isRef = type.getReferenceEntity(prop) != null;
        Object old = values.containsKey(prop) ? values.get(prop) : lazy.get(prop);
        Object newValue = value;
        if ("id".equals(prop)) {
            newValue = DataStore.toLong(value);
        } else if (isRef && !(value instanceof DynamicObject)) {
            long id = DataStore.toLong(value);
            newValue = id == 0 ? null : (Object) id;
        }
        boolean changed = isRef ? DataStore.toLong(old) != DataStore.toLong(newValue) : !Objects.equals(old, newValue);
        values.put(prop, newValue);
        lazy.remove(prop);
        if (changed) {
            state.markChanged(isRef ? prop + "_id" : prop);
        }
    }

    public long getLong(String prop) {
        return DataStore.toLong(get(prop));
    }

    public int getInt(String prop) {
        return (int) getLong(prop);
    }

    public String getString(String prop) {
        Object value = get(prop);
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : String.valueOf(value);
    }

    public boolean getBoolean(String prop) {
        Object value = get(prop);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String prop) {
        Object value = get(prop);
        return value instanceof Date ? (Date) value : null;
    }

    public LocaleString getLocaleString(String prop) {
        Object value = get(prop);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    public DynamicObject getDynamicObject(String prop) {
        Object value = get(prop);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object value = get(prop);
        if (value == null && !type.declares(prop)) {
            return lazy.computeIfAbsent(prop, key -> new DynamicObjectCollection());
        }
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : null;
    }

    private Object getDirect(String prop) {
        if ("id".equals(prop)) {
            return getPkValue();
        }
        Object value = values.get(prop);
        DynamicObjectType rowType = type.getCollectionType(prop);
        if (value == null && (rowType != null || lazy.containsKey(prop))) {
            return lazy.computeIfAbsent(prop, key -> new DynamicObjectCollection(rowType));
        }
        String refEntity = type.getReferenceEntity(prop);
        if (refEntity != null && value != null && !(value instanceof DynamicObject)) {
            value = resolve(refEntity, DataStore.toLong(value));
            values.put(prop, value);
        }
        return value != null ? value : type.defaultValue(prop);
    }

    /** A referenced record from the store, or an object holding only the id when it is not stored. */
    private static DynamicObject resolve(String entity, long id) {
        if (id == 0) {
            return null;
        }
        DynamicObject found = DataStore.find(entity, id);
        if (found == null) {
            found = new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
            found.values.put("id", id);
        }
        return found;
    }

    private Long refId(String ref) {
        Object value = values.get(ref);
        return DataStore.toLong(value);
    }

    /** For "x_id": x when x is a reference (declared, holding an object, or a lenient id), else null. */
    private String idAliasOf(String prop) {
        if (!prop.endsWith("_id")) {
            return null;
        }
        String base = prop.substring(0, prop.length() - 3);
        Object value = values.get(base);
        boolean lenientId = type.isLenient() && value instanceof Number;
        return type.getReferenceEntity(base) != null || value instanceof DynamicObject || lenientId ? base : null;
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
