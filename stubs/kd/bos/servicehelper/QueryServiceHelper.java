/* Stand-in for the host platform (kd.bos): queries of flat rows from the entity store (DataStore). */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Each query here is answered from the in-memory DataStore. queryDataSet ignores algoKey and names
 * each column by its alias, the last word after "as".
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.query(entityName, selectFields, filters, orderBy);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = DataStore.query(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = DataStore.query(entityName, selectFields, filters, orderBy);
        String[] names = selectFields.split(",");
        for (int i = 0; i < names.length; i++) {
            String[] words = names[i].trim().split("(?i)\\s+as\\s+");
            names[i] = words[words.length - 1].trim();
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] value = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                value[i] = row.get(names[i]);
            }
            values.add(value);
        }
        return new DataSet(names, values);
    }
}
