// Stand-in for the host platform's database: one in-memory table per entity number, shared by every data-access helper.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Every table lives in this process's memory and is shared by all callers in it, so nothing
 * outlives the process as rows in the platform's database would.
 */
public final class DataStore {

    /** entity number -> id -> stored record; references are stored as ids. */
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    /**
     * Generated ids start just above this value, and ensureId raises the counter past any explicit
     * id saved, so a later generated id never repeats a saved one within the process.
     */
    private static final AtomicLong LAST_ID = new AtomicLong(1_000_000L);

    private DataStore() {
    }

    /** Empties every table and forgets injected operation errors. */
    public static synchronized void clear() {
        TABLES.clear();
        OperationServiceHelper.clearValidateErrors();
    }

    /** A copy of every table, for a transaction handle to put back on rollback. */
    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();
        TABLES.forEach((entity, table) -> {
            Map<Long, DynamicObject> records = new LinkedHashMap<>();
            table.forEach((id, record) -> records.put(id, copy(record)));
            tables.put(entity, records);
        });
        return tables;
    }

    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> tables) {
        TABLES.clear();
        TABLES.putAll(tables);
    }

    public static long newId() {
        return LAST_ID.incrementAndGet();
    }

    /** Numbers, numeric strings and objects (by pk) as a long; anything else is 0. */
    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim()).longValue();
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    /** Upsert by id: id 0 gets a new id; carried fields overwrite, others are kept; carried entries replace the rows. */
    public static synchronized void save(String entity, DynamicObject obj) {
        if (obj == null) {
            return;
        }
        long id = ensureId(obj);
        Map<Long, DynamicObject> table = TABLES.computeIfAbsent(entity, key -> new LinkedHashMap<>());
        DynamicObject stored = table.get(id);
        if (stored == null) {
            // A first save builds the stored record from the entity's metadata type and merges
            // into it, so the caller's object itself is never put in the table and later changes
            // to it do not reach the store.
            stored = new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
            table.put(id, stored);
        }
        merge(stored, obj);
    }

    /** Deletes by pk; a pk may also be given as the object itself. */
    public static synchronized int delete(String entity, Object... pks) {
        Map<Long, DynamicObject> table = TABLES.get(entity);
        int count = 0;
        for (Object pk : pks == null || table == null ? new Object[0] : pks) {
            count += table.remove(toLong(pk)) != null ? 1 : 0;
        }
        return count;
    }

    public static synchronized int deleteByFilter(String entity, QFilter... filters) {
        List<DynamicObject[]> hits = search(entity, null, filters, null, 0, false);
        hits.forEach(hit -> TABLES.get(entity).remove(toLong(hit[0].getPkValue())));
        return hits.size();
    }

    /** The whole stored record (a copy), or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject record = record(entity, toLong(pk));
        return record == null ? null : copy(record);
    }

    /** Whole records matching the filters (null filters are skipped); top <= 0 means all. */
    public static synchronized DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int top) {
        return search(entity, null, filters, orderBy, top, false).stream().map(hit -> copy(hit[0])).toArray(DynamicObject[]::new);
    }

    /** Records holding only the selected properties plus id; a selected entry brings its rows. */
    public static synchronized DynamicObject[] query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return search(entity, null, filters, orderBy, top, false).stream().map(hit -> project(hit[0], select)).toArray(DynamicObject[]::new);
    }

    /** Flat rows keyed by select string or alias; one row per entry row when an entry field is selected or filtered. */
    public static synchronized List<Map<String, Object>> queryFlat(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String[]> columns = columns(select);
        String coll = boundCollection(entity, columns.stream().map(col -> col[0]).collect(Collectors.toList()), filters);
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject[] hit : search(entity, select, filters, orderBy, top, true)) {
            Map<String, Object> row = new LinkedHashMap<>();
            columns.forEach(col -> row.put(col[1], value(hit[0], col[0], coll, hit[1])));
            row.putIfAbsent("id", hit[0].getPkValue());
            result.add(row);
        }
        return result;
    }

    public static synchronized int count(String entity, QFilter[] filters) {
        return search(entity, null, filters, null, 0, false).size();
    }

    /** Whether the object (stored or not) satisfies all filters; entry conditions must hold on one row. */
    public static synchronized boolean matches(DynamicObject obj, QFilter... filters) {
        List<QFilter> list = nonNull(filters);
        String coll = boundCollection(obj.getDynamicObjectType(), new ArrayList<>(), list);
        return rowsOf(obj, coll).stream().anyMatch(row -> list.stream().allMatch(f -> f.test(p -> value(obj, p, coll, row))));
    }

    private static List<DynamicObject[]> search(String entity, String select, QFilter[] filters, String orderBy, int top, boolean flat) {
        List<QFilter> list = nonNull(filters);
        List<String> selected = flat ? columns(select).stream().map(col -> col[0]).collect(Collectors.toList()) : new ArrayList<>();
        String coll = boundCollection(entity, selected, filters);
        List<DynamicObject[]> hits = new ArrayList<>();
        // Each query scans the whole table in insertion order and tests every filter in Java on
        // each record and bound entry row; there is no index and no SQL.
        for (DynamicObject record : TABLES.getOrDefault(entity, Map.of()).values()) {
            for (DynamicObject row : rowsOf(record, coll)) {
                if (list.stream().allMatch(f -> f.test(p -> value(record, p, coll, row)))) {
                    hits.add(new DynamicObject[]{record, row});
                    // Outside flat queries a record is taken once, at its first matching entry
                    // row, so load, query and count never return duplicates of one record.
                    if (!flat) {
                        break;
                    }
                }
            }
        }
        Comparator<DynamicObject[]> order = null;
        for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                Comparator<DynamicObject[]> next = (x, y) -> QFilter.compareValues(value(x[0], words[0], coll, x[1]), value(y[0], words[0], coll, y[1]));
                // Only a second word of desc reverses a key; any other word, or none, sorts
                // ascending, and later keys break ties of earlier ones.
                next = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
        }
        if (order != null) {
            hits.sort(order);
        }
        // Example: top 5 over 8 sorted hits returns the first 5 in a new list; a top of 0 or below
        // returns all 8.
        return top > 0 && hits.size() > top ? new ArrayList<>(hits.subList(0, top)) : hits;
    }

    private static List<QFilter> nonNull(QFilter[] filters) {
        return filters == null ? new ArrayList<>() : Arrays.stream(filters).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private static String boundCollection(String entity, List<String> selected, QFilter[] filters) {
        return boundCollection(MetadataServiceHelper.getDataEntityType(entity), selected, nonNull(filters));
    }

    /** The first entry (or multi-select field) named as "entry.f" in the select list or the filters. */
    private static String boundCollection(DynamicObjectType type, List<String> selected, List<QFilter> filters) {
        List<String> paths = new ArrayList<>(selected);
        filters.forEach(f -> paths.addAll(f.getAllProperties()));
        return paths.stream().filter(p -> p != null && p.indexOf('.') > 0).map(p -> p.substring(0, p.indexOf('.')))
                .filter(head -> type.getCollectionType(head) != null).findFirst().orElse(null);
    }

    /** The rows of the bound entry, or a single null row (no entry bound, or no rows: a left join). */
    private static List<DynamicObject> rowsOf(DynamicObject record, String coll) {
        Object rows = coll == null ? null : record.values().get(coll);
        if (rows instanceof DynamicObjectCollection && !((DynamicObjectCollection) rows).isEmpty()) {
            return (DynamicObjectCollection) rows;
        }
        List<DynamicObject> single = new ArrayList<>();
        single.add(null);
        return single;
    }

    private static Object value(DynamicObject record, String path, String coll, DynamicObject row) {
        int dot = path.indexOf('.');
        if (coll != null && dot > 0 && path.substring(0, dot).equals(coll)) {
            return value(row, path.substring(dot + 1));
        }
        return value(record, path);
    }

    /** The value at a path; a reference gives its id (0 when unset), an entry path reads its first row. */
    private static Object value(DynamicObject obj, String path) {
        if (obj == null) {
            return null;
        }
        DynamicObjectType type = obj.getDynamicObjectType();
        Map<String, Object> values = obj.values();
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        if (rest == null && "id".equals(head)) {
            return obj.getPkValue();
        }
        // A path like org_id that is not stored as a field but names a reference org reads the
        // stored id of org, giving 0 when it is unset.
        if (rest == null && head.endsWith("_id") && !values.containsKey(head)
                && type.getReferenceEntity(head.substring(0, head.length() - 3)) != null) {
            return toLong(values.get(head.substring(0, head.length() - 3)));
        }
        Object value = values.get(head);
        if (type.getCollectionType(head) != null || value instanceof DynamicObjectCollection) {
            List<?> rows = (List<?>) value;
            return rest == null || rows == null || rows.isEmpty() ? null : value((DynamicObject) rows.get(0), rest);
        }
        String ref = type.getReferenceEntity(head);
        if (ref != null || value instanceof DynamicObject) {
            long id = toLong(value);
            if (rest == null || "id".equals(rest)) {
                return id;
            }
            // Stored references are bare ids, so a deeper path such as org.name loads the
            // referenced record from its own table and gives null when that record was never
            // saved.
            return value(value instanceof DynamicObject ? (DynamicObject) value : record(ref, id), rest);
        }
        if (rest != null) {
            // A plain number field read with a trailing id returns the number itself; any other
            // sub-path of a non-reference field gives null.
            return value instanceof Number && "id".equals(rest) ? value : null;
        }
        return value != null ? value : type.defaultValue(head);
    }

    private static DynamicObject record(String entity, long id) {
        Map<Long, DynamicObject> table = TABLES.get(entity);
        return table == null ? null : table.get(id);
    }

    /** Select items as {path, key}: "a.b alias" or "a.b as alias" renames the column. */
    private static List<String[]> columns(String select) {
        List<String[]> columns = new ArrayList<>();
        for (String item : select == null ? new String[0] : select.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                columns.add(new String[]{words[0], words[words.length - 1]});
            }
        }
        return columns;
    }

    private static DynamicObject copy(DynamicObject source) {
        DynamicObject out = new DynamicObject(source.getDynamicObjectType());
        source.values().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType());
                ((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row)));
                value = rows;
            }
            out.values().put(key, value);
        });
        // Each copy is marked as coming from the database, as an object loaded from the platform
        // would be.
        out.getDataEntityState().setFromDatabase(true);
        return out;
    }

    private static DynamicObject project(DynamicObject record, String select) {
        if (select == null || select.isBlank()) {
            return copy(record);
        }
        DynamicObject out = new DynamicObject(record.getDynamicObjectType());
        Map<String, Object> values = out.values();
        values.put("id", record.getPkValue());
        for (String[] col : columns(select)) {
            String[] parts = col[0].split("\\.");
            DynamicObjectType rowType = record.getDynamicObjectType().getCollectionType(parts[0]);
            if (parts.length > 1 && rowType != null && rowType.getProperty(parts[1]) == null) {
                // An unknown field under a known entry throws IllegalArgumentException, while an
                // unknown top-level field is simply left out of the projection.
                throw new IllegalArgumentException("unknown property: " + col[0]);
            }
            Object value = record.values().get(parts[0]);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                if (!(values.get(parts[0]) instanceof DynamicObjectCollection)) {
                    DynamicObjectCollection outRows = new DynamicObjectCollection(rows.getDynamicObjectType());
                    rows.forEach(row -> {
                        DynamicObject outRow = outRows.addNew();
                        outRow.values().put("id", row.getPkValue());
                        outRow.getDataEntityState().setFromDatabase(true);
                    });
                    values.put(parts[0], outRows);
                }
                DynamicObjectCollection outRows = (DynamicObjectCollection) values.get(parts[0]);
                for (int i = 0; i < rows.size(); i++) {
                    Map<String, Object> source = copy(rows.get(i)).values();
                    if (parts.length == 1) {
                        outRows.get(i).values().putAll(source);
                    } else if (source.containsKey(parts[1])) {
                        outRows.get(i).values().put(parts[1], source.get(parts[1]));
                    }
                }
            } else if (record.values().containsKey(parts[0])) {
                values.put(parts[0], value);
            }
        }
        out.getDataEntityState().setFromDatabase(true);
        return out;
    }

    private static long ensureId(DynamicObject obj) {
        long id = toLong(obj.getPkValue());
        if (id == 0) {
            id = newId();
            obj.values().put("id", id);
        } else {
            LAST_ID.accumulateAndGet(id, Math::max);
        }
        return id;
    }

    private static void merge(DynamicObject target, DynamicObject source) {
        DynamicObjectType type = target.getDynamicObjectType();
        source.values().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                value = mergeRows(target.values().get(key), (DynamicObjectCollection) value, type.getCollectionType(key));
            } else if (value instanceof DynamicObject) {
                long id = toLong(value);
                // A referenced object is reduced to its id; one whose pk reads as 0 is stored as
                // null.
                value = id == 0 ? null : id;
            }
            target.values().put(key, value);
        });
        // The caller's object is marked as coming from the database after the save, and it already
        // holds any id that ensureId gave it.
        source.getDataEntityState().setFromDatabase(true);
    }

    /** The carried rows become the stored rows; a row keeps stored fields it does not carry. */
    private static DynamicObjectCollection mergeRows(Object old, DynamicObjectCollection rows, DynamicObjectType rowType) {
        Map<Long, DynamicObject> byId = new HashMap<>();
        if (old instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) old).forEach(row -> byId.put(toLong(row.getPkValue()), row));
        }
        DynamicObjectType type = rowType != null ? rowType : rows.getDynamicObjectType();
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (DynamicObject row : rows) {
            // ensureId gives a row without an id a new one, so such a row is always added as new.
            // Example: stored rows 5 and 6, carried rows 6 and one without id, result in row 6
            // merged plus a new row, and row 5 is dropped.
            DynamicObject stored = byId.get(ensureId(row));
            if (stored == null) {
                stored = new DynamicObject(type != null ? type : row.getDynamicObjectType());
            }
            merge(stored, row);
            result.add(stored);
        }
        return result;
    }
}
