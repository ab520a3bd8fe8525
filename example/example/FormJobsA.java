/*
 * The host's part for the first form plug-in jobs: it seeds the rows each form reads,
 * opens the form by its id, fires the events the host fires and prints what the view shows, lists
 * and sets; the partial prepayment rule job also copies the rule it saved for another organisation.
 */
package example;

import static example.Example.dataSource;
import static example.Example.entryRow;
import static example.Example.save;
import static example.Example.taxMain;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;

/**
 * Each job seeds, opens a form by its id, fires what the host would fire and prints the result.
 * Every seed method starts with DataStore.clear(), so no job sees another's rows and the jobs can
 * run in any order or be repeated.
 */
public class FormJobsA {

    /** Data source of the prepayment declaration bill, with drill-down display fields. */
    public static final long PREPAY_SOURCE = Long.parseLong(RuleSettingConstant.TCVAT_PREPAY_DECLARE_BILL);

    /** A data source with role fields but no drill-down display fields. */
    public static final long BARE_SOURCE = 1202L;

    /** Data source of the output VAT invoices. */
    public static final long INVOICE_SOURCE = 1163062995127970816L;

    /**
     * Entity of the draft row whose value the deduction popup adjusts; it is passed to the popup
     * as updateDraft, and row 501 of it is seeded.
     */
    public static final String DEDUCTION_DRAFT = "tcvat_ybnsr_deduction";

    /**
     * Entity of the detail rows the popup's list shows; taxaccountserialno ties them to a draft
     * row's serial.
     */
    public static final String JZJT_DETAIL = "tcvat_jzjt_input_detail";

    // ---------------------------------------------------------------- deduction-input-details

    /** The draft row being adjusted (tax 1300) and the immediate-refund input rows of two serial numbers. */
    public static void seedDeductionInputDetails() {
        DataStore.clear();
        // Id 501 and serial SN-1 are the values openDeductionInputDetails passes, so the popup is
        // opened for this row.
        save(DEDUCTION_DRAFT, "id", 501L, "serialno", "SN-1", "taxamount", new BigDecimal("1300.00"), "inputtaxamount", new BigDecimal("800.00"));
        // In each detail row hfbl equals jzjtxse divided by xsehe, e.g. 500.00 / 4000.00 = 0.125
        // and 300.00 / 1000.00 = 0.3. The single SN-2 row shows in the printed list whether the
        // list keeps to the serial it was given.
        save(JZJT_DETAIL, "taxaccountserialno", "SN-1", "consumertype", "4", "jzjtxse", new BigDecimal("500.00"), "xsehe", new BigDecimal("4000.00"), "hfbl", new BigDecimal("0.125"));
        save(JZJT_DETAIL, "taxaccountserialno", "SN-1", "consumertype", "5", "jzjtxse", new BigDecimal("500.00"), "xsehe", new BigDecimal("4000.00"), "hfbl", new BigDecimal("0.125"));
        save(JZJT_DETAIL, "taxaccountserialno", "SN-1", "consumertype", "1", "jzjtxse", new BigDecimal("300.00"), "xsehe", new BigDecimal("1000.00"), "hfbl", new BigDecimal("0.3"));
        save(JZJT_DETAIL, "taxaccountserialno", "SN-2", "consumertype", "1", "jzjtxse", new BigDecimal("90.00"), "xsehe", new BigDecimal("900.00"), "hfbl", new BigDecimal("0.1"));
    }

    /** Opens the popup as the draft does for the input tax of draft row 501 (serial SN-1). */
    public static FormView openDeductionInputDetails() {
        // The parameters are set as the draft sets them: the serial selects the detail rows, and
        // updateDraft, id and fieldName name the entity, row and field of the draft value being
        // adjusted.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_deduction_input_pop");
        parameter.setCustomParam("taxaccountserialno", "SN-1");
        parameter.setCustomParam("updateDraft", DEDUCTION_DRAFT);
        parameter.setCustomParam("id", 501L);
        parameter.setCustomParam("fieldName", "inputtaxamount");
        return FormView.show(parameter);
    }

    /** The list's rows and, for each, the text its three formatted columns show. */
    public static List<String> packagedRows(FormView view) {
        BillList list = view.getControl("billlistap");
        List<String> lines = new ArrayList<>();
        // The query reuses the list's own filters, so the lines cover the same rows the list would
        // show. The field list must hold the three formatted columns read below.
        for (DynamicObject row : QueryServiceHelper.query(list.getEntityId(), "id,taxaccountserialno,consumertype,jzjtxse,xsehe,hfbl",
                list.getQueryFilters().toArray(new QFilter[0]))) {
            StringBuilder line = new StringBuilder(row.getString("taxaccountserialno") + " type " + row.getString("consumertype"));
            for (String column : new String[]{"jzjtxse", "xsehe", "hfbl"}) {
                // firePackageData passes the column's raw value, as the row's string, to the
                // plug-in's formatting handler and returns the text the cell would show.
                line.append(" | ").append(column).append('=').append(list.firePackageData(column, row, row.getString(column)));
            }
            lines.add(line.toString());
        }
        return lines;
    }

    static void deductionInputDetails() {
        seedDeductionInputDetails();
        FormView view = openDeductionInputDetails();
        // Printing the filter shows what the plug-in put on the list when the form opened.
        System.out.println("list filter: " + ((BillList) view.getControl("billlistap")).getQueryFilters());
        packagedRows(view).forEach(line -> System.out.println("  " + line));
        // Confirming is tried with 1500.00, with no value (null clears the field) and with
        // 1200.00. Each attempt prints whether the operation ran, the messages, the data returned
        // to the caller and whether the form closed.
        for (String amount : new String[]{"1500.00", null, "1200.00"}) {
            view.getModel().setValue(DraftConstant.ADJUSTSUMAMOUNT, amount == null ? null : new BigDecimal(amount));
            boolean done = view.invokeOperation("btnok");
            System.out.println("btnok with " + amount + ": done=" + done + ", messages=" + view.getMessages()
                    + ", returned=" + view.getReturnData() + ", closed=" + view.isClosed());
            // Clearing after each attempt makes the next printed line show only the messages of
            // its own attempt.
            view.getMessages().clear();
        }
    }

    // ---------------------------------------------------------------- draft-amount-detail

    /**
     * Organisation 1 (taking data of organisation 3 too), the prepayment data source and a bare
     * one, the rule and draft row behind serial PP-1, and prepayment bills in and out of the drill.
     */
    public static void seedDraftAmountDetail() {
        DataStore.clear();
        DynamicObject org1 = save("bos_org", "id", 1L, "number", "ORG-1", "name", "Head office");
        DynamicObject org2 = save("bos_org", "id", 2L, "number", "ORG-2", "name", "Other company");
        DynamicObject org3 = save("bos_org", "id", 3L, "number", "ORG-3", "name", "Branch");
        // From 2024-01-01, before the May drill period, organisation 1 takes both itself and
        // organisation 3. Organisation 2 has no take relation.
        save("tctb_taxorg_takerelation", "taxorg", 1L, "takeorg", 1L, "effectdate", DateUtils.stringToDate("2024-01-01"));
        save("tctb_taxorg_takerelation", "taxorg", 1L, "takeorg", 3L, "effectdate", DateUtils.stringToDate("2024-01-01"));

        // The two sources name the same table. This one marks four fields to show; the bare one
        // has only the org and paydate role fields and shows none. The job compares the columns
        // the drill builds in each case.
        dataSource(PREPAY_SOURCE, "tcvat_prepay_declare_bill", "org", "paydate",
                "billno=Bill no.", "org=Organisation", "projectnumber=Project", "paytaxamount=Tax paid");
        dataSource(BARE_SOURCE, "tcvat_prepay_declare_bill", "org", "paydate");

        // Rule 71's draft row PP-1 holds 650.00. That is 300.00 (YJ-01) + 350.00 (YJ-02): the only
        // bills of organisation 1 or 3 for project P-001 paid in May with paystatus 1.
        save("tcvat_rule_perpre", "id", 71L, "number", "PERPRE-001", "name", "Project prepayment", "enable", true);
        save("tcvat_perpre_project_sum", "serialno", "PP-1", "ruleid", 71L, "perpreproject", "P-001", "amount", new BigDecimal("650.00"));

        dataSource(INVOICE_SOURCE, "sim_vatinvoice", "orgid", "issuetime", "invoiceno=Invoice no.", "issuetime=Issued", "amount=Amount");
        save("tcvat_rule_income", "id", 11L, "number", "INCOME-001", "name", "Sales of goods", "taxrate", "13%", "jzjt", "0", "enable", true);
        // Draft row IN-1 of income rule 11 holds 3000.00; openSpecialInvoiceDetail drills into it.
        save("tcvat_income_sum", "serialno", "IN-1", "ruleid", 11L, "amount", new BigDecimal("3000.00"));
        // Each row holds the invoice number, an organisation used as both orgid and taxorg, the
        // issue date and the issue type. Then come two items, each a goods code, a rate and an
        // amount.
        Object[][] invoiceRows = {
                {"FP-01", 1L, "2024-05-08", "0", "101", "0.13", "1000.00", "101", "0.06", "500.00"},
                {"FP-02", 3L, "2024-05-21", "1", "", "0.13", "2000.00", "", "0.13", "300.00"},
                {"FP-03", 2L, "2024-05-11", "0", "101", "0.13", "900.00", "101", "0.13", "100.00"}};
        for (Object[] invoiceRow : invoiceRows) {
            DynamicObject invoice = save("sim_vatinvoice", "invoiceno", invoiceRow[0], "orgid", invoiceRow[1], "taxorg", invoiceRow[1],
                    "issuetime", DateUtils.stringToDate((String) invoiceRow[2]), "issuetype", invoiceRow[3]);
            // i takes 4 and 7, so each invoice gets exactly two items. Tax is amount times rate,
            // e.g. 1000.00 × 0.13 = 130.0000, since BigDecimal multiply adds the scales.
            for (int i = 4; i < 10; i += 3) {
                entryRow(invoice, "items", "goodscode", invoiceRow[i], "goodsname", "Goods", "taxrate", new BigDecimal((String) invoiceRow[i + 1]),
                        "amount", new BigDecimal((String) invoiceRow[i + 2]), "tax", new BigDecimal((String) invoiceRow[i + 2]).multiply(new BigDecimal((String) invoiceRow[i + 1])));
            }
            // save stored the invoice before its items were added, so it is saved again with them.
            SaveServiceHelper.save(new DynamicObject[]{invoice});
        }

        // Apart from YJ-01 and YJ-02, each bill misses the PP-1 drill in one respect: YJ-03 by
        // project, YJ-04 by date (June), YJ-05 by organisation (2 is not taken by 1) and YJ-06 by
        // paystatus 0.
        Object[][] bills = {
                {"YJ-01", org1, "2024-05-10", "P-001", "300.00", "1"},
                {"YJ-02", org3, "2024-05-20", "P-001", "350.00", "1"},
                {"YJ-03", org1, "2024-05-15", "P-002", "400.00", "1"},
                {"YJ-04", org1, "2024-06-02", "P-001", "500.00", "1"},
                {"YJ-05", org2, "2024-05-12", "P-001", "600.00", "1"},
                {"YJ-06", org1, "2024-05-18", "P-001", "700.00", "0"}};
        for (Object[] bill : bills) {
            save("tcvat_prepay_declare_bill", "billno", bill[0], "org", bill[1], "paydate", DateUtils.stringToDate((String) bill[2]),
                    "projectnumber", bill[3], "paytaxamount", new BigDecimal((String) bill[4]), "paystatus", bill[5]);
        }
    }

    /**
     * Opens the drill-down of draft amount PP-1 (May 2024, organisation 1) on the given data
     * source; name/value pairs replace parameters.
     */
    public static FormView openDraftAmountDetail(Long datasourceid, Object... overrides) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_draft_amount_detail");
        parameter.setCustomParam("entityname", "tcvat_prepay_declare_bill");
        parameter.setCustomParam("entityid", String.valueOf(datasourceid));
        parameter.setCustomParam("entityType", DraftConstant.YBNSR_PERPRE_DETAIL);
        parameter.setCustomParam("serialno", "PP-1");
        parameter.setCustomParam("draftEntry", "tcvat_perpre_project_sum");
        parameter.setCustomParam("ruleEntry", "tcvat_rule_perpre");
        // Only paystatus = 1 is required by default; the special-invoice drill passes null
        // instead.
        parameter.setCustomParam("conditionjson", "[{\"field\":\"paystatus\",\"cp\":\"=\",\"value\":\"1\"}]");
        parameter.setCustomParam("startDate", "2024-05-01");
        parameter.setCustomParam("endDate", "2024-05-31");
        parameter.setCustomParam("fieldName", "prepaytax");
        parameter.setCustomParam("amountName", "paytaxamount");
        parameter.setCustomParam("taxPayerType", "zzsybnsr");
        parameter.setCustomParam("orgid", "1");
        parameter.setCustomParam("perpreprojectnumber", "P-001");
        parameter.setCustomParam("datasourceid", datasourceid);
        // The pairs are applied after the defaults, so a pair with the same name replaces a
        // default. An odd number of arguments makes overrides[i + 1] run past the array's end.
        for (int i = 0; i < overrides.length; i += 2) {
            parameter.setCustomParam((String) overrides[i], overrides[i + 1]);
        }
        return FormView.show(parameter);
    }

    /** The values of these fields in each row the list shows, in store order. */
    public static List<String> listedRows(FormView view, String fields) {
        BillList list = view.getControl("billlistap");
        List<String> lines = new ArrayList<>();
        DynamicObjectCollection rows = QueryServiceHelper.query(list.getEntityId(), fields, list.getQueryFilters().toArray(new QFilter[0]));
        // The values follow the order of the row's value map, i.e. the fields asked for, joined by
        // single spaces.
        rows.forEach(row -> lines.add(String.join(" ", row.getValues().values().stream().map(String::valueOf).toArray(String[]::new))));
        return lines;
    }

    /** The columns the list builds after the plug-in's createListColumns, as "key caption [colour]". */
    public static List<String> listColumns(FormView view) {
        BillList list = view.getControl("billlistap");
        // The list is given one default column, billno, as the host would pass the columns it
        // built. The plug-in's handler may add, drop or restyle columns, and a colour is printed
        // only when one is set.
        ListColumn defaultColumn = new ListColumn();
        defaultColumn.setKey("billno");
        List<String> columns = new ArrayList<>();
        for (ListColumn column : list.fireCreateListColumns(List.of(defaultColumn))) {
            columns.add(column.getKey() + " " + column.getCaption() + (column.getBackColor() == null ? "" : " " + column.getBackColor()));
        }
        return columns;
    }

    static void draftAmountDetail() {
        seedDraftAmountDetail();
        for (Long datasourceid : new Long[]{PREPAY_SOURCE, BARE_SOURCE, INVOICE_SOURCE}) {
            // datasourceid is unboxed here, so the Long is compared with the constant by value,
            // not by object identity.
            FormView view = datasourceid == INVOICE_SOURCE ? openSpecialInvoiceDetail() : openDraftAmountDetail(datasourceid);
            BillList list = view.getControl("billlistap");
            // The data provider and row sort events fire before the filters are printed, so
            // anything their handlers set on the list is included.
            list.fireCreateListDataProvider();
            list.fireListRowSort();
            System.out.println("data source " + datasourceid + ": list of " + list.getEntityId());
            System.out.println("  filters: " + list.getQueryFilters());
            // The invoice list is read through its items entry ("items." prefix), the prepayment
            // list through header fields.
            System.out.println("  rows: " + listedRows(view, datasourceid == INVOICE_SOURCE
                    ? "invoiceno,items.goodscode,items.taxrate,items.amount" : "billno,projectnumber,paytaxamount"));
            System.out.println("  columns: " + listColumns(view));
            System.out.println("  messages: " + view.getMessages());
        }
    }

    /** The drill-down of the special-invoice amount of income rule row IN-1 (13%). */
    public static FormView openSpecialInvoiceDetail() {
        // Only the invoice-specific parameters are replaced. The May dates, organisation 1 and the
        // other defaults, perpreprojectnumber included, stay as openDraftAmountDetail set them.
        return openDraftAmountDetail(INVOICE_SOURCE, "entityname", "sim_vatinvoice", "entityType", DraftConstant.YBNSR_INCOME_INVOICE_DETAIL,
                "serialno", "IN-1", "draftEntry", "tcvat_income_sum", "ruleEntry", "tcvat_rule_income", "conditionjson", null,
                "fieldName", "specialinvoiceamount", "amountName", "amount");
    }

    // ---------------------------------------------------------------- partial-perpay-rule

    /** Organisations 1 (general taxpayer) and 2 (small-scale), and two data sources. */
    public static void seedPartialPerpayRule() {
        DataStore.clear();
        // Both organisations are enabled; only their taxpayer types differ, so the two new-rule
        // forms below show how the rule form treats each type.
        taxMain(1L, "General taxpayer", true, "ybnsr", null);
        taxMain(2L, "Small-scale taxpayer", true, "xgmnsr", null);
        // These sources have only an id and name, no field rows; that is enough for the rule rows'
        // table references to resolve.
        save("tctb_custom_datasource", "id", PREPAY_SOURCE, "name", "tcvat_prepay_declare_bill");
        save("tctb_custom_datasource", "id", INVOICE_SOURCE, "name", "sim_vatinvoice");
    }

    /** A new private partial-prepayment rule, opened from the rule list of the given organisation. */
    public static FormView openPartialPerpayRule(String createorg) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_rule_perpre");
        parameter.setCustomParam("createorg", createorg);
        // createorg and orgid both carry the organisation, as the rule list passes them.
        parameter.setCustomParam("orgid", createorg);
        return FormView.show(parameter);
    }

    static void partialPerpayRule() {
        seedPartialPerpayRule();
        for (String org : new String[]{"1", "2"}) {
            FormView view = openPartialPerpayRule(org);
            // The form's chosen organisation is printed as null when the plug-in left the field
            // empty.
            DynamicObject chosen = (DynamicObject) view.getModel().getValue("org");
            System.out.println("new rule for org " + org + ": org=" + (chosen == null ? null : chosen.getString("name"))
                    + ", params=" + view.getFormShowParameter().getCustomParams() + ", messages=" + view.getMessages());
        }
        FormView view = openPartialPerpayRule("1");
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().createNewEntryRow("entryentity");
        // The tables are set by id, row 0 to the invoice source and row 1 to the prepayment
        // source. The loop then prints what filtercondition and conditionjson hold in each row
        // afterwards.
        view.getModel().setValue("table", INVOICE_SOURCE, 0);
        view.getModel().setValue("table", PREPAY_SOURCE, 1);
        for (int row = 0; row < 2; row++) {
            System.out.println("row " + row + ": table=" + ((DynamicObject) view.getModel().getValue("table", row)).getString("name")
                    + ", filtercondition=" + view.getModel().getValue("filtercondition", row)
                    + ", conditionjson=" + view.getModel().getValue("conditionjson", row));
        }
        // The bill is saved as the host's save would, then reopened as a copy with creating
        // organisation 2. The line shows the copy's organisation and whether row 1 kept its table.
        FormView copy = Example.copy(Example.save(view), "2");
        System.out.println("saved rule copied for org 2: org=" + ((DynamicObject) copy.getModel().getValue("org")).getString("name")
                + ", row 1 table=" + ((DynamicObject) copy.getModel().getValue("table", 1)).getString("name"));
    }
}
