/*
 * Stand-in for the host platform (kd.bos): an open form. It holds its model, controls, page cache
 * and plug-ins, fires the events the host fires (open, invokeOperation, close) and records what the
 * plug-ins did: messages shown, forms opened, visibility set, controls refreshed, data returned.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;

    private final IDataModel model;

    private final Map<String, Control> controls = new HashMap<>();

    private final IPageCache pageCache = new PageCache();

    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final List<String> messages = new ArrayList<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private final Map<String, Boolean> visible = new HashMap<>();

    private final List<String> updatedViews = new ArrayList<>();

    private Object returnData;

    private boolean closed;

    public FormView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        this.model = model;
    }

    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    /** Attaches a plug-in: it gets this view and every property change of the model. */
    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        model.addPropertyChangedListener(plugin::propertyChanged);
    }

    /**
     * Opens the form as the host does: preOpenForm, initialize, registerListener, afterCreateNewData,
     * afterCopyData when the bill is a copy, then afterBindData.
     */
    public void open(boolean copy) {
        EventObject e = new EventObject(this);
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(this, formShowParameter);
        plugins.forEach(p -> p.preOpenForm(preOpen));
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        plugins.forEach(p -> p.afterCreateNewData(e));
        if (copy) {
            plugins.forEach(p -> p.afterCopyData(e));
        }
        plugins.forEach(p -> p.afterBindData(e));
    }

    /** What the host does when the user runs a form operation: the plug-ins may cancel it; true when not cancelled. */
    public boolean invokeOperation(String operateKey) {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new Donothing(operateKey));
        plugins.forEach(p -> p.beforeDoOperation(args));
        return !args.isCancel();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** Closes the form; the close callback's plug-in, if any, gets closedCallBack with the returned data. */
    @Override
    public void close() {
        closed = true;
        CloseCallBack callBack = formShowParameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /** Shown messages, each as "tip: ", "error: " or "message: " and the text. */
    public List<String> getMessages() {
        return messages;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The visibility last set for a control, or null when never set. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }
}
