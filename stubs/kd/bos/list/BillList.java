/*
 * Stand-in for the host platform (kd.bos): a bill list on a form. It keeps its entity id, its
 * filter (setFilter), its filter parameter (setQueryFilterParameter replaces it) and its selected
 * rows, and holds the listeners plug-ins register. The fire... methods and getQueryFilters do what
 * the host does when it builds and fills the list.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.list.events.SetFilterEvent;
import kd.bos.list.events.SetFilterListener;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private String entityId;

    private QFilter filter;

    private FilterParameter filterParameter = new FilterParameter();

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    private final List<CreateListColumnsListener> createListColumnsListeners = new ArrayList<>();

    private final List<CreateListDataProviderListener> createListDataProviderListeners = new ArrayList<>();

    private final List<Consumer<ListRowSortEvent>> listRowSortListeners = new ArrayList<>();

    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();

    public BillList(String key) {
        super(key);
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setQueryFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void putSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public void clearSelection() {
        this.selectedRows = new ListSelectedRowCollection();
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        createListColumnsListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        createListDataProviderListeners.add(listener);
    }

    public void addListRowSortListeners(Consumer<ListRowSortEvent> listener) {
        listRowSortListeners.add(listener);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    /**
     * The filters the list's query runs with: its filter, then its filter parameter's filters,
     * then whatever the set-filter listeners append.
     */
    public List<QFilter> getQueryFilters() {
        List<QFilter> qFilters = new ArrayList<>();
        if (filter != null) {
            qFilters.add(filter);
        }
        qFilters.addAll(filterParameter.getAllFilters());
        SetFilterEvent evt = new SetFilterEvent(this, qFilters);
        for (SetFilterListener listener : setFilterListeners) {
            listener.setFilter(evt);
        }
        return evt.getQFilters();
    }

    /** Lets the listeners change the columns the list is about to build; returns the resulting columns. */
    public List<ListColumn> fireCreateListColumns(List<ListColumn> columns) {
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, new ArrayList<>(columns));
        for (CreateListColumnsListener listener : createListColumnsListeners) {
            listener.createListColumns(args);
        }
        return args.getListColumns();
    }

    public void fireCreateListDataProvider() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (CreateListDataProviderListener listener : createListDataProviderListeners) {
            listener.createListDataProvider(args);
        }
    }

    public void fireListRowSort() {
        ListRowSortEvent evt = new ListRowSortEvent(this);
        for (Consumer<ListRowSortEvent> listener : listRowSortListeners) {
            listener.accept(evt);
        }
    }

    /** Packages one cell (column key, row, default text) and returns the text the listeners leave. */
    public Object firePackageData(String columnKey, DynamicObject rowData, Object formatValue) {
        AbstractColumnDesc columnDesc = new AbstractColumnDesc(columnKey) {
        };
        PackageDataEvent evt = new PackageDataEvent(columnDesc, rowData, formatValue);
        for (PackageDataListener listener : packageDataListeners) {
            listener.packageData(evt);
        }
        return evt.getFormatValue();
    }
}
