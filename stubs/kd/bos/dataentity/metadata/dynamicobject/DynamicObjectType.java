/*
 * Stand-in for the host platform (kd.bos): the type of a DynamicObject. Nothing is declared up
 * front; the type learns a property from each name that one of its objects is given (learn): an
 * entry collection becomes an EntryProp, a referenced object a BasedataProp, a BigDecimal a
 * DecimalProp, anything else a DynamicSimpleProperty.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
        this("");
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Adds a property for the name unless the type has one, or only a plain one where a richer fits. */
    public void learn(String propertyName, Object value) {
        if (propertyName.indexOf('.') >= 0) {
            return;
        }
        IDataEntityProperty known = properties.get(propertyName);
        if (known != null && (!(known instanceof DynamicSimpleProperty) || value == null || known instanceof EntryProp)) {
            return;
        }
        DynamicProperty property;
        if (value instanceof DynamicObjectCollection) {
            entryType(propertyName);
            return;
        } else if (value instanceof DynamicObject) {
            property = new BasedataProp(propertyName, ((DynamicObject) value).getDynamicObjectType().getName());
        } else if (value instanceof BigDecimal) {
            property = new DecimalProp(propertyName);
        } else if (known == null) {
            property = new DynamicSimpleProperty(propertyName, value == null ? Object.class : value.getClass(), null);
        } else {
            return;
        }
        if (known != null) {
            properties.remove(known);
        }
        property.setParent(this);
        properties.add(property);
    }

    /** The type of the rows of the named entry, created on first use. */
    public DynamicObjectType entryType(String entryName) {
        IDataEntityProperty known = properties.get(entryName);
        if (known instanceof EntryProp) {
            return ((EntryProp) known).getItemType();
        }
        EntryType itemType = new EntryType(entryName);
        EntryProp property = new EntryProp(entryName, itemType);
        property.setParent(this);
        if (known != null) {
            properties.remove(known);
        }
        properties.add(property);
        return itemType;
    }

    /** The property of that name on this type or on the rows of one of its entries. */
    public IDataEntityProperty findProperty(String propertyName) {
        IDataEntityProperty property = properties.get(propertyName);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty p : properties) {
            if (p instanceof EntryProp) {
                IDataEntityProperty inEntry = ((EntryProp) p).getItemType().findProperty(propertyName);
                if (inEntry != null) {
                    return inEntry;
                }
            }
        }
        return null;
    }
}
