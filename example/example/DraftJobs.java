/*
 * The host's part of the draft calculation: seeds an organisation, its rules and the
 * vouchers the rules' settings select, runs TcvatDraftEngineCalcTask for one quarter and prints
 * the summary rows that were saved.
 */
package example;

import static example.Example.dataSource;
import static example.Example.entryRow;
import static example.Example.save;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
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

    static long nextId = 9000L;

    /** The voucher data source, seeded by seed. */
    static DynamicObject vouchers;

    /** The fields of a draft summary row that show the draft's result. */
    static final String[] SUMMARY = {"taxperiod", "suborg", "description", "project", "bizname", "taxrate", "otherinvoiceamount",
            "accountingamount", "totalinvoiceamount", "totaltaxamount", "currentamount", "amount", "taxamount"};

    static void ybnsr() {
        seed("zzsybnsr");
        print(run("ybnsr"), "tcvat_income_summary", "tcvat_roll_out_summary", "tcvat_taxreduce_summary", "tcvat_diff_summary",
                "tcvat_perpre_summary", "tcvat_deduction_summary", "tcvat_wait_deduct_summary");
    }

    static void xgmnsr() {
        seed("zzsxgmnsr");
        print(run("xgmnsr"), "tcvat_xgm_income_summary", "tcvat_xgm_taxreduce_summary", "tcvat_xgm_diff_summary");
    }

    static void hz() {
        seed("zzsybnsr_ybhz");
        deductTax();
        print(run("ybhz"), "tcvat_hz_roll_out_sum", "tcvat_hz_taxreduce_sum", "tcvat_hz_diff_sum", "tcvat_hz_perpre_sum",
                "tcvat_hz_deduction_sum", "tcvat_hz_wait_deduct_sum");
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
     * for the taxpayer type (one of them, "Abnormal loss", on an account no voucher uses) and the
     * policy confirmation that lists the income rules.
     */
    public static void seed(String taxpayertype) {
        DataStore.clear();
        save("bos_org", "id", ORG, "name", "Head office");
        save("bos_org", "id", BRANCH, "name", "Branch");
        // A summary declaration reads the general taxpayer's rules of each organisation of its plan.
        boolean summary = taxpayertype.endsWith("ybhz");
        String type = summary ? "ybnsr" : taxpayertype.replace("zzs", "");
        vouchers = dataSource(501L, "gl_voucher", "org", "bookeddate");
        Object[][] rows = {
                {ORG, "2024-04-10", "6001", "1000"}, {ORG, "2024-05-12", "6001", "2000"}, {ORG, "2024-06-08", "6051", "500"},
                {ORG, "2024-05-20", "2221", "300"}, {ORG, "2024-06-15", "6301", "80"}, {ORG, "2024-04-25", "6401", "400"},
                {ORG, "2024-04-18", "2224", "260"}, {BRANCH, "2024-05-05", "6001", "700"},
                {BRANCH, "2024-06-05", "2221", "120"}, {ORG, "2024-07-02", "6001", "9999"}};
        for (Object[] v : rows) {
            save("gl_voucher", "org", v[0], "bookeddate", DateUtils.stringToDate((String) v[1]), "account", v[2], "amount", new BigDecimal((String) v[3]));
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
        JSONObject tag = new JSONObject();
        tag.put("INCOME", incomes);
        tag.put("DEDUCT", deducts);
        DynamicObject confirm = save("tcvat_policy_confirm", "orgid", ORG, "reportperiod", DateUtils.stringToDate("2024-06-30"),
                "taxplayeraptitude", taxpayertype, "draftpurpose", "nssb", "ruledata_tag", tag.toJSONString());
        if (summary) {
            // The branch is in the head office's summary plan and shares its rules.
            entryRow(confirm, "hzentryentity", "assignorg", BusinessDataServiceHelper.loadSingle(BRANCH, "bos_org"), "levelname", "2");
            SaveServiceHelper.save(new DynamicObject[]{confirm});
            DynamicObject sharing = BusinessDataServiceHelper.newDynamicObject("tcvat_sharing_plan");
            DynamicObject plan = sharing.getDynamicObjectCollection("planentity").addNew();
            entryRow(plan, "orgentity", "orgid", BRANCH);
            for (RuleTypeEnum ruleType : RuleTypeEnum.values()) {
                for (DynamicObject rule : BusinessDataServiceHelper.load(ruleType.getEntry(), "id", null)) {
                    entryRow(plan, "ruleentity", "ruleid", rule.getLong("id"), "type", ruleType.getName());
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{sharing});
        }
    }

    /** A deduction rule of the deduction type (a bizdef row) whose amount setting takes the vouchers of the account. */
    static JSONObject deduct(String type, String name, String deductType, String account) {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("tpo_tcvat_bizdef_group");
        group.set("number", deductType.substring(0, deductType.lastIndexOf('_')));
        DynamicObject bizdef = save("tpo_tcvat_bizdef", "number", deductType, "name", name, "group", group);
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
     * A saved rule of the organisation and taxpayer type with a typed reference (e.g. rollouttype)
     * numbered so, and one setting in its "entryentity" that sums the amount of the vouchers of
     * the account.
     */
    static DynamicObject rule(String entity, String type, String name, String refField, String refNumber, String account) {
        DynamicObject rule = Example.rule(entity, name, BusinessDataServiceHelper.loadSingle(ORG, "bos_org"));
        rule.set("taxpayertype", type);
        rule.set("rulepurpose", "nssb");
        rule.set("jzjt", "0");
        if (refNumber != null) {
            DynamicObject ref = BusinessDataServiceHelper.newDynamicObject("tcvat_" + refField);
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
        DynamicObject setting = Example.setting(rule, entry, suffix, vouchers, "gl_voucher", "amount", "zjqs",
                "[{\"field\":\"account\",\"cp\":\"=\",\"value\":\"" + account + "\"}]");
        setting.set("bizname" + suffix, "Account " + account);
        setting.set("filtercondition" + suffix, "account = " + account);
        return setting;
    }

    /** The task's result and progress, and the summary rows of each entity. */
    static void print(TcvatDraftEngineCalcTask task, String... entities) {
        Map<String, Object> params = task.getCustomData();
        System.out.println("success=" + params.get("success") + ", " + params.get("message"));
        System.out.println("progress: " + task.getProgress().stream().map(p -> p.substring(0, p.indexOf(' '))).collect(Collectors.joining(" ")));
        for (String entity : entities) {
            Example.print(entity, Arrays.asList(BusinessDataServiceHelper.load(entity, "id", null)), SUMMARY);
        }
    }
}
