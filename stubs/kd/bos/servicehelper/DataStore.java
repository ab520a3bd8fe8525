/*
 * Stand-in for the host platform (kd.bos): the in-memory entity store behind the service helpers.
 * Objects are kept as copies by entity name and id; a saved object or entry row without an id is
 * given a new Long id. Queries select flat rows: when a selected field or a filter names an entry
 * ("items.taxrate"), each entry row gives its own result row; a quoted literal ("'x' as name")
 * gives its text.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Keeps all entity data in static in-process maps shared by every caller, as copies keyed by
 * entity name and the id's text, so nothing is written to a database and nothing outlives the
 * process. Objects without an id (null, empty or zero) are given ids from a counter that starts at
 * 100000.
 */
public final class DataStore {

    private static final Map<String, LinkedHashMap<String, DynamicObject>> ENTITIES = new LinkedHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    private DataStore() {
    }

    /** Empties the store. */
    public static synchronized void clear() {
        ENTITIES.clear();
    }

    /** A copy of everything stored, for a transaction to restore. */
    public static synchronized Map<String, LinkedHashMap<String, DynamicObject>> snapshot() {
        Map<String, LinkedHashMap<String, DynamicObject>> copy = new LinkedHashMap<>();
        ENTITIES.forEach((entity, rows) -> {
            LinkedHashMap<String, DynamicObject> copies = new LinkedHashMap<>();
            rows.forEach((id, row) -> copies.put(id, row.copy()));
            copy.put(entity, copies);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, LinkedHashMap<String, DynamicObject>> snapshot) {
        ENTITIES.clear();
        ENTITIES.putAll(snapshot);
    }

    public static synchronized void save(DynamicObject object) {
        assignIds(object);
        ENTITIES.computeIfAbsent(object.getDynamicObjectType().getName(), k -> new LinkedHashMap<>())
                .put(String.valueOf(object.getPkValue()), object.copy());
    }

    private static void assignIds(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            object.setPkValue(NEXT_ID.incrementAndGet());
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject object = rows(entity).get(String.valueOf(pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk));
        return object == null ? null : object.copy();
    }

    /** Copies of the stored objects that satisfy every filter. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject object : rows(entity).values()) {
            if (test(object, filters, null)) {
                found.add(object.copy());
            }
        }
        return found;
    }

    /** Removes the objects that satisfy every filter and returns how many there were. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        int before = rows(entity).size();
        rows(entity).values().removeIf(object -> test(object, filters, null));
        return before - rows(entity).size();
    }

    /**
     * Flat rows with the selected fields ("a, b.c as x, sum(d) as y"): a sum turns the result into
     * one total row; orderBy is "field [desc], ...".
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        String[][] fields = parseFields(selectFields);
        Set<String> entries = new LinkedHashSet<>();
        List<String> paths = new ArrayList<>();
        for (String[] field : fields) {
            paths.add(field[0]);
        }
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    paths.addAll(filter.getProperties());
                }
            }
        }
        List<Object[]> matches = new ArrayList<>();
        for (DynamicObject object : rows(entity).values()) {
            for (String path : paths) {
                int dot = path.indexOf('.');
                if (dot > 0 && object.getValues().get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                    entries.add(path.substring(0, dot));
                }
            }
        }
        for (DynamicObject object : rows(entity).values()) {
            for (Map<String, DynamicObject> bound : bindings(object, new ArrayList<>(entries))) {
                if (test(object, filters, bound)) {
                    matches.add(new Object[]{object, bound});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            matches.sort(order(orderBy));
        }
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        boolean total = false;
        for (String[] field : fields) {
            total |= field[0].toLowerCase().startsWith("sum(");
        }
        if (total) {
            DynamicObject row = new DynamicObject(type);
            for (String[] field : fields) {
                String path = field[0].substring(4, field[0].length() - 1).trim();
                BigDecimal sum = null;
                for (Object[] match : matches) {
                    Object value = value((DynamicObject) match[0], path, bound(match));
                    if (value != null) {
                        sum = (sum == null ? BigDecimal.ZERO : sum).add(new BigDecimal(value.toString()));
                    }
                }
                row.set(field[1], sum);
            }
            result.add(row);
            return result;
        }
        for (Object[] match : matches) {
            DynamicObject row = new DynamicObject(type);
            for (String[] field : fields) {
                row.set(field[1], value((DynamicObject) match[0], field[0], bound(match)));
            }
            result.add(row);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> bound(Object[] match) {
        return (Map<String, DynamicObject>) match[1];
    }

    private static Comparator<Object[]> order(String orderBy) {
        Comparator<Object[]> comparator = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<Object[]> byField = Comparator.comparing(
                    (Object[] m) -> (Comparable) comparable(value((DynamicObject) m[0], words[0], bound(m))),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            comparator = comparator.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
        }
        return comparator;
    }

    private static Object comparable(Object value) {
        return value == null || value instanceof Comparable ? value : value.toString();
    }

    /** The one value of a path for a flat row: the id of a referenced object, the first of several. */
    static Object value(DynamicObject object, String path, Map<String, DynamicObject> bound) {
        if (path.startsWith("'")) {
            return path.substring(1, path.length() - 1);
        }
        Object value = QFilter.resolve(object, path, "", bound);
        if (value instanceof List) {
            List<?> all = (List<?>) value;
            value = all.isEmpty() ? null : all.get(0);
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static String[][] parseFields(String selectFields) {
        String[] parts = selectFields.split(",");
        String[][] fields = new String[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            String[] words = parts[i].trim().split("(?i)\\s+as\\s+");
            fields[i] = new String[]{words[0].trim(), words.length > 1 ? words[1].trim() : words[0].trim()};
        }
        return fields;
    }

    /** One binding per combination of rows of the named entries; an empty entry binds nothing. */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject object, List<String> entries) {
        List<Map<String, DynamicObject>> bindings = new ArrayList<>();
        bindings.add(new HashMap<>());
        for (String entry : entries) {
            Object rows = object.getValues().get(entry);
            if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
                continue;
            }
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> binding : bindings) {
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    Map<String, DynamicObject> more = new HashMap<>(binding);
                    more.put(entry, row);
                    next.add(more);
                }
            }
            bindings = next;
        }
        return bindings;
    }

    private static boolean test(DynamicObject object, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static LinkedHashMap<String, DynamicObject> rows(String entity) {
        return ENTITIES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }
}
