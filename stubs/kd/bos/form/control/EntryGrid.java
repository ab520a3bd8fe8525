/*
 * Stand-in for the host platform (kd.bos): the grid that shows an entry. Its focus row is kept
 * apart from the model's current row index of the same entry.
 */
package kd.bos.form.control;

public class EntryGrid extends Control {

    private final EntryState entryState = new EntryState();

    public EntryGrid(String key) {
        super(key);
    }

    public EntryState getEntryState() {
        return entryState;
    }
}
