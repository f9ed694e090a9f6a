// Stand-in for the host platform's query filter: a condition tree, its text form and its evaluation against values.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** Parts joined to this leaf, in order: "AND" or "OR" with the joined filter. */
    private final List<String> ops = new ArrayList<>();
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Joins in place and returns this. */
    public QFilter and(QFilter other) {
        return join("AND", other);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        return join("OR", other);
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    private QFilter join(String op, QFilter other) {
        if (other != null) {
            ops.add(op);
            nests.add(other);
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The leaf property (of the first leaf). */
    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Every leaf property of the tree, in order. */
    public List<String> getAllProperties() {
        List<String> props = new ArrayList<>();
        props.add(property);
        nests.forEach(nest -> props.addAll(nest.getAllProperties()));
        return props;
    }

    /** Evaluates the tree left to right; valueOf gives a property's value (a reference as its id). */
    public boolean test(Function<String, Object> valueOf) {
        boolean result = testLeaf(valueOf.apply(property));
        for (int i = 0; i < nests.size(); i++) {
            result = "AND".equals(ops.get(i)) ? result && nests.get(i).test(valueOf) : result || nests.get(i).test(valueOf);
        }
        return result;
    }

    private boolean testLeaf(Object actual) {
        String op = cp == null ? "=" : cp.trim().toLowerCase();
        switch (op) {
            case "=":
                return equal(actual, value);
            case "!=":
            case "<>":
                return !equal(actual, value);
            case ">":
                return actual != null && value != null && compareValues(actual, value) > 0;
            case ">=":
                return actual != null && value != null && compareValues(actual, value) >= 0;
            case "<":
                return actual != null && value != null && compareValues(actual, value) < 0;
            case "<=":
                return actual != null && value != null && compareValues(actual, value) <= 0;
            case "in":
                return elements(value).stream().anyMatch(element -> equal(actual, element));
            case "not in":
                return elements(value).stream().noneMatch(element -> equal(actual, element));
            case "is null":
                return isBlank(actual);
            case "is not null":
                return !isBlank(actual);
            case "like":
                return actual != null && like(actual, value);
            case "not like":
                return actual == null || !like(actual, value);
            default:
                throw new IllegalArgumentException("unsupported compare operator: " + cp);
        }
    }

    private static boolean like(Object actual, Object pattern) {
        String regex = Collections.list(new java.util.StringTokenizer(String.valueOf(pattern), "%_", true)).stream()
                .map(token -> "%".equals(token) ? ".*" : "_".equals(token) ? "." : java.util.regex.Pattern.quote((String) token))
                .collect(Collectors.joining());
        return normalize(actual).toString().matches("(?s)" + regex);
    }

    private static List<Object> elements(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static boolean isBlank(Object value) {
        Object normalized = normalize(value);
        return normalized == null || normalized instanceof String && ((String) normalized).trim().isEmpty();
    }

    private static boolean equal(Object actual, Object expected) {
        if (isBlank(actual) && isBlank(expected)) {
            return true;
        }
        return actual != null && expected != null && compareValues(actual, expected) == 0;
    }

    /** Orders two values: numbers by value (also against numeric strings), booleans, dates, else text. Null first. */
    public static int compareValues(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return "1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim());
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A leaf reads "property cp value"; a joined filter reads "(left) AND (right)", left to right. */
    @Override
    public String toString() {
        String op = cp == null ? "" : cp.trim().toLowerCase();
        String text;
        if (op.equals("is null") || op.equals("is not null")) {
            text = property + " " + cp;
        } else if (op.endsWith("in") && !(value instanceof Collection) && (value == null || !value.getClass().isArray())) {
            text = property + " " + cp + " (" + render(value) + ")";
        } else {
            text = property + " " + cp + " " + render(value);
        }
        for (int i = 0; i < nests.size(); i++) {
            text = "(" + text + ") " + ops.get(i) + " (" + nests.get(i) + ")";
        }
        return text;
    }

    private static String render(Object value) {
        if (value instanceof Collection || value != null && value.getClass().isArray()) {
            return "(" + elements(value).stream().map(QFilter::render).collect(Collectors.joining(",")) + ")";
        }
        Object normalized = normalize(value);
        if (normalized instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) normalized) + "'";
        }
        if (normalized instanceof String) {
            return "'" + ((String) normalized).replace("'", "''") + "'";
        }
        return String.valueOf(normalized);
    }
}
