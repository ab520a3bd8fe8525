/*
 * Stand-in for the host platform (kd.bos): a schemaless data entity. Values are kept by property
 * name, its case ignored as the module expects ("taxAmount" is "taxamount"); a dotted name ("org.id",
 * "entryentity.rate") walks into a referenced object or, for an entry, into its first row. Each
 * name that is set is learnt by the object's type (see DynamicObjectType.learn), so that
 * getProperties and containsProperty see it.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Keeps every value in a map whose get, containsKey and put lower-case the key with Locale.ROOT.
 * get tries the whole name first, then splits at the first dot. A DynamicObject head resolves the
 * rest itself, and a collection resolves it on row 0, giving null when empty. Any other non-null
 * head answers only "id", with itself. The typed getters read through get and turn a referenced
 * object into its pk. getLong gives 0 for null or "", and getBigDecimal gives ZERO for them. copy
 * writes the map directly, so it teaches the shared type nothing.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>() {
        @Override
        public Object get(Object name) {
            return super.get(lower(name));
        }

        @Override
        public boolean containsKey(Object name) {
            return super.containsKey(lower(name));
        }

        @Override
        public Object put(String name, Object value) {
            return super.put(lower(name), value);
        }
    };
    private Object parent;

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType() : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    /** The names (lower-cased) that hold a value, in the order they were first set. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            if (head != null && "id".equals(rest)) {
                return head;
            }
            return null;
        }
        if (type.getProperties().get(name) instanceof kd.bos.entity.property.EntryProp) {
            return getDynamicObjectCollection(name);
        }
        return null;
    }

    public Object get(int index) {
        return values.values().toArray()[index];
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
        type.learn(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public BigDecimal getBigDecimal(int index) {
        Object v = get(index);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The entry of that name; an empty one is created on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null && name.indexOf('.') < 0) {
            v = new DynamicObjectCollection(type.entryType(name), this);
            set(name, v);
        } else if (v == null) {
            v = get(name);
        }
        return (DynamicObjectCollection) v;
    }

    /** A deep copy: entries are copied row by row, referenced objects are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), copy);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy());
                }
                v = rows;
            }
            copy.values.put(e.getKey(), v);
        }
        copy.parent = parent;
        return copy;
    }

    private static String lower(Object name) {
        return name == null ? null : name.toString().toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
