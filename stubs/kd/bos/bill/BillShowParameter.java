/* Stand-in for the host platform (kd.bos): a request to show a bill, with the status it opens in. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private OperationStatus status = OperationStatus.ADDNEW;

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
