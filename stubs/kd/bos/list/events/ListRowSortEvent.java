/* Stand-in for the host platform (kd.bos): the rows of a list were sorted. */
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowSortEvent extends EventObject {

    public ListRowSortEvent(Object source) {
        super(source);
    }
}
