/* Stand-in for the host platform (kd.bos): told after a row was picked in a basedata field's selection list. */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent evt);
}
