/* Stand-in for the host platform (kd.bos): told before a list creates its data provider. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListDataProviderArgs extends EventObject {

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }
}
