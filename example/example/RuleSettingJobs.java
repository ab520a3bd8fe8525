/*
 * The host's part for the rule-setting tasks: seeds data sources, source rows (VAT
 * invoices, vehicle invoices, vouchers) and rules with their settings, builds each rule-setting
 * task as a draft engine would, runs it on the task pool and prints the detail rows it returns;
 * it also queries output invoices through InvoiceTaskUtils as the income tasks' callers do.
 */
package example;

import static example.Example.dataSource;
import static example.Example.print;
import static example.Example.rule;
import static example.Example.save;
import static example.Example.setting;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.RuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.SmallScaleRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.HzRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.NewHzRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.util.InvoiceTaskUtils;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;

/**
 * Runs the VAT rule-setting tasks against seeded rows for April 2024 of org 1. seedSources clears
 * DataStore, saves the three data sources and their rows, and sets the static org and source
 * fields that every task builder reads, so it must run first. Each builder assembles a rule with
 * Example.rule and Example.setting, stores and reloads it, and wraps its entries in a task. run
 * submits the task to the pool and joins the detail rows of all its futures. readingParts comes
 * after the other prints because it adds rows that would change them.
 */
public class RuleSettingJobs {

    public static final long ORG = 1L;
    public static final String RATE_13 = "[{\"field\":\"items.taxrate\",\"cp\":\"=\",\"value\":\"13%\"}]";
    public static final String RATE_6_9 = "[{\"field\":\"items.taxrate\",\"cp\":\"in\",\"value\":[\"6%\",\"9%\"]}]";
    /**
     * Conditions are JSON as the settings hold them. RATE_13 keeps lines whose items.taxrate
     * equals 13%, and RATE_6_9 keeps lines at 6% or 9% via in. RATE_13_GOODS adds an and on goods
     * code 1010101, which every item saved by invoice has until uncodedRefundInvoice blanks one.
     */
    public static final String RATE_13_GOODS = "[{\"field\":\"items.taxrate\",\"cp\":\"=\",\"value\":\"13%\"},"
            + "{\"field\":\"items.goodscode\",\"cp\":\"=\",\"value\":\"1010101\",\"logic\":\"and\"}]";

    /** The fields of a detail row and of an output invoice row that show a job's result. */
    static final String[] DETAIL = {"bizname", "type", "datatype", "fetchamount", "amount", "invoiceamount", "taxamount"};
    static final String[] INVOICE = {"invoicedate", "baseinvoicetype", "taxrate", "amount", "taxamount1", "goodscode"};

    /**
     * These are set by seedSources and are null before it runs; the task builders read them.
     */
    public static DynamicObject org;
    public static DynamicObject invoices;
    public static DynamicObject vehicles;
    public static DynamicObject vouchers;

    /** April 2024 of organisation 1: the period every job fetches. */
    public static EngineModel model() {
        // The org id goes in as the string 1 and the period as 2024-04-01 to 2024-04-30;
        // taxPayerType is stored as the custom value zzsybnsr.
        EngineModel model = new EngineModel(String.valueOf(ORG), "2024-04-01", "2024-04-30");
        model.addCustom("taxPayerType", "zzsybnsr");
        return model;
    }

    /**
     * Three data sources and their rows. Of the VAT invoices only the first is 13% in April of
     * organisation 1; the others differ in rate (6%), month (May) or organisation (2).
     */
    public static void seedSources() {
        DataStore.clear();
        org = save("bos_org", "id", ORG, "name", "Head office");
        // The last two arguments name the fields the rows below carry the org and the date in:
        // orgid and issuetime for both invoice tables, org and bookeddate for vouchers.
        invoices = dataSource(1001L, "sim_vatinvoice", "orgid", "issuetime");
        vehicles = dataSource(1002L, "sim_vatinvoice_vehicles", "orgid", "issuetime");
        vouchers = dataSource(1003L, "gl_voucher", "org", "bookeddate");
        // Arguments are org, day, rate, amount and tax, for example 1000 at 0.13 with tax 130.
        invoice(ORG, "2024-04-10", "0.13", "1000", "130");
        invoice(ORG, "2024-04-20", "0.06", "500", "30");
        invoice(ORG, "2024-05-03", "0.13", "800", "104");
        invoice(2L, "2024-04-12", "0.13", "300", "39");
        // Both vehicle invoices are April rows of org 1 with goods code 1090301. One is 200000 at
        // 0.13 with tax 26000, the other 50000 at 0.03 with tax 1500, so only the first is at 13%.
        save("sim_vatinvoice_vehicles", "orgid", ORG, "taxorg", ORG, "issuetime", date("2024-04-18"), "taxrate", new BigDecimal("0.13"),
                "invoiceamount", new BigDecimal("200000"), "totaltax", new BigDecimal("26000"), "goodscode", "1090301");
        save("sim_vatinvoice_vehicles", "orgid", ORG, "taxorg", ORG, "issuetime", date("2024-04-22"), "taxrate", new BigDecimal("0.03"),
                "invoiceamount", new BigDecimal("50000"), "totaltax", new BigDecimal("1500"), "goodscode", "1090301");
        save("bd_invoicetype", "id", 961641829533496320L, "number", "VEHICLE", "name", "Motor vehicle sales invoice", "issystem", "1");
        // In April, vouchers credit 6001 with 2000 and 6051 with 700. In May, outside the period,
        // 6001 gets 900. Account 6002 gets 1000 in creditori, the line's own currency, read by
        // foreignIncomeTask; at the seeded 7.1 that 1000 is 7100.
        voucher("2024-04-15", "6001", "2000");
        voucher("2024-04-15", "6051", "700");
        voucher("2024-05-02", "6001", "900");
        voucher("2024-04-25", "6002", "creditori", "1000");
        // The USD rate 7.1 holds through all of 2024, so it covers the April period.
        save("bd_exrate_tree", "cur", "USD", "excval", new BigDecimal("7.1"), "effectdate", date("2024-01-01"), "expirydate", date("2024-12-31"));
    }

    public static DynamicObject invoice(long org, String day, String rate, String amount, String tax) {
        // invoicecode is 0440 plus the date digits, and invoiceno is the day of month, so
        // 2024-04-10 gives 044020240410 and 10; two invoices on one day would share both. The
        // invoice is saved again after its item is added, so the stored row holds the item.
        DynamicObject invoice = save("sim_vatinvoice", "orgid", org, "taxorg", org, "issuetime", date(day), "issuetype", "0",
                "invoicecode", "0440" + day.replace("-", ""), "invoiceno", day.substring(8));
        DynamicObject item = invoice.getDynamicObjectCollection("items").addNew();
        item.set("goodscode", "1010101");
        item.set("goodsname", "goods");
        item.set("taxrate", new BigDecimal(rate));
        item.set("amount", new BigDecimal(amount));
        item.set("tax", new BigDecimal(tax));
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        return invoice;
    }

    /** A 13% invoice of organisation 1 issued in the last second of April, at 23:59:59.500. */
    public static void lateInvoice() {
        DynamicObject late = invoice(ORG, "2024-04-30", "0.13", "100", "13");
        // The issue time is replaced by 23:59:59 plus 500 ms on the same day and saved again.
        late.set("issuetime", new java.util.Date(DateUtils.stringToDate2("2024-04-30 23:59:59").getTime() + 500));
        SaveServiceHelper.save(new DynamicObject[]{late});
    }

    private static void voucher(String day, String account, String credit) {
        // Lines credited this way carry the amount in creditlocal, the local currency.
        voucher(day, account, "creditlocal", credit);
    }

    /** A voucher of organisation 1 with one line crediting the account: creditlocal in local currency, creditori in the line's own. */
    private static void voucher(String day, String account, String field, String credit) {
        DynamicObject voucher = save("gl_voucher", "org", ORG, "bookeddate", date(day));
        // The account object gets the account number as both id and number, so 6001 becomes id
        // 6001. It is only attached to the line, not saved on its own.
        DynamicObject number = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
        number.set("id", Long.parseLong(account));
        number.set("number", account);
        DynamicObject entry = voucher.getDynamicObjectCollection("entries").addNew();
        entry.set("account", number);
        entry.set(field, new BigDecimal(credit));
        SaveServiceHelper.save(new DynamicObject[]{voucher});
    }

    private static java.util.Date date(String day) {
        return DateUtils.stringToDate(day);
    }

    /** Saves the rule and loads it back, as the engines read their rules. */
    public static DynamicObject stored(DynamicObject rule) {
        SaveServiceHelper.save(new DynamicObject[]{rule});
        // The rule is loaded back by pk and entity name, so the task reads it as stored rather
        // than the object built in memory.
        return BusinessDataServiceHelper.loadSingle(rule.getPkValue(), rule.getDynamicObjectType().getName());
    }

    /** Runs the task on the pool and gathers the detail rows of all its batches. */
    public static List<DynamicObject> run(Task<List<DynamicObject>> task) {
        List<DynamicObject> rows = new ArrayList<>();
        try {
            // There is one future per batch, and get blocks until that batch ends, so rows come in
            // future order. The cast trusts the task to return a list of rows, and a failed or
            // interrupted batch is rethrown as IllegalStateException.
            for (Future<Object> future : ThreadPoolsService.getInstance().submitReturnFuture(task)) {
                rows.addAll((List<DynamicObject>) future.get());
            }
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    public static Map<String, String> map() {
        // A ConcurrentHashMap is used because the maps go to a task run on pool threads; it
        // rejects null keys and values.
        return new ConcurrentHashMap<>();
    }

    public static Map<String, Map<String, Object>> errors() {
        return new ConcurrentHashMap<>();
    }

    /** Roll-out rule (general taxpayer): tax of 13% invoices; tax on income-account credits at 13%. */
    public static RuleSettingTask rolloutTask(String invoiceCondition) {
        DynamicObject rule = rule("tcvat_rule_rollout", "Non-taxable use", org);
        // Settings are given as entry, suffix, source, source entry, field, data type and
        // condition. Within April of org 1 and RATE_13, the matching rows are the first invoice
        // (tax 130) and the 6001 credit of 2000. The voucher setting's vatrate is 13, not 0.13.
        setting(rule, "entryentity", "", invoices, "items", "tax", RuleSettingConstant.DATA_TYPE_ZJQS, invoiceCondition);
        setting(rule, "entryentity", "", vouchers, "entries", "creditlocal", RuleSettingConstant.DATA_TYPE_BHSJSSE,
                "[{\"field\":\"entries.account.number\",\"cp\":\"=\",\"value\":\"6001\"}]").set("vatrate", new BigDecimal("13"));
        rule = stored(rule);
        return new RuleSettingTask(map(), errors(), rule, model(), rule.getDynamicObjectCollection("entryentity"), "rollout-1",
                "tcvat_accdetail_rollout", null, "2024-04");
    }

    /** Reduction rule (small scale): amount of 6% or 9% invoices; other-income credits. */
    public static SmallScaleRuleSettingTask smallScaleTask() {
        DynamicObject rule = rule("tcvat_rule_deduction", "Reduced services", org);
        // Under RATE_6_9 the matching April invoice of org 1 is the 6% one, amount 500; the 6051
        // condition matches the 700 credit.
        setting(rule, "entryentity", "", invoices, "items", "amount", RuleSettingConstant.DATA_TYPE_ZJQS, RATE_6_9);
        setting(rule, "entryentity", "", vouchers, "entries", "creditlocal", RuleSettingConstant.DATA_TYPE_ZJQS,
                "[{\"field\":\"entries.account.number\",\"cp\":\"=\",\"value\":\"6051\"}]");
        rule = stored(rule);
        return new SmallScaleRuleSettingTask(map(), errors(), rule, model(), rule.getDynamicObjectCollection("entryentity"),
                "reduce-1", "tcvat_taxreduce_detail", null, "2024-04");
    }

    /** Roll-out rule of a summary declaration for organisation 1 (level 1). */
    public static HzRuleSettingTask hzTask(String invoiceCondition) {
        DynamicObject rule = rule("tcvat_rule_rollout", "Group non-taxable use", org);
        setting(rule, "entryentity", "", invoices, "items", "amount", RuleSettingConstant.DATA_TYPE_ZJQS, invoiceCondition);
        setting(rule, "entryentity", "", vouchers, "entries", "creditlocal", RuleSettingConstant.DATA_TYPE_HSJSSE,
                "[{\"field\":\"entries.account.number\",\"cp\":\"=\",\"value\":\"6001\"}]").set("vatrate", new BigDecimal("13"));
        rule = stored(rule);
        // The singleton map ties org id 1 to the value 1; the voucher setting here uses
        // DATA_TYPE_HSJSSE with vatrate 13.
        return new HzRuleSettingTask(ORG, Collections.singletonMap(String.valueOf(ORG), "1"), map(), errors(), rule, model(),
                rule.getDynamicObjectCollection("entryentity"), "hz-1", DraftConstant.YBHZ_ACCOUNTING_DETAIL, null, true);
    }

    /** Deduction rule of a summary declaration, its tax entries (suffix "1"). */
    public static NewHzRuleSettingTask newHzTask() {
        DynamicObject rule = rule("tcvat_rule_deduct", "Prepaid tax", org);
        // Both settings go into entryentity1 with suffix 1. The voucher condition uses in, so the
        // April credits to 6001 (2000) and 6051 (700) both match.
        setting(rule, "entryentity1", "1", invoices, "items", "tax", RuleSettingConstant.DATA_TYPE_ZJQS, RATE_13);
        setting(rule, "entryentity1", "1", vouchers, "entries", "creditlocal", RuleSettingConstant.DATA_TYPE_ZJQS,
                "[{\"field\":\"entries.account.number\",\"cp\":\"in\",\"value\":[\"6001\",\"6051\"]}]");
        rule = stored(rule);
        return new NewHzRuleSettingTask(map(), ORG, map(), errors(), rule, model(), rule.getDynamicObjectCollection("entryentity1"),
                "deduct-1", DraftConstant.YBHZ_DEDUCT_DETAIL, null, "1", "taxamount", Collections.singletonMap(String.valueOf(ORG), "1"));
    }

    /** Income rule at 13%: its special-invoice entries (suffix "12"), a VAT invoice and a vehicle invoice line. */
    public static NewRuleSettingTask incomeTask() {
        DynamicObject rule = rule("tcvat_rule_income", "Sales of goods", org);
        // Null conditions take every line. The invoice setting reads item amounts, the vehicle one
        // reads the whole row's invoiceamount, and the task gets the rate 13% separately.
        setting(rule, "invoiceentity", "12", invoices, "items", "amount", RuleSettingConstant.DATA_TYPE_ZJQS, null);
        setting(rule, "invoiceentity", "12", vehicles, "sim_vatinvoice_vehicles", "invoiceamount", RuleSettingConstant.DATA_TYPE_ZJQS, null);
        rule = stored(rule);
        return new NewRuleSettingTask(map(), map(), errors(), rule, model(), rule.getDynamicObjectCollection("invoiceentity"),
                "income-1", DraftConstant.YBNSR_INCOME_INVOICE_DETAIL, "13%", "12", RuleSettingConstant.GET_DATE_TYPE_ZYSR, "2024-04");
    }

    /**
     * The same income rule's other-invoice entries (suffix "1": 13% invoice lines with their tax)
     * and its unbilled-income entries (no suffix: income-account credits).
     */
    public static List<NewRuleSettingTask> otherIncomeTasks() {
        DynamicObject rule = rule("tcvat_rule_income", "Sales of goods", org);
        setting(rule, "entryentity1", "1", invoices, "items", "amount", RuleSettingConstant.DATA_TYPE_ZJQS, null);
        setting(rule, "entryentity", "", vouchers, "entries", "creditlocal", RuleSettingConstant.DATA_TYPE_JSBHS,
                "[{\"field\":\"entries.account.number\",\"cp\":\"=\",\"value\":\"6001\"}]");
        rule = stored(rule);
        Map<String, String> invoiceMap = map();
        Map<String, String> dataMap = map();
        Map<String, Map<String, Object>> errorMap = errors();
        // Both tasks share one invoice map, data map and error map, and the task name income-1.
        // The first reads entryentity1 with suffix 1, the second reads entryentity with no suffix,
        // each with its own date type.
        return Arrays.asList(
                new NewRuleSettingTask(invoiceMap, dataMap, errorMap, rule, model(), rule.getDynamicObjectCollection("entryentity1"),
                        "income-1", DraftConstant.XGMNSR_ACCOUNTING_DETAIL, "13%", "1", RuleSettingConstant.GET_DATE_TYPE_QTSR, "2024-04"),
                new NewRuleSettingTask(invoiceMap, dataMap, errorMap, rule, model(), rule.getDynamicObjectCollection("entryentity"),
                        "income-1", DraftConstant.XGMNSR_ACCOUNTING_DETAIL, "13%", "", RuleSettingConstant.GET_DATE_TYPE_WKPSR, "2024-04"));
    }

    /** Income rule's unbilled income from a voucher line in US dollars, converted at the period's rate (7.1). */
    public static NewRuleSettingTask foreignIncomeTask() {
        DynamicObject rule = rule("tcvat_rule_income", "Export sales", org);
        // The only 6002 line is the 1000 in creditori; exratejson names USD, the currency of the
        // seeded 7.1 rate.
        setting(rule, "entryentity", "", vouchers, "entries", "creditori", RuleSettingConstant.DATA_TYPE_ZJQS,
                "[{\"field\":\"entries.account.number\",\"cp\":\"=\",\"value\":\"6002\"}]").set("exratejson", "{\"cur\":\"USD\"}");
        rule = stored(rule);
        return new NewRuleSettingTask(map(), map(), errors(), rule, model(), rule.getDynamicObjectCollection("entryentity"),
                "income-2", DraftConstant.YBNSR_INCOME_DETAIL, "13%", "", RuleSettingConstant.GET_DATE_TYPE_WKPSR, "2024-04");
    }

    /**
     * An April voucher whose lines credit 100 (customer C01), 200 (C02) and 300 (no auxiliary
     * accounting), and a roll-out rule on the credits of customer C02's lines.
     */
    public static RuleSettingTask assgrpTask() {
        DynamicObject voucher = save("gl_voucher", "org", ORG, "bookeddate", date("2024-04-25"));
        DynamicObjectCollection lines = voucher.getDynamicObjectCollection("entries");
        for (String customer : new String[]{"C01", "C02", null}) {
            DynamicObject line = lines.addNew();
            // lines.size() is read after addNew, so the credits are 100, 200 and 300, and the
            // third line has no customer and gets no assgrp. The condition names customer C02,
            // whose line credits 200.
            line.set("creditlocal", BigDecimal.valueOf(100L * lines.size()));
            if (customer != null) {
                line.set("assgrp", new DynamicObject());
                line.getDynamicObject("assgrp").set("customer", customer);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{voucher});
        DynamicObject rule = rule("tcvat_rule_rollout", "Customer C02", org);
        setting(rule, "entryentity", "", vouchers, "entries", "creditlocal", RuleSettingConstant.DATA_TYPE_ZJQS,
                "[{\"field\":\"entries.assgrp\",\"cp\":\"=\",\"value\":{\"customer\":\"C02\"}}]");
        rule = stored(rule);
        return new RuleSettingTask(map(), errors(), rule, model(), rule.getDynamicObjectCollection("entryentity"), "rollout-2",
                "tcvat_accdetail_rollout", null, "2024-04");
    }

    /** Two income rules (special invoices) both take the vehicle invoice lines: the claims recorded, by line. */
    public static Map<String, Map<String, Object>> vehicleClaims() {
        Map<String, String> invoiceMap = map();
        Map<String, Map<String, Object>> errorMap = errors();
        for (String name : new String[]{"Vehicles A", "Vehicles B"}) {
            DynamicObject rule = rule("tcvat_rule_income", name, org);
            setting(rule, "invoiceentity", "12", vehicles, "sim_vatinvoice_vehicles", "invoiceamount", RuleSettingConstant.DATA_TYPE_ZJQS, null);
            rule = stored(rule);
            // run blocks until each task ends, so Vehicles A finishes before Vehicles B starts.
            // Both share invoiceMap and errorMap, and each gets a fresh data map.
            run(new NewRuleSettingTask(invoiceMap, map(), errorMap, rule, model(), rule.getDynamicObjectCollection("invoiceentity"),
                    name, DraftConstant.YBNSR_INCOME_INVOICE_DETAIL, "13%", "12", RuleSettingConstant.GET_DATE_TYPE_ZYSR, "2024-04"));
        }
        return errorMap;
    }

    /**
     * The output invoice rows InvoiceTaskUtils.queryInvoiceOutPutList gives a general taxpayer's
     * income setting whose table12 is the table: 13% rows of organisation 1 in April. jzjtTag "1"
     * keeps the immediate-refund invoices only, where the split applies (table12 id 1835580761286481920).
     */
    public static DynamicObjectCollection outputInvoices(DynamicObject table, String jzjtTag) {
        DynamicObject setting = rule("tcvat_rule_income", "Sales of goods", org).getDynamicObjectCollection("invoiceentity").addNew();
        setting.set("table12", table);
        // The setting is an unsaved entry on an unsaved rule, with only table12 set. The filters
        // keep org 1 and issue times from 2024-04-01 to the month's last date, and setRateFilter
        // adds the 0.13 rate on items.taxrate for the table's name.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("orgid", QCP.equals, ORG),
                new QFilter("issuetime", QCP.large_equals, date("2024-04-01")),
                new QFilter("issuetime", QCP.less_equals, DateUtils.getLastDateOfMonth(date("2024-04-01")))));
        InvoiceTaskUtils.setRateFilter(filters, "items.taxrate", new BigDecimal("0.13"), false, table.getString("name"));
        return InvoiceTaskUtils.queryInvoiceOutPutList(filters, "zzsybnsr", setting, jzjtTag);
    }

    /** The VAT invoice table under the data source id for which income rules split off immediate-refund invoices. */
    public static DynamicObject refundTable() {
        DynamicObject table = BusinessDataServiceHelper.newDynamicObject("tctb_custom_datasource");
        // The table is built in memory and not saved: only its id and the name sim_vatinvoice are
        // set.
        table.set("id", 1835580761286481920L);
        table.set("name", "sim_vatinvoice");
        return table;
    }

    /** An issuetype-1 invoice of April at 13% whose item has no goods code, signed as immediate refund. */
    public static void uncodedRefundInvoice() {
        DynamicObject uncoded = invoice(ORG, "2024-04-25", "0.13", "400", "52");
        // The invoice is changed to issuetype 1 with an empty goods code and saved again, and a
        // sign row marks it with jzjtsign 1 by its id.
        uncoded.set("issuetype", "1");
        uncoded.getDynamicObjectCollection("items").get(0).set("goodscode", "");
        SaveServiceHelper.save(new DynamicObject[]{uncoded});
        save("tcvat_output_invoice_sign", "maininvoiceid", uncoded.getPkValue(), "jzjtsign", "1");
    }

    static void ruleSetting() {
        seedSources();
        // Each builder saves a fresh rule per call, so the two rolloutTask runs differ only in
        // their invoice condition.
        print("RuleSettingTask (roll-out, 13% invoices)", run(rolloutTask(RATE_13)), DETAIL);
        print("RuleSettingTask (roll-out, invoice line without condition)", run(rolloutTask(null)), DETAIL);
        print("SmallScaleRuleSettingTask (reduction)", run(smallScaleTask()), DETAIL);
        print("HzRuleSettingTask (summary roll-out)", run(hzTask(RATE_6_9)), DETAIL);
        print("NewHzRuleSettingTask (summary deduction, tax)", run(newHzTask()), DETAIL);
        print("NewRuleSettingTask (income, special invoices)", run(incomeTask()), DETAIL);
        for (NewRuleSettingTask task : otherIncomeTasks()) {
            print("NewRuleSettingTask (income, other invoices / unbilled)", run(task), DETAIL);
        }
        print("NewRuleSettingTask (income, unbilled, voucher line in US dollars)", run(foreignIncomeTask()), DETAIL);
        print("RuleSettingTask (roll-out, voucher lines of customer C02)", run(assgrpTask()), DETAIL);
        readingParts();
    }

    /** Rate conditions joined with others, the vehicle invoice type, the month's last second, invoice queries. */
    static void readingParts() {
        // At this point every VAT invoice item has goods code 1010101, so the extra condition
        // keeps the same lines as RATE_13.
        print("RuleSettingTask (roll-out, 13% invoices of goods 1010101)", run(rolloutTask(RATE_13_GOODS)), DETAIL);
        vehicleClaims().values().forEach(claim -> System.out.println("vehicle invoice taken by " + claim.get("rulelist")
                + ": invoicetype=" + claim.get("invoicetype") + " goodsname='" + claim.get("goodsname") + "' amount=" + claim.get("amount")));
        lateInvoice();
        // This is the same task as the first print, now with the late invoice added inside April's
        // last second.
        print("RuleSettingTask (roll-out, 13% invoices, one at 2024-04-30 23:59:59.500)", run(rolloutTask(RATE_13)), DETAIL);
        uncodedRefundInvoice();
        // The four queries differ only in the table set as table12 and in the tag. The tag is null
        // for the three stored sources, and 1 for the refund table, whose id is the one set in
        // refundTable.
        print("queryInvoiceOutPutList (sim_vatinvoice)", outputInvoices(invoices, null), INVOICE);
        print("queryInvoiceOutPutList (sim_vatinvoice, immediate-refund invoices only)", outputInvoices(refundTable(), "1"), INVOICE);
        print("queryInvoiceOutPutList (sim_vatinvoice_vehicles)", outputInvoices(vehicles, null), INVOICE);
        print("queryInvoiceOutPutList (gl_voucher)", outputInvoices(vouchers, null), INVOICE);
    }
}
