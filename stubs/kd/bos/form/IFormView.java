/* Stand-in for the host platform (kd.bos): an open form as its plug-ins see it: model, controls, show parameter, messages and the forms it opens. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    /** The control of that key, or null when the form has none. */
    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void returnDataToParent(Object data);

    void close();
}
