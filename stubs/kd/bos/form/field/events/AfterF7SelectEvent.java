/* Stand-in for the host platform (kd.bos): a row was picked in a basedata field's list; the source is the field's edit. */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class AfterF7SelectEvent extends EventObject {

    private final ListSelectedRow listSelectedRow;

    public AfterF7SelectEvent(Object source, ListSelectedRow listSelectedRow) {
        super(source);
        this.listSelectedRow = listSelectedRow;
    }

    public ListSelectedRow getListSelectedRow() {
        return listSelectedRow;
    }
}
