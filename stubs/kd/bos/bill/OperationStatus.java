/* Stand-in for the host platform (kd.bos): the status a bill is opened in. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT
}
