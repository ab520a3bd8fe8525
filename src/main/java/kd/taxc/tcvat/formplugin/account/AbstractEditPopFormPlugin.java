/*
 * Base of the pop-up forms that adjust one draft amount. After binding it fills the detail list
 * from the form's custom parameters; its confirm operation ("btnok") checks the entered amount
 * and hands it back to the draft, keyed by DraftConstant.ADJUSTSUMAMOUNT, and closes the form.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tcvat.common.constant.DraftConstant;

public abstract class AbstractEditPopFormPlugin extends AbstractFormPlugin {

    private static final String CONFIRM = "btnok";

    /** Fills the detail list beside the amount. */
    protected abstract void queryRightList(Map<String, Object> customParams);

    @Override
    public void afterBindData(EventObject e) {
        queryRightList(getView().getFormShowParameter().getCustomParams());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (!(args.getSource() instanceof Donothing) || !CONFIRM.equals(((Donothing) args.getSource()).getOperateKey())) {
            return;
        }
        if (check(getView().getFormShowParameter().getCustomParams())) {
            args.setCancel(true);
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put(DraftConstant.ADJUSTSUMAMOUNT, getModel().getValue(DraftConstant.ADJUSTSUMAMOUNT));
        getView().returnDataToParent(data);
        getView().close();
    }

    /** True, after showing why, when the entered amount cannot be taken: here when it is empty. */
    protected boolean check(Map<String, Object> customParams) {
        if (getModel().getValue(DraftConstant.ADJUSTSUMAMOUNT) == null) {
            getView().showErrorNotification(ResManager.loadKDString("请录入调整金额。", "AbstractEditPopFormPlugin_0", "taxc-tcvat", new Object[0]));
            return true;
        }
        return false;
    }
}
