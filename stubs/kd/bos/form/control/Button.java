/* Stand-in for the host platform (kd.bos): a button; click() fires its click listeners. */
package kd.bos.form.control;

public class Button extends Control {

    public Button(String key) {
        super(key);
    }
}
