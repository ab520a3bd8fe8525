/*
 * The host's part for the second group of form plug-in jobs: the product item and
 * roll-out rule forms, the prepay project pick list and the prepay project rule form. Each job
 * seeds the rows the plug-in reads, opens the form by its id, fires the events the host would fire
 * and prints what the view then shows; each rule form job also copies a saved rule for another
 * organisation.
 */
package example;

import static example.Example.save;

import java.math.BigDecimal;
import java.util.Arrays;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Runs the host's side of four form jobs on an in-memory store. Each job clears DataStore, saves
 * the rows its form reads, and opens the form from a show parameter. It then fires the lookup,
 * pick, filter, search, button or operation events a user would raise, and prints model values,
 * messages and query results. Seeding must come after the clear, which drops every row;
 * seedProducts calls seedOrgs itself. The static helpers at the end format lookups, lists and
 * field values, and build the selected rows the pick events take.
 */
public class FormJobsB {

    /**
     * Three orgs with tax main data: 1 a general taxpayer using the farm product deduction, 2 a
     * general taxpayer without it ("none"), 3 a small-scale taxpayer.
     */
    public static void seedOrgs() {
        // Each row is {org id, name, the two codes passed to taxMain after the flag}. The casts
        // rely on the literal types: 1 instead of 1L would make (Long) o[0] throw
        // ClassCastException.
        Object[][] orgs = {{1L, "North Co", "ybnsr", "hdkc"}, {2L, "East Co", "ybnsr", "none"}, {3L, "West Co", "xgmnsr", "hdkc"}};
        for (Object[] o : orgs) {
            Example.taxMain((Long) o[0], (String) o[1], true, (String) o[2], (String) o[3]);
        }
    }

    /** Two products and units; org 1 has a current and an expired standard for product 501 and none for 502. */
    public static void seedProducts() {
        seedOrgs();
        save("tcvat_ncp_product", "id", 501L, "name", "Tea leaves");
        save("tcvat_ncp_product", "id", 502L, "name", "Raw milk");
        save("bd_measureunits", "id", 601L, "name", "kg");
        // Product 501's two standards do not overlap: 0.13 until 2019-12-31, then 0.09 from
        // 2020-01-01 with a null expiry. Product 502 gets none, so picking it shows the form
        // without a standard.
        save("tcvat_ncpkc_standard", "org", 1L, "cpmc", 501L, "unit", 601L, "rate", new BigDecimal("0.13"),
                "effectdate", DateUtils.stringToDate("2018-01-01"), "expirydate", DateUtils.stringToDate("2019-12-31"));
        save("tcvat_ncpkc_standard", "org", 1L, "cpmc", 501L, "unit", 601L, "rate", new BigDecimal("0.09"),
                "effectdate", DateUtils.stringToDate("2020-01-01"), "expirydate", null);
    }

    /** The product item rule form over the stored bill (a new one when pkId is null), opened with these custom parameters in that status. */
    public static FormView productRuleView(Object pkId, OperationStatus status, Map<String, Object> params) {
        // A null pkId with ADDNEW gives a new bill, and a stored pk with EDIT loads that bill.
        // putAll copies the caller's entries at this call, so productRule can later change
        // createorg in its map without touching a view already opened.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("tcvat_ncp_product_rule");
        parameter.setStatus(status);
        parameter.setPkId(pkId);
        parameter.getCustomParams().putAll(params);
        return FormView.show(parameter);
    }

    static void productRule() {
        // Clearing first keeps rows from an earlier job out of this job's lookups.
        DataStore.clear();
        seedProducts();
        Map<String, Object> params = new HashMap<>();
        params.put("createorg", 1L);
        FormView view = productRuleView(null, OperationStatus.ADDNEW, params);
        System.out.println("new rule for org 1: " + fields(view, "ruletype", "org"));
        BasedataEdit cpmc = view.getControl("cpmc");
        // The returned event is the one given to the form's handlers, so its cancel flag and the
        // view's messages show whether the lookup was refused.
        BeforeF7SelectEvent f7 = cpmc.fireBeforeF7Select();
        System.out.println("product lookup: cancelled=" + f7.isCancel() + ", messages " + view.getMessages());
        for (long product : new long[]{501L, 502L}) {
            cpmc.fireAfterF7Select(selected(product));
            System.out.println("picked product " + product + ": " + fields(view, "cpmc", "unit", "rate"));
        }

        // The rule is built straight into the store, bypassing the form, with rate as the text
        // 13.00% and no unit. Opening it in EDIT prints whether loading rewrites those values and
        // marks the model changed.
        DynamicObject saved = save("tcvat_ncp_product_rule", "org", BusinessDataServiceHelper.loadSingle(1L, "bos_org"),
                "cpmc", BusinessDataServiceHelper.loadSingle(501L, "tcvat_ncp_product"), "unit", null, "rate", "13.00%", "ruletype", "private");
        view = productRuleView(saved.getPkValue(), OperationStatus.EDIT, new HashMap<>());
        System.out.println("saved rule opened to edit: " + fields(view, "cpmc", "unit", "rate") + ", changed=" + view.getModel().isDataChanged());
        view = Example.copy(saved, 2L);
        System.out.println("saved rule copied for org 2: " + fields(view, "org", "cpmc"));

        // Only createorg changes in the reused map; orgs 2 and 3 differ from org 1 in the codes
        // seedOrgs gives them.
        for (long org : new long[]{2L, 3L}) {
            params.put("createorg", org);
            view = productRuleView(null, OperationStatus.ADDNEW, params);
            System.out.println("new rule for org " + org + ": " + fields(view, "org") + ", messages " + view.getMessages());
        }
    }

    /**
     * Rule base data (billno) behind the data sources, and data sources each with its pick rule
     * (tctb_datasource_pkrules, keyed by the data source id).
     */
    public static void seedDataSources() {
        String[][] sources = {{"801", "tcvat_rollout_register", "RULE-VAT-TOIT-0000"}, {"802", "tcvat_accdetail_rollout", "RULE-VAT-TOIT-0001"},
                {"803", "tcvat_input_invoice_sign", "RULE-VAT-TOIT-0006"}, {"811", "tdm_balance_new", "RULE-VAT-PREPAY-0002"},
                {"812", "tcvat_prepay_declare_bill", "RULE-VAT-PREPAY-0002"}};
        for (String[] s : sources) {
            Long id = Long.valueOf(s[0]);
            save("tctb_custom_datasource", "id", id, "name", s[1]);
            // Rule base data takes the source id plus 1000, so 801 gives 1801 and no such id meets
            // a source id. The pick rule row reuses the source id and holds the rule object in
            // basedataid.
            DynamicObject rule = save("tctb_datasource_rule", "id", id + 1000, "billno", s[2]);
            save("tctb_datasource_pkrules", "id", id, "basedataid", rule);
        }
    }

    public static FormView rolloutRuleView(Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_rule_rollout");
        parameter.getCustomParams().putAll(params);
        return FormView.show(parameter);
    }

    static void rolloutRule() {
        DataStore.clear();
        seedOrgs();
        seedDataSources();
        // Types numbered 1, 6 and 7 get ids 701, 706 and 707, the ids the loop below sets.
        for (String number : new String[]{"1", "6", "7"}) {
            save("tcvat_rollout_type", "id", 700L + Long.parseLong(number), "number", number);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("createorg", 1L);
        FormView view = rolloutRuleView(params);
        System.out.println("new private rule for org 1: " + fields(view, "org") + ", messages " + view.getMessages());
        BasedataEdit table = view.getControl("table");
        // Types are set in the order 701, 707, 706. Rows are counted before setValue, so each
        // print shows the entry rows before and after one change.
        for (long type : new long[]{701L, 707L, 706L}) {
            int rows = view.getModel().getEntryRowCount("entryentity");
            view.getModel().setValue("rollouttype", type);
            System.out.println("roll-out type " + view.getModel().getValue("rollouttype.number") + ": entry rows " + rows + " -> " + view.getModel().getEntryRowCount("entryentity"));
            BeforeF7SelectEvent f7 = table.fireBeforeF7Select();
            System.out.println("  table lookup: " + lookup(f7));
            // Each id the table lookup would list is found by querying its form id with the
            // lookup's own filters. Each such id gets a new entry row and then a pick with that
            // id.
            for (Object id : ids(f7.getFormShowParameter().getFormId(), ((ListShowParameter) f7.getFormShowParameter()).getListFilterParameter().getAllFilters())) {
                view.getModel().createNewEntryRow("entryentity");
                table.fireAfterF7Select(selected(id));
            }
            System.out.println("  tables picked: " + view.getModel().getEntryEntity("entryentity").stream()
                    .map(r -> r.getString("table")).collect(Collectors.toList()));
        }
        view = Example.copy(Example.save(view), 2L);
        System.out.println("saved rule copied for org 2: " + fields(view, "org", "rollouttype") + ", tables "
                + view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("table")).collect(Collectors.toList()));
        params.put("createorg", 3L);
        view = rolloutRuleView(params);
        System.out.println("new private rule for org 3: " + fields(view, "org") + ", messages " + view.getMessages());
    }

    /** The user's grants on the project list (orgs 1 and 2) and five projects. */
    public static void seedProjects() {
        for (long org : new long[]{1L, 2L}) {
            // User 1 is granted the project list on orgs 1 and 2 only, so project 904 of org 3
            // lies outside the grants.
            save("perm_userorgperm", "user", 1L, "app", "tcvat", "entitynum", "tcvat_prepay_project_info", "permitem", "47150e89000000ac", "org", org);
        }
        // Each row is {id, number, name, org, projectstatus, status, prepaytype}. Against 901,
        // project 902 differs in prepaytype, 903 in projectstatus, 904 and 905 in org, and 905
        // also in status.
        Object[][] projects = {{901L, "P-001", "Plant A", 1L, "going", "C", "VAT_YJXMLX_001"}, {902L, "P-002", "Plant B", 1L, "going", "C", "VAT_YJXMLX_003"},
                {903L, "P-003", "Old site", 1L, "close", "C", "VAT_YJXMLX_001"}, {904L, "P-004", "Plant C", 3L, "going", "C", "VAT_YJXMLX_001"},
                {905L, "P-005", "Plant D", 2L, "going", "A", "VAT_YJXMLX_001"}};
        for (Object[] p : projects) {
            save("tcvat_prepay_project_info", "id", p[0], "number", p[1], "name", p[2], "org", p[3], "projectstatus", p[4], "status", p[5], "prepaytype", p[6]);
        }
    }


    static void prepayProjectSelect() {
        DataStore.clear();
        seedProjects();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_prepay_project_select");
        parameter.setCustomParam("caption", "Pick prepay projects");
        // Project 902 arrives as already selected through the custom param selected.
        parameter.setCustomParam("selected", new JSONArray(Arrays.asList(902L)));
        FormView view = FormView.show(parameter);
        BillList list = view.getControl("billlistap");
        System.out.println("caption: " + parameter.getCaption() + ", pre-selected " + Arrays.toString(list.getSelectedRows().getPrimaryKeyValues()));
        FilterContainer filter = view.getControl("filtercontainerap");
        // The three lists are the fast, common and scheme filter columns; the returned event holds
        // them as the init handlers left them.
        FilterContainerInitEvent init = filter.fireFilterContainerInit(columns("number", "name", "org"), columns("createtime"), columns("status"));
        System.out.println("filter panel of " + filter.getBillFormId() + ": fast " + names(init.getFastFilterColumns()) + ", common "
                + names(init.getCommonFilterColumns()) + ", scheme " + names(init.getSchemeFilterColumns()));
        System.out.println("list shows: " + listRows(list));
        // The pattern %B matches names ending in B, so of the seeded projects only Plant B (902)
        // fits. The print shows the selection count and the refreshed views after the search.
        filter.fireSearchClick(Arrays.asList(new QFilter("name", "like", "%B")));
        System.out.println("searched name like '%B': selected " + list.getSelectedRows().size() + ", refreshed " + view.getUpdatedViews() + ", list shows: " + listRows(list));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(selected(901L));
        rows.add(selected(902L));
        list.putSelectedRows(rows);
        view.<Button>getControl("btnok").click();
        // The cast needs the return data to be an array or null: null prints as null, and any
        // other type throws ClassCastException.
        System.out.println("OK: returned " + Arrays.toString((Object[]) view.getReturnData()) + ", closed=" + view.isClosed());
    }

    /** A prepay project rule form for org 1 with an existing rule numbered today. */
    public static FormView prepayRuleView() {
        // The existing rule is numbered with today's date in yyyyMMdd form followed by -0001.
        // Nothing is cleared here, so the caller must already hold data sources 811 and 812, which
        // the two amount fields name in tableid.
        save("tcvat_rule_prepay", "number", "TCVAT_RULE_PREPAY-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-0001", "enable", true);
        save("tctb_datasource_field", "id", 821L, "tableid", 811L, "fieldname", "closinglocalcurrency", "fieldsubname", "tdm_balance_new");
        save("tctb_datasource_field", "id", 822L, "tableid", 812L, "fieldname", "closinglocalcurrency", "fieldsubname", "tcvat_prepay_declare_bill");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("tcvat_rule_prepay");
        parameter.setCustomParam("createorg", 1L);
        parameter.setCustomParam("ruletype", "private");
        return FormView.show(parameter);
    }

    static void prepayRule() {
        DataStore.clear();
        seedOrgs();
        seedDataSources();
        seedProjects();
        FormView view = prepayRuleView();
        DataModel model = (DataModel) view.getModel();
        FieldEdit taxrate = view.getControl("taxrate");
        System.out.println("opened: caption " + view.getFormShowParameter().getCaption() + ", " + fields(view, "org", "ruletype", "number")
                + ", tax rate required=" + taxrate.isMustInput());
        BasedataEdit project = view.getControl("prepayproject");
        System.out.println("project lookup: " + lookup(project.fireBeforeF7Select()));
        // Project 902 (prepaytype VAT_YJXMLX_003) is picked before 901 (VAT_YJXMLX_001), each into
        // a new deduction row, and the deduction visibility is printed after each pick.
        for (long id : new long[]{902L, 901L}) {
            model.createNewEntryRow("deductionentry");
            project.fireAfterF7Select(selected(id));
            System.out.println("picked project " + id + " (" + model.getValue("prepayproject.prepaytype") + "): deduction visible="
                    + view.getVisible("deduction") + ", deduction rows " + model.getEntryRowCount("deductionentry"));
        }
        BasedataEdit table = view.getControl("deductiontable");
        BasedataEdit amount = view.getControl("deductionamountfield");
        System.out.println("amount field lookup before a data source: cancelled=" + amount.fireBeforeF7Select().isCancel() + ", messages " + view.getMessages());
        System.out.println("data source lookup: " + lookup(table.fireBeforeF7Select()));
        // Source 811 fills the row last added by the project loop, and 812 fills a new row. Each
        // amount pick is the source plus 10, so 811 gets field 821 and 812 gets 822, the fields
        // whose tableid matches.
        for (long source : new long[]{811L, 812L}) {
            if (source == 812L) {
                model.createNewEntryRow("deductionentry");
            }
            table.fireAfterF7Select(selected(source));
            System.out.println("row " + model.getEntryCurrentRowIndex("deductionentry") + " amount field lookup: " + lookup(amount.fireBeforeF7Select()));
            amount.fireAfterF7Select(selected(source + 10));
        }
        Example.print("deduction rows", model.getEntryEntity("deductionentry"), DEDUCTION_FIELDS);

        EntryGrid grid = view.getControl("deductionentry");
        // Row 0 is set both as the grid's focus row and as the model's current row before the
        // operation runs on it.
        grid.getEntryState().setFocusRow(0);
        model.setEntryCurrentRowIndex("deductionentry", 0);
        boolean ran = view.invokeOperation("deductionsetting");
        // get(0) needs the operation to have opened a form; otherwise it throws
        // IndexOutOfBoundsException. The TreeMap prints the custom params sorted by key.
        FormShowParameter shown = view.getShownForms().get(0);
        System.out.println("deductionsetting on row 0: ran=" + ran + ", opened " + shown.getFormId() + " " + shown.getOpenStyle().getShowType()
                + " with " + new TreeMap<>(shown.getCustomParams()));
        // The shown parameter is opened as the setting view. It hands back a description and a
        // JSON condition on accounts starting 2221 before closing, so the next print shows the
        // rows after that return.
        FormView setting = FormView.show(shown);
        Map<String, Object> filter = new HashMap<>();
        filter.put("filterdescription", "account starts with 2221");
        filter.put("filtervalue", "{\"account\":\"2221%\"}");
        setting.returnDataToParent(filter);
        setting.close();
        Example.print("deduction rows after the setting form closed with a condition", model.getEntryEntity("deductionentry"), DEDUCTION_FIELDS);
        FormView copy = Example.copy(Example.save(view), 2L);
        System.out.println("saved rule copied for org 2: " + fields(copy, "org", "number"));
    }

    static final String[] DEDUCTION_FIELDS = {"deductiontable", "deductionamountfield", "deductionabsolute", "deductionfiltercondition",
            "deductionconditionjson"};

    /** What a basedata lookup would open: cancelled, or the list's org, filters and the ids it would show. */
    public static String lookup(BeforeF7SelectEvent f7) {
        if (f7.isCancel()) {
            return "cancelled";
        }
        // This line is reached only for a lookup that was not cancelled. The result reads like
        // 'Caption' use org 1, filters [...] -> ids [901, 902], without the caption part when the
        // caption is null.
        ListShowParameter list = (ListShowParameter) f7.getFormShowParameter();
        List<QFilter> filters = list.getListFilterParameter().getAllFilters();
        return (list.getCaption() == null ? "" : "'" + list.getCaption() + "' ") + "use org " + list.getUseOrgId() + ", filters " + filters
                + " -> ids " + ids(list.getFormId(), filters);
    }

    static List<Object> ids(String entity, List<QFilter> filters) {
        // Selects only id under all the filters and keeps query order; an empty filter list passes
        // an empty array.
        return QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0])).stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    static String listRows(BillList list) {
        // Uses the list's current query filters, so after a search it shows what the search left.
        List<QFilter> filters = list.getQueryFilters();
        return "ids " + ids(list.getEntityId(), filters) + " by " + filters;
    }

    static ListSelectedRow selected(Object pk) {
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(pk);
        return row;
    }

    static List<FilterColumn> columns(String... names) {
        return Arrays.stream(names).map(FilterColumn::new).collect(Collectors.toList());
    }

    static List<String> names(List<FilterColumn> columns) {
        return columns.stream().map(FilterColumn::getFieldName).collect(Collectors.toList());
    }

    /** The fields as name=value, a basedata value by its id. */
    static String fields(FormView view, String... keys) {
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            // Basedata prints as its pk, other values by string conversion, and null as null. For
            // example, org and cpmc holding basedata give org=1, cpmc=501.
            Object value = view.getModel().getValue(key);
            text.append(text.length() == 0 ? "" : ", ").append(key).append('=')
                    .append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return text.toString();
    }
}
