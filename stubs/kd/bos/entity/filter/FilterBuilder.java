// Stand-in for the host platform's filter builder: one QFilter leaf per condition row, combined by AND/OR.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;
    private List<QFilter> qFilters = new ArrayList<>();

    /**
     * The entity type is ignored in this stub, while the platform's builder uses it to resolve the
     * condition's field names.
     */
    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    /** Leaf property = the row's fieldName as written; rows are grouped as OR of AND-groups. */
    public void buildFilter() {
        qFilter = null;
        qFilters = new ArrayList<>();
        if (condition == null || condition.getFilterRow() == null) {
            return;
        }
        QFilter group = null;
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            if (row == null || row.getFieldName() == null) {
                continue;
            }
            qFilters.add(leaf(row));
            // a separate copy of the leaf: and/or change the receiver, the listed leaves must keep their text
            QFilter copy = leaf(row);
            if (group == null) {
                group = copy;
            } else if ("OR".equalsIgnoreCase(row.getLogic())) {
                qFilter = qFilter == null ? group : qFilter.or(group);
                group = copy;
            } else {
                group.and(copy);
            }
        }
        if (group != null) {
            qFilter = qFilter == null ? group : qFilter.or(group);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    private static QFilter leaf(FilterCondition.FilterRow row) {
        String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim();
        Object value = row.getValue();
        if (cp.endsWith("in")) {
            List<Object> values = new ArrayList<>();
            if (value instanceof Iterable) {
                ((Iterable<?>) value).forEach(v -> values.add(normalize(v)));
            } else if (value != null) {
                values.add(normalize(value));
            }
            return new QFilter(row.getFieldName(), cp, values);
        }
        if (value instanceof List) {
            value = ((List<?>) value).isEmpty() ? null : ((List<?>) value).get(0);
        }
        if (value == null && cp.contains("null")) {
            value = "";
        }
        return new QFilter(row.getFieldName(), cp, normalize(value));
    }

    private static Object normalize(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof BigDecimal && ((BigDecimal) value).stripTrailingZeros().scale() <= 0) {
            return ((BigDecimal) value).longValue();
        }
        return value;
    }
}
