// Stand-in for the host platform's grouped data set: one row per group with the group columns and counts.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final List<Row> rows;
    private final String[] fields;
    private final List<String> countAliases = new ArrayList<>();

    GroupbyDataSet(List<Row> rows, String[] fields) {
        this.rows = rows;
        this.fields = fields;
    }

    public GroupbyDataSet count(String alias) {
        countAliases.add(alias);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : fields) {
                key.add(row.get(field));
            }
            Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < fields.length; i++) {
                    values.put(fields[i], k.get(i));
                }
                countAliases.forEach(alias -> values.put(alias, 0));
                return values;
            });
            countAliases.forEach(alias -> group.put(alias, (Integer) group.get(alias) + 1));
        }
        List<Row> result = new ArrayList<>();
        groups.values().forEach(values -> result.add(new Row(values)));
        return new DataSet(result);
    }
}
