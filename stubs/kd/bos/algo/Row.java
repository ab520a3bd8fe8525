/* Stand-in for the host platform (kd.bos): one row of a DataSet, read by column name (case-insensitive) or index. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {

    private final String[] fieldNames;
    private final Object[] values;

    public Row(String[] fieldNames, Object[] values) {
        this.fieldNames = fieldNames;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equalsIgnoreCase(field)) {
                return values[i];
            }
        }
        throw new IllegalArgumentException("no field " + field + " in row");
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }
}
