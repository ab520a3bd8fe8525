/* Stand-in for the host platform (kd.bos): one value change of a field: its row index and new value. */
package kd.bos.entity.datamodel.events;

public class ChangeData {

    private final int rowIndex;

    private final Object newValue;

    public ChangeData(int rowIndex, Object newValue) {
        this.rowIndex = rowIndex;
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getNewValue() {
        return newValue;
    }
}
