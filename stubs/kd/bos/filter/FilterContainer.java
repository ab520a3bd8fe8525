/*
 * Stand-in for the host platform (kd.bos): the filter panel above a list. It keeps its bill form
 * id (the share-scheme flag is taken and not kept), and passes its column set-up and search clicks to its listeners.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {

    private String billFormId;

    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();

    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();

    public FilterContainer(String key) {
        super(key);
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setNeedShareScheme(boolean needShareScheme) {
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchClickListeners.add(listener);
    }

    /**
     * What the host does when it builds the panel: the listeners may change the three column lists,
     * which are returned in the event.
     */
    public FilterContainerInitEvent fireFilterContainerInit(List<FilterColumn> fastFilterColumns,
                                                            List<FilterColumn> commonFilterColumns, List<FilterColumn> schemeFilterColumns) {
        FilterContainerInitEvent evt = new FilterContainerInitEvent(this, new ArrayList<>(fastFilterColumns),
                new ArrayList<>(commonFilterColumns), new ArrayList<>(schemeFilterColumns));
        for (FilterContainerInitListener listener : initListeners) {
            listener.filterContainerInit(evt);
        }
        return evt;
    }

    /** What the host does when the user searches with the given fast filters. */
    public void fireSearchClick(List<QFilter> fastQFilters) {
        SearchClickEvent evt = new SearchClickEvent(this, new ArrayList<>(fastQFilters));
        for (SearchClickListener listener : searchClickListeners) {
            listener.click(evt);
        }
    }
}
