/* Stand-in for the host platform (kd.bos): a listener of fuzzy searches in a basedata field; this stand-in fires none. */
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {
}
