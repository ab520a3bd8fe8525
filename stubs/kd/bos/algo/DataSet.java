/*
 * Stand-in for the host platform (kd.bos): a query result held in memory (column names and value
 * rows), read once from front to back with hasNext/next or a for-each loop.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {

    private final String[] fieldNames;
    private final List<Object[]> rows;
    private int next;

    /**
     * @param fieldNames column names, in the order of the values in each row
     * @param rows       one value array per row
     */
    public DataSet(String[] fieldNames, List<Object[]> rows) {
        this.fieldNames = fieldNames;
        this.rows = new ArrayList<>(rows);
    }

    /** Column names in the order of the row values. */
    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    /** True when the result has no rows at all, whatever has been read. */
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        return new Row(fieldNames, rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
