/*
 * Stand-in for the host platform (kd.bos): a query condition "property operator value", joined to
 * further conditions with and/or (evaluated left to right). test(...) evaluates it on a stored
 * object: a dotted property walks into referenced objects and entry rows; on an entry that is not
 * bound to one row the condition holds when it holds for any row.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The joined conditions in order, each as {"and" or "or", filter}. */
    public List<Object[]> getNests() {
        return nests;
    }

    /** The properties this filter and its nested filters read. */
    public List<String> getProperties() {
        List<String> names = new ArrayList<>(Collections.singletonList(property));
        for (Object[] nest : nests) {
            names.addAll(((QFilter) nest[1]).getProperties());
        }
        return names;
    }

    /** Whether the object satisfies the filter; bound maps an entry name to the one row to use. */
    public boolean test(DynamicObject object, Map<String, DynamicObject> bound) {
        boolean result = matches(resolve(object, property, "", bound));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(object, bound);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** The value at a dotted path; a List when an unbound entry gives several. */
    public static Object resolve(Object current, String path, String prefix, Map<String, DynamicObject> bound) {
        if (current == null) {
            return null;
        }
        if (!(current instanceof DynamicObject)) {
            return "id".equals(path) ? current : null;
        }
        DynamicObject object = (DynamicObject) current;
        if (object.getValues().containsKey(path)) {
            return object.getValues().get(path);
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object value = object.getValues().get(head);
        if (dot < 0) {
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        String rest = path.substring(dot + 1);
        if (value instanceof DynamicObjectCollection) {
            DynamicObject row = bound == null ? null : bound.get(prefix + head);
            if (row != null) {
                return resolve(row, rest, prefix + head + ".", bound);
            }
            List<Object> all = new ArrayList<>();
            for (DynamicObject each : (DynamicObjectCollection) value) {
                Object v = resolve(each, rest, prefix + head + ".", bound);
                if (v instanceof List) {
                    all.addAll((List<?>) v);
                } else {
                    all.add(v);
                }
            }
            return all;
        }
        return resolve(value, rest, prefix + head + ".", bound);
    }

    private boolean matches(Object actual) {
        if (actual instanceof List) {
            List<?> all = (List<?>) actual;
            if (all.isEmpty()) {
                return matchesOne(null);
            }
            return all.stream().anyMatch(this::matchesOne);
        }
        return matchesOne(actual);
    }

    private boolean matchesOne(Object actual) {
        switch (cp) {
            case QCP.is_null:
                return actual == null;
            case QCP.is_notnull:
                return actual != null;
            case QCP.in:
                return actual != null && values().stream().anyMatch(v -> compare(actual, v) == 0);
            case QCP.not_in:
                return actual != null && values().stream().noneMatch(v -> compare(actual, v) == 0);
            case QCP.like:
                return actual != null && like(actual.toString());
            case "not like":
                return actual != null && !like(actual.toString());
            default:
                break;
        }
        if (actual == null || value == null) {
            return false;
        }
        int c = compare(actual, value);
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        }
        return Collections.singletonList(value);
    }

    private boolean like(String actual) {
        String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(actual).matches();
    }

    /** Compares as numbers, dates or booleans where either side is one, else as text. */
    static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return date(a).compareTo(date(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        String text = v.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + (value == null ? "" : " " + value));
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
