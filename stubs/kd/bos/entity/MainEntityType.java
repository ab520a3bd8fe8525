/* Stand-in for the host platform (kd.bos): the type of a stored entity (see EntityMetadataCache). */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** Every field of the entity and of its entries' rows, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof EntryProp) {
                for (IDataEntityProperty inEntry : ((EntryProp) property).getItemType().getProperties()) {
                    fields.putIfAbsent(inEntry.getName(), inEntry);
                }
            } else {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
