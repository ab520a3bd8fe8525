/*
 * Stand-in for the host platform (kd.bos): an open form. show opens a form by its id from the
 * module's metadata (metadata/tcvat.json, "forms": plug-ins and controls; the model is a bill of the
 * entity of the form's id). A view holds its model, controls and plug-ins, fires the
 * events the host fires (open, invokeOperation, close) and records what the plug-ins did: messages
 * shown, forms opened, visibility set, controls refreshed, data returned.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;

    private final IDataModel model;

    private final Map<String, Control> controls = new HashMap<>();

    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final List<String> messages = new ArrayList<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private final Map<String, Boolean> visible = new HashMap<>();

    private final List<String> updatedViews = new ArrayList<>();

    private Object returnData;

    private boolean closed;

    private FormView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        this.model = model;
    }

    /**
     * Opens a form as the host does from a show parameter: a new bill, or for a BillShowParameter
     * with a pkId the stored one, or in status ADDNEW a copy of it without its id; then the form's
     * controls and plug-ins, then the open events.
     */
    public static FormView show(FormShowParameter parameter) {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        boolean copy = pk != null && ((BillShowParameter) parameter).getStatus() == OperationStatus.ADDNEW;
        DynamicObject bill = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, parameter.getFormId());
        if (copy) {
            bill.setPkValue(null);
        }
        FormView view = new FormView(parameter, pk == null ? new DataModel(parameter.getFormId()) : new DataModel(bill));
        JSONObject form = EntityMetadataCache.metadata("forms", parameter.getFormId());
        try {
            JSONObject controls = EntityMetadataCache.section(form, "controls");
            for (String key : controls.keySet()) {
                JSONObject control = controls.getJSONObject(key);
                Control created = (Control) Class.forName(control.getString("type")).getConstructor(String.class).newInstance(key);
                if (control.containsKey("entity")) {
                    ((BillList) created).setEntityId(control.getString("entity"));
                }
                view.addControl(created);
            }
            for (String plugin : form.containsKey("plugins") ? form.getJSONArray("plugins").toJavaList(String.class) : List.<String>of()) {
                view.addPlugin((AbstractFormPlugin) Class.forName(plugin).getConstructor().newInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("form " + parameter.getFormId(), e);
        }
        view.open(copy);
        return view;
    }

    private void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    /** Attaches a plug-in: it gets this view and every property change of the model. */
    private void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        model.addPropertyChangedListener(plugin::propertyChanged);
    }

    /**
     * Opens the form as the host does: preOpenForm, initialize, registerListener, afterCreateNewData
     * or, for a copy, afterCopyData in its place, then afterBindData.
     */
    private void open(boolean copy) {
        EventObject e = new EventObject(this);
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(this, formShowParameter);
        plugins.forEach(p -> p.preOpenForm(preOpen));
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        if (copy) {
            plugins.forEach(p -> p.afterCopyData(e));
        } else {
            plugins.forEach(p -> p.afterCreateNewData(e));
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
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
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

    /** Shown messages, each as "tip: " or "error: " and the text. */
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
