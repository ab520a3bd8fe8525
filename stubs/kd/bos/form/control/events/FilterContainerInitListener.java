/* Stand-in for the host platform (kd.bos): told when a filter container builds its filter columns. */
package kd.bos.form.control.events;

public interface FilterContainerInitListener {

    void filterContainerInit(FilterContainerInitEvent evt);
}
