/*
 * Drives a pop-up list for picking prepay project info records and handing the chosen primary keys
 * back to the form that opened it. Every list query is limited to orgs the user holds permission
 * in, project status "going" and status "C". initialize registers the filter-container init
 * listener and a list filter listener. registerListener wires the search box and the OK button.
 * afterCreateNewData pre-ticks rows passed in the "selected" custom parameter. A search rebuilds
 * the query from the fast filters plus the same three limits, and OK returns the selected keys to
 * the parent and closes.
 */
package kd.taxc.tcvat.formplugin.prepay.rule;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;

public class PrepayProjectSelectPlugin  extends AbstractFormPlugin implements FilterContainerInitListener, SearchClickListener {
	@Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        String caption = (String)formShowParameter.getCustomParam("caption");
        if (StringUtils.isNotBlank(caption)) {
            formShowParameter.setCaption(caption);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = (FilterContainer)this.getControl("filtercontainerap");
        if (filterContainer != null) {
            filterContainer.setBillFormId("tcvat_prepay_project_info");
            filterContainer.setNeedShareScheme(false);
            filterContainer.addFilterContainerInitListener(this);
        }
        // Hides the grid and scheme filter views, so only the fast filter that filterContainerInit
        // trims stays visible.
        getView().setVisible(Boolean.FALSE, "filtergridview", "schemefilterview");
        /**
         * 列表过滤
         */
        HasPermOrgResult allPermOrgs = PermissionUtils.getAllPermOrgs("tcvat",
                "tcvat_prepay_project_info","47150e89000000ac");
        BillList list = (BillList) getControl("billlistap");
        // The permission result is fetched once here and captured by the lambda, so every list
        // query this listener adjusts uses the org set read when the form was initialized.
        list.addSetFilterListener(args->{
            List<QFilter> qFilters = args.getQFilters();
            // A user with permission on all orgs gets no org clause, so only the project-status
            // and status limits apply.
            if(!allPermOrgs.hasAllOrgPerm()){
                List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
                qFilters.add(new QFilter("org", "in", hasPermOrgs));
            }
            qFilters.add(new QFilter("projectstatus", "=", "going"));
            qFilters.add(new QFilter("status", "=", "C"));
        });
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        BillList list = (BillList) getControl("billlistap");
        // Pre-selection runs only when nothing is selected yet, so rows already selected in the
        // list are not replaced.
        if (list.getSelectedRows().isEmpty()) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

            // The parameter is cast to a fastjson JSONArray, so a value of any other type throws
            // ClassCastException here; null or empty skips pre-selection.
            JSONArray selected = (JSONArray) customParams.get("selected");
            if (selected != null && !selected.isEmpty()) {
                ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
                for (Object id : selected) {
                    ListSelectedRow selectedRow = new ListSelectedRow();
                    // Each array element is used as a primary key exactly as passed, with no type
                    // conversion.
                    selectedRow.setPrimaryKeyValue(id);
                    selectedRows.add(selectedRow);
                }
                list.putSelectedRows(selectedRows);
            }
        }
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = (FilterContainer)this.getControl("filtercontainerap");
        if (filterContainer != null) {
            filterContainer.addSearchClickListener(this);
        }
        this.addClickListeners("btnok");
    }
    /**
     * Keeps only the fast filter columns for "number" and "name" and drops all common and scheme
     * columns; for example, fast columns [number, name, org] become [number, name].
     */
    public void filterContainerInit(FilterContainerInitEvent evt) {
            List<FilterColumn> fastFilterColumns = evt.getFastFilterColumns();
            fastFilterColumns = fastFilterColumns.stream().filter(f -> "number".equals(f.getFieldName()) || "name".equals(f.getFieldName())).collect(Collectors.toList());
            // The stream collected into a new list, so clearing the event's own list here does not
            // empty the filtered copy that is added back.
            evt.getFastFilterColumns().clear();
            evt.getFastFilterColumns().addAll(fastFilterColumns);
            evt.getCommonFilterColumns().clear();
            evt.getSchemeFilterColumns().clear();
    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast assumes the source is a Button, which holds for "btnok", the only control
        // registered for clicks in registerListener.
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        if ("btnok".equals(key)) {
            BillList list = (BillList) getControl("billlistap");
            Object[] primaryKeyValues = list.getSelectedRows().getPrimaryKeyValues();
            this.getView().returnDataToParent(primaryKeyValues);
            this.getView().close();
        }
    }

    /**
     * Clears the current selection, then builds a new FilterParameter from the fast filters alone.
     * It re-reads permissions on each search and appends the same org, project-status and status
     * clauses as initialize before refreshing the list.
     */
    @Override
	public void click(SearchClickEvent searchClickEvent) {
        BillList list = (BillList)this.getControl("billlistap");
        list.clearSelection();
        FilterParameter filterParameter = new FilterParameter(searchClickEvent.getFastQFilters(), null);
        /**
         * 简易过滤加权限过滤
         */
        List<QFilter> qFilters = filterParameter.getQFilters();
        HasPermOrgResult allPermOrgs = PermissionUtils.getAllPermOrgs("tcvat",
                "tcvat_prepay_project_info","47150e89000000ac");
        if(!allPermOrgs.hasAllOrgPerm()){
            List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
            qFilters.add(new QFilter("org", "in", hasPermOrgs));
        }
        qFilters.add(new QFilter("projectstatus", "=", "going"));
        qFilters.add(new QFilter("status", "=", "C"));
        list.setQueryFilterParameter(filterParameter);
        getView().updateView("billlistap");
    }

}
