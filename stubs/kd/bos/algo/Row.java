/* Stand-in for the host platform (kd.bos): one row of a DataSet, read by column name (case-insensitive) or index. */
package kd.bos.algo;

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

    public Long getLong(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
    }
}
