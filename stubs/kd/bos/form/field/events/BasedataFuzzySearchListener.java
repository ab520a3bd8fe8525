/* Stand-in for the host platform (kd.bos): may change the rows a fuzzy search in a basedata field found. */
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {

    void handleData(BasedataFuzzySearchEvent evt);
}
