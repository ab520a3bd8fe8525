/* Stand-in for the host platform (kd.bos): turns a query result into plain rows. */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType();
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        String[] names = dataSet.getFieldNames();
        for (Row row : dataSet) {
            DynamicObject plain = new DynamicObject(type);
            for (String name : names) {
                plain.set(name, row.get(name));
            }
            rows.add(plain);
        }
        return rows;
    }
}
