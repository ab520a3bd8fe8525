/* Stand-in for the host platform (kd.bos): receives a control's click. */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    void click(EventObject evt);
}
