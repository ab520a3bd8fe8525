/*
 * Stand-in for the host platform (kd.bos): the filters of a list. setFilter replaces the single
 * main filter; getQFilters is a changeable list that callers append to. A list query uses both.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter {

    private QFilter filter;

    private final List<QFilter> qFilters;

    public FilterParameter() {
        this.qFilters = new ArrayList<>();
    }

    public FilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters);
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The main filter (when set) followed by the listed filters. */
    public List<QFilter> getAllFilters() {
        List<QFilter> all = new ArrayList<>();
        if (filter != null) {
            all.add(filter);
        }
        all.addAll(qFilters);
        return all;
    }
}
