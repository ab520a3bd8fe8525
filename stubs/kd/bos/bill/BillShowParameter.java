/*
 * Stand-in for the host platform (kd.bos): a request to show a bill: the status it opens in and, for
 * a stored bill, its id; a new bill (ADDNEW) with an id is a copy of that stored bill.
 */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private OperationStatus status = OperationStatus.ADDNEW;

    private Object pkId;

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
