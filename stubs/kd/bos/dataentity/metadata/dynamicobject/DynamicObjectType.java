// Stand-in for the host platform's object type: the schema (fields, references, entries) of one entity or entry row.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private static final Set<String> PLAIN = Set.of("text", "locale", "int", "long", "decimal", "boolean", "date");

    private final String name;
    private final boolean lenient;
    /** Plain and reference fields: name -> type (a plain type or the referenced entity number). */
    private final Map<String, String> fields = new LinkedHashMap<>();
    /** Entries and multi-select base-data fields: name -> row type. */
    private final Map<String, DynamicObjectType> collections = new LinkedHashMap<>();
    private final Set<String> dbIgnore = new HashSet<>();

    /** A type without schema: every property behaves as a plain value. */
    public DynamicObjectType(String name) {
        this.name = name;
        this.lenient = true;
    }

    public DynamicObjectType(String name, Map<String, String> fields, Map<String, Map<String, String>> entries,
                             Collection<String> dbIgnore) {
        this.name = name;
        this.lenient = false;
        if (fields != null) {
            fields.forEach((field, type) -> {
                if (type.startsWith("multi:")) {
                    collections.put(field, new DynamicObjectType(field, Map.of("fbasedataid", type.substring(6)), null, null));
                } else {
                    this.fields.put(field, type);
                }
            });
        }
        if (entries != null) {
            entries.forEach((entry, rowFields) -> collections.put(entry, new DynamicObjectType(entry, rowFields, null, null)));
        }
        if (dbIgnore != null) {
            this.dbIgnore.addAll(dbIgnore);
        }
    }

    public String getName() {
        return name;
    }

    public boolean isLenient() {
        return lenient;
    }

    /** The declared property, or null when this type lacks it. */
    public IDataEntityProperty getProperty(String prop) {
        if ("id".equals(prop) || fields.containsKey(prop) || collections.containsKey(prop)) {
            return IDataEntityProperty.of(prop, dbIgnore.contains(prop));
        }
        return null;
    }

    public List<IDataEntityProperty> getProperties() {
        List<IDataEntityProperty> props = new ArrayList<>();
        fields.keySet().forEach(field -> props.add(getProperty(field)));
        collections.keySet().forEach(field -> props.add(getProperty(field)));
        return props;
    }

    /** The referenced entity number when prop is a reference field, else null. */
    public String getReferenceEntity(String prop) {
        String type = fields.get(prop);
        return type == null || PLAIN.contains(type) ? null : type;
    }

    /** The row type when prop is an entry or a multi-select field, else null. */
    public DynamicObjectType getCollectionType(String prop) {
        return collections.get(prop);
    }

    public boolean declares(String prop) {
        return fields.containsKey(prop) || collections.containsKey(prop);
    }

    /** What an unset plain field reads as. */
    public Object defaultValue(String prop) {
        String type = fields.get(prop);
        if (type == null) {
            return null;
        }
        switch (type) {
            case "int":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
