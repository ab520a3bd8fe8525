/*
 * The host's part of the draft calculation (issue 5): seeds an organisation, its rules and the
 * vouchers the rules' settings select, runs TcvatDraftEngineCalcTask for one quarter and prints
 * the summary and detail rows that were saved.
 */
package example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.task.TcvatDraftEngineCalcTask;

public class DraftJobs {

    public static final long ORG = 1001L;

    static final long BRANCH = 1002L;

    static final long VOUCHER_SOURCE = 501L;

    static long nextId = 9000L;

    static void ybnsr() {
        seed("zzsybnsr");
        print(run("ybnsr"), "tcvat_income_summary", "tcvat_accdetail_income", "tcvat_roll_out_summary", "tcvat_accdetail_rollout",
                "tcvat_taxreduce_summary", "tcvat_taxreduce_detail", "tcvat_diff_summary", "tcvat_accdetail_diff",
                "tcvat_perpre_summary", "tcvat_accdetail_perpre", "tcvat_deduction_summary", "tcvat_deduction_detail_bill",
                "tcvat_wait_deduct_summary", "tcvat_wait_deduction_det");
        System.out.println("\"Abnormal loss\" selects no voucher, its roll-out amounts: " + Arrays.stream(BusinessDataServiceHelper.load(
                "tcvat_roll_out_summary", "id", new QFilter[]{new QFilter("description", "=", "Abnormal loss")}))
                .map(row -> row.getBigDecimal("accountingamount").toPlainString()).collect(Collectors.joining(" ")));
        // A roll-out rule without its type makes the roll-out engine throw: the run's writes are undone.
        List<Object> before = serialnos("tcvat_income_summary");
        DynamicObject rollout = BusinessDataServiceHelper.load("tcvat_rule_rollout", "id", null)[0];
        rollout.set("rollouttype", null);
        SaveServiceHelper.save(new DynamicObject[]{rollout});
        try {
            run("ybnsr");
        } catch (RuntimeException e) {
            System.out.println("rule without roll-out type: " + e.getMessage() + "; income rows as before: "
                    + before.equals(serialnos("tcvat_income_summary")));
        }
    }

    static List<Object> serialnos(String entity) {
        return Arrays.stream(BusinessDataServiceHelper.load(entity, "id", null)).map(row -> row.get("serialno")).collect(Collectors.toList());
    }

    static void xgmnsr() {
        seed("zzsxgmnsr");
        print(run("xgmnsr"), "tcvat_xgm_income_summary", "tcvat_accdetail_income", "tcvat_xgm_taxreduce_summary",
                "tcvat_taxreduce_detail", "tcvat_xgm_diff_summary", "tcvat_accdetail_diff");
    }

    static void hz() {
        seed("zzsybnsr_ybhz");
        deductTax();
        print(run("ybhz"), "tcvat_hz_roll_out_sum", "tcvat_hz_accdetail_rout", "tcvat_hz_taxreduce_sum", "tcvat_hz_taxreduce_det",
                "tcvat_hz_diff_sum", "tcvat_hz_accdetail_diff", "tcvat_hz_perpre_sum", "tcvat_hz_perpre_det", "tcvat_hz_deduction_sum", "tcvat_hz_deduct_detail",
                "tcvat_hz_wait_deduct_sum", "tcvat_hz_wait_deduct_det");
    }

    /** Gives the deduction rule "Special invoices" a tax setting (entryentity1): 13% of its vouchers (account 2221). */
    public static void deductTax() {
        QFilter specialInvoices = new QFilter("name", "=", "Special invoices");
        DynamicObject rule = BusinessDataServiceHelper.load("tcvat_rule_deduct", "id", new QFilter[]{specialInvoices})[0];
        DynamicObject tax = setting(rule, "entryentity1", "1", "2221");
        tax.set("datatype1", "bhsjsse");
        tax.set("vatrate1", new BigDecimal("13"));
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }

    /** Runs the task for the second quarter of 2024; the task holds its progress and the parameters it sent back. */
    public static TcvatDraftEngineCalcTask run(String taxpayertype) {
        Logger.getLogger("").setLevel(Level.WARNING);
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", String.valueOf(ORG));
        params.put("orgname", "Head office");
        params.put("startdate", "2024-04-01");
        params.put("enddate", "2024-06-30");
        params.put("taxpayertype", taxpayertype);
        params.put("prelevyrate", null);
        params.put("planid", "1");
        params.put("draftpurpose", "nssb");
        TcvatDraftEngineCalcTask task = new TcvatDraftEngineCalcTask();
        task.execute(RequestContext.get(), params);
        return task;
    }

    /**
     * The organisation's vouchers of the quarter (plus one of another organisation and one of
     * another quarter, which no rule may take), the voucher data source, two rules of each type
     * for the taxpayer type and the policy confirmation that lists the income rules.
     */
    public static void seed(String taxpayertype) {
        DataStore.clear();
        for (long org : new long[]{ORG, BRANCH}) {
            DynamicObject unit = BusinessDataServiceHelper.newDynamicObject("bos_org");
            unit.set("id", org);
            unit.set("name", org == ORG ? "Head office" : "Branch");
            SaveServiceHelper.save(new DynamicObject[]{unit});
        }
        // A summary declaration reads the general taxpayer's rules of each organisation of its plan.
        boolean summary = taxpayertype.endsWith("ybhz");
        String type = summary ? "ybnsr" : taxpayertype.replace("zzs", "");
        DynamicObject source = BusinessDataServiceHelper.newDynamicObject("tctb_custom_datasource");
        source.set("id", VOUCHER_SOURCE);
        source.set("name", "gl_voucher");
        DynamicObject orgField = source.getDynamicObjectCollection("entryentity").addNew();
        orgField.set("fieldname", "org");
        orgField.set("orgstate", "true");
        DynamicObject dateField = source.getDynamicObjectCollection("entryentity").addNew();
        dateField.set("fieldname", "bookeddate");
        dateField.set("datastate", "true");
        SaveServiceHelper.save(new DynamicObject[]{source});
        Object[][] vouchers = {
                {ORG, "2024-04-10", "6001", "1000"}, {ORG, "2024-05-12", "6001", "2000"}, {ORG, "2024-06-08", "6051", "500"},
                {ORG, "2024-05-20", "2221", "300"}, {ORG, "2024-06-15", "6301", "80"}, {ORG, "2024-04-25", "6401", "400"},
                {ORG, "2024-04-18", "2224", "260"}, {BRANCH, "2024-05-05", "6001", "700"},
                {BRANCH, "2024-06-05", "2221", "120"}, {ORG, "2024-07-02", "6001", "9999"}};
        for (Object[] v : vouchers) {
            DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
            voucher.set("org", v[0]);
            voucher.set("bookeddate", DateUtils.stringToDate((String) v[1]));
            voucher.set("account", v[2]);
            voucher.set("amount", new BigDecimal((String) v[3]));
            SaveServiceHelper.save(new DynamicObject[]{voucher});
        }
        JSONArray incomes = new JSONArray();
        incomes.add(income(type, "Sales of goods", "13%", "entryentity1", "6001"));
        incomes.add(income(type, "Rental", "9%", "entryentity", "6051"));
        rule("tcvat_rule_rollout", type, "Non-taxable use", "rollouttype", "01", "2221");
        rule("tcvat_rule_rollout", type, "Abnormal loss", "rollouttype", "02", "2222");
        DynamicObject reduce = rule("tcvat_rule_deduction", type, "Agricultural products", "deductiontype", "0001011608", "6301");
        reduce.set("reductiontype", "jzxm");
        SaveServiceHelper.save(new DynamicObject[]{reduce});
        rule("tcvat_rule_deduction", type, "Disabled staff", "deductiontype", "0001013610", "6302");
        rule("tcvat_rule_diff", type, "Transport costs", "difftype", "3", "6401");
        rule("tcvat_rule_diff", type, "Agency fees", "difftype", "4", "6402");
        rule("tcvat_rule_perpre", type, "Project A", "perpreproduct", "PA", "2221");
        rule("tcvat_rule_perpre", type, "Project B", "perpreproduct", "PB", "2223");
        JSONArray deducts = new JSONArray();
        deducts.add(deduct(type, "Special invoices", "VAT_JXDK_BQDK_1", "2221"));
        deducts.add(deduct(type, "Customs certificates", "VAT_JXDK_DDK_1", "2224"));
        DynamicObject confirm = BusinessDataServiceHelper.newDynamicObject("tcvat_policy_confirm");
        confirm.set("orgid", ORG);
        confirm.set("reportperiod", DateUtils.stringToDate("2024-06-30"));
        confirm.set("taxplayeraptitude", taxpayertype);
        confirm.set("draftpurpose", "nssb");
        JSONObject tag = new JSONObject();
        tag.put("INCOME", incomes);
        tag.put("DEDUCT", deducts);
        confirm.set("ruledata_tag", tag.toJSONString());
        if (summary) {
            // The branch is in the head office's summary plan and shares its rules.
            DynamicObject member = confirm.getDynamicObjectCollection("hzentryentity").addNew();
            member.set("assignorg", BusinessDataServiceHelper.loadSingle(BRANCH, "bos_org"));
            member.set("levelname", "2");
            DynamicObject sharing = BusinessDataServiceHelper.newDynamicObject("tcvat_sharing_plan");
            DynamicObject plan = sharing.getDynamicObjectCollection("planentity").addNew();
            plan.getDynamicObjectCollection("orgentity").addNew().set("orgid", BRANCH);
            for (RuleTypeEnum ruleType : RuleTypeEnum.values()) {
                for (DynamicObject rule : BusinessDataServiceHelper.load(ruleType.getEntry(), "id", null)) {
                    DynamicObject shared = plan.getDynamicObjectCollection("ruleentity").addNew();
                    shared.set("ruleid", rule.getLong("id"));
                    shared.set("type", ruleType.getName());
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{sharing});
        }
        SaveServiceHelper.save(new DynamicObject[]{confirm});
    }

    /** A deduction rule of the deduction type (a bizdef row) whose amount setting takes the vouchers of the account. */
    static JSONObject deduct(String type, String name, String deductType, String account) {
        DynamicObject bizdef = BusinessDataServiceHelper.newDynamicObject("tpo_tcvat_bizdef");
        bizdef.set("number", deductType);
        bizdef.set("name", name);
        DynamicObject group = new DynamicObject(EntityMetadataCache.getDataEntityType("tpo_tcvat_bizdef_group"));
        group.set("number", deductType.substring(0, deductType.lastIndexOf('_')));
        bizdef.set("group", group);
        SaveServiceHelper.save(new DynamicObject[]{bizdef});
        DynamicObject rule = rule("tcvat_rule_deduct", type, name, "deducttype", null, account);
        rule.set("deducttype", bizdef);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        JSONObject line = new JSONObject();
        line.put("id", rule.getLong("id"));
        return line;
    }

    /** An income rule whose settings in the entry take the vouchers of the account, and its policy line. */
    static JSONObject income(String type, String name, String rate, String entry, String account) {
        DynamicObject rule = rule("tcvat_rule_income", type, name, "deductiontype", null, null);
        rule.set("jzjt", "0");
        setting(rule, entry, "entryentity1".equals(entry) ? "1" : "", account);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        JSONObject line = new JSONObject();
        line.put("id", rule.getLong("id"));
        line.put("name", text(name));
        JSONObject taxation = new JSONObject();
        taxation.put("id", 1L);
        taxation.put("number", "1");
        taxation.put("name", text("一般计税方法"));
        line.put("taxation", taxation);
        JSONObject taxrate = new JSONObject();
        taxrate.put("name", text(rate));
        line.put("taxrate", taxrate);
        line.put("iswkpwscl", false);
        return line;
    }

    static JSONObject text(String name) {
        JSONObject text = new JSONObject();
        text.put("zh_CN", name);
        return text;
    }

    /**
     * An enabled rule of the organisation with a typed reference (e.g. rollouttype) numbered so, and
     * one setting in its "entryentity" that sums the amount of the vouchers of the account.
     */
    static DynamicObject rule(String entity, String type, String name, String refField, String refNumber, String account) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject(entity);
        rule.set("id", ++nextId);
        rule.set("org", BusinessDataServiceHelper.loadSingle(ORG, "bos_org"));
        rule.set("name", name);
        rule.set("number", entity.substring(11).toUpperCase() + "-" + nextId);
        rule.set("taxpayertype", type);
        rule.set("rulepurpose", "nssb");
        rule.set("jzjt", "0");
        rule.set("enable", true);
        if (refNumber != null) {
            DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType("tcvat_" + refField));
            ref.set("id", ++nextId);
            ref.set("number", refNumber);
            ref.set("name", name);
            rule.set(refField, ref);
        }
        if (account != null) {
            setting(rule, "entryentity", "", account);
        }
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return rule;
    }

    /** A setting in the rule's entry (its fields carry the suffix) that sums the vouchers of the account. */
    static DynamicObject setting(DynamicObject rule, String entry, String suffix, String account) {
        DynamicObject setting = rule.getDynamicObjectCollection(entry).addNew();
        DynamicObject table = new DynamicObject(EntityMetadataCache.getDataEntityType("tctb_custom_datasource"));
        table.set("id", VOUCHER_SOURCE);
        table.set("name", "gl_voucher");
        DynamicObject field = new DynamicObject(EntityMetadataCache.getDataEntityType("tctb_datasource_field"));
        field.set("id", 502L);
        field.set("fieldname", "amount");
        field.set("fieldsubname", "gl_voucher");
        setting.set("table" + suffix, table);
        setting.set("amountfield" + suffix, field);
        setting.set("bizname" + suffix, "Account " + account);
        setting.set("datatype" + suffix, "zjqs");
        setting.set("datadirection" + suffix, "positive");
        setting.set("conditionjson" + suffix, "[{\"field\":\"account\",\"cp\":\"=\",\"value\":\"" + account + "\"}]");
        setting.set("filtercondition" + suffix, "account = " + account);
        setting.set("absolute" + suffix, false);
        return setting;
    }

    /** The rows of each entity, with the amounts they carry. */
    static void print(TcvatDraftEngineCalcTask task, String... entities) {
        Map<String, Object> params = task.getCustomData();
        System.out.println("success=" + params.get("success") + ", " + params.get("message"));
        System.out.println("progress: " + task.getProgress().stream().map(p -> p.substring(0, p.indexOf(' '))).collect(Collectors.joining(" ")));
        List<String> shown = Arrays.asList("org", "suborg", "taxperiod", "skssqq", "description", "bizname", "project", "taxrate", "amount",
                "fetchamount", "invoiceamount", "otherinvoiceamount", "accountingamount", "taxamount", "totaltaxamount",
                "currentamount", "totalinvoiceamount", "noneinvoiceamount", "jzjtrolloutamount", "serialno", "taxaccountserialno");
        for (String entity : entities) {
            System.out.println(entity + ":");
            for (DynamicObject row : BusinessDataServiceHelper.load(entity, "id", null)) {
                StringBuilder line = new StringBuilder(" ");
                for (String field : shown) {
                    Object value = row.get(field);
                    if (value != null && !"".equals(value)) {
                        line.append(' ').append(field).append('=').append(value instanceof java.util.Date
                                ? DateUtils.format((java.util.Date) value) : value);
                    }
                }
                System.out.println(line);
            }
        }
    }
}
