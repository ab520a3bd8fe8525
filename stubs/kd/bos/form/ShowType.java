/* Stand-in for the host platform (kd.bos): how a form is opened. */
package kd.bos.form;

public enum ShowType {
    Modal
}
