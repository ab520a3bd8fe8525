/* Stand-in for the host platform (kd.bos): may add filters to the query a list is about to run. */
package kd.bos.list.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent args);
}
