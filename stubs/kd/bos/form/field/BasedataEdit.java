/*
 * Stand-in for the host platform (kd.bos): the edit of a basedata field. fireBeforeF7Select and
 * fireAfterF7Select do what the host does when the user opens the field's selection list and picks
 * a row.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    /**
     * Builds the selection list's show parameter (form id = the field's basedata entity in the
     * model) and lets each listener narrow or cancel it. The returned event tells the caller
     * whether the list would open and with which filters.
     */
    public BeforeF7SelectEvent fireBeforeF7Select() {
        IDataModel model = getView().getModel();
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId(model.getBasedataEntity(getKey()));
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, model.getProperty(getKey()), listShowParameter);
        for (BeforeF7SelectListener listener : beforeF7SelectListeners) {
            listener.beforeF7Select(evt);
        }
        return evt;
    }

    /** Writes the picked row's key into the field (the entry's current row for an entry field), then tells the listeners. */
    public void fireAfterF7Select(ListSelectedRow row) {
        getView().getModel().setValue(getKey(), row.getPrimaryKeyValue());
        AfterF7SelectEvent evt = new AfterF7SelectEvent(this, row);
        for (AfterF7SelectListener listener : afterF7SelectListeners) {
            listener.afterF7Select(evt);
        }
    }
}
