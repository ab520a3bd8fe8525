/*
 * Stand-in for the host platform (kd.bos): the model of an open form. The bill is one
 * DynamicObject; each entry is its collection of that name. A field is a header field unless the
 * bill's type holds it on an entry's rows; a basedata field (BasedataProp) turns an id that is set
 * into the loaded row, and 0 or an empty value into null. A new bill starts with its fields'
 * defaults. Each change of a value is passed to the property-changed listeners (the view's
 * plug-ins).
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataModel implements IDataModel {

    private final DynamicObject dataEntity;

    private final Map<String, Integer> currentRows = new HashMap<>();

    private final List<Consumer<PropertyChangedArgs>> propertyChangedListeners = new ArrayList<>();

    private boolean dataChanged;

    /** A new bill of the given entity, with its fields' defaults. */
    public DataModel(String entityName) {
        this(BusinessDataServiceHelper.newDynamicObject(entityName));
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) property).getDefaultValue() != null) {
                dataEntity.set(property.getName(), ((DynamicSimpleProperty) property).getDefaultValue());
            }
        }
    }

    /** A model over an existing bill. */
    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** The bill itself, as the host's save takes it. */
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public String getBasedataEntity(String fieldKey) {
        IDataEntityProperty property = dataEntity.getDynamicObjectType().findProperty(fieldKey);
        return property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
    }

    @Override
    public void addPropertyChangedListener(Consumer<PropertyChangedArgs> listener) {
        propertyChangedListeners.add(listener);
    }

    /** The property of a field, as events carry it. */
    @Override
    public IDataEntityProperty getProperty(String key) {
        return new DynamicSimpleProperty(key, Object.class, null);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, currentRowOf(key));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject owner = ownerOf(key, rowIndex);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, currentRowOf(key));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject owner = ownerOf(key, rowIndex);
        if (owner == null) {
            return;
        }
        Object newValue = getBasedataEntity(key) != null ? toBasedata(key, value) : value;
        Object oldValue = owner.get(key);
        owner.set(key, newValue);
        dataChanged = true;
        if (!Objects.equals(keyOf(oldValue), keyOf(newValue))) {
            int changedRow = entryOf(key) != null ? rowIndex : 0;
            PropertyChangedArgs args = new PropertyChangedArgs(getProperty(key),
                    new ChangeData[]{new ChangeData(changedRow, newValue)});
            for (Consumer<PropertyChangedArgs> listener : new ArrayList<>(propertyChangedListeners)) {
                listener.accept(args);
            }
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** Adds an empty row at the end, makes it the current row and returns its index. */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        int rowIndex = rows.size() - 1;
        currentRows.put(entryKey, rowIndex);
        dataChanged = true;
        return rowIndex;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    /** The row set as current, else 0 when the entry has rows, else -1. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer rowIndex = currentRows.get(entryKey);
        if (rowIndex != null) {
            return rowIndex;
        }
        return getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    /** The entry whose rows hold the field, or null for a header field. */
    private String entryOf(String key) {
        IDataEntityProperty property = dataEntity.getDynamicObjectType().findProperty(key);
        return property != null && property.getParent() instanceof EntryType ? ((EntryType) property.getParent()).getName() : null;
    }

    private int currentRowOf(String key) {
        String entryKey = entryOf(key);
        return entryKey == null ? 0 : getEntryCurrentRowIndex(entryKey);
    }

    /** The bill for a header field, the row for an entry field (null when the row does not exist). */
    private DynamicObject ownerOf(String key, int rowIndex) {
        String entryKey = entryOf(key);
        return entryKey == null ? dataEntity : getEntryRowEntity(entryKey, rowIndex);
    }

    private Object toBasedata(String key, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        Object pk = value;
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.isEmpty()) {
                return null;
            }
            pk = text.matches("-?\\d+") ? Long.valueOf(text) : text;
        }
        if (pk instanceof Number && ((Number) pk).longValue() == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(pk, getBasedataEntity(key));
    }

    private static Object keyOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
