/*
 * Stand-in for the host platform (kd.bos): the data of an open form: header fields, entry rows and
 * the current row of each entry.
 */
package kd.bos.entity.datamodel;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModel {

    /** A header field, or an entry field on the entry's current row. */
    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    void deleteEntryData(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    boolean isDataChanged();

    void setDataChanged(boolean dataChanged);

    /** The basedata entity of a basedata field. */
    String getBasedataEntity(String fieldKey);

    IDataEntityProperty getProperty(String key);

    void addPropertyChangedListener(Consumer<PropertyChangedArgs> listener);
}
