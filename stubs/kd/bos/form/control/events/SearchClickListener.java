/* Stand-in for the host platform (kd.bos): told when the search of a filter container is clicked. */
package kd.bos.form.control.events;

public interface SearchClickListener {

    void click(SearchClickEvent evt);
}
