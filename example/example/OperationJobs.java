/*
 * The host's part for the rule operations: seeds organisations, rules and sharing plans, runs the
 * module's save and sharing-plan assignment operations as the host would and prints the messages
 * and what was stored.
 */
package example;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.tcvat.opplugin.rule.SharingPlanAssignOp;
import kd.taxc.tcvat.opplugin.rule.TaxRuleSaveOp;

/**
 * Runs the rule operations the way the host would. seedOrgs fills the static org fields, and rule
 * and plan build unsaved rules and sharing plans from those orgs. run passes a batch to an
 * OperationRunner wrapping TaxRuleSaveOp or SharingPlanAssignOp, then prints each validation error
 * and each saved object. Each job clears DataStore and then calls seedOrgs first, since rule and
 * plan read the org fields and those stay null until it runs.
 */
public class OperationJobs {

    /** Organisations 1, 2 and 4 are audited tax organisations, 3 is disabled; seedOrgs saves them. */
    public static DynamicObject ORG_A;
    public static DynamicObject ORG_B;
    public static DynamicObject ORG_C;
    public static DynamicObject ORG_H;

    /** Each organisation with its tax main data. */
    public static void seedOrgs() {
        // The third argument is false only for org 3; the taxpayer code is ybnsr for all four, and
        // the last argument is null.
        ORG_A = Example.taxMain(1L, "North branch", true, "ybnsr", null);
        ORG_B = Example.taxMain(2L, "South branch", true, "ybnsr", null);
        ORG_C = Example.taxMain(3L, "Closed branch", false, "ybnsr", null);
        ORG_H = Example.taxMain(4L, "Head office", true, "ybnsr", null);
    }

    /** An enabled rule; each row is {bizname, table, amountfield, datatype, vatrate}. */
    public static DynamicObject rule(String entity, String number, DynamicObject org, Object[]... rows) {
        DynamicObject rule = Example.rule(entity, number, org);
        for (Object[] r : rows) {
            // seq is the entry count plus one, read before the row is added, so rows get 1, 2 and
            // so on. vatrate goes through toString, so a null rate throws NullPointerException.
            Example.entryRow(rule, "entryentity", "seq", rule.getDynamicObjectCollection("entryentity").size() + 1, "bizname", r[0],
                    "table", r[1], "amountfield", r[2], "datatype", r[3], "vatrate", new BigDecimal(r[4].toString()));
        }
        return rule;
    }

    /** A sharing plan; each plan row is {name, orgs[], rules[]}, a rule given as its type name and id. */
    public static DynamicObject plan(String number, Object[]... planRows) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("tcvat_sharing_plan");
        plan.set("number", number);
        for (Object[] p : planRows) {
            DynamicObject row = Example.entryRow(plan, "planentity", "name", p[0]);
            // The casts need p[1] and p[2] built as DynamicObject[]; an Object[] there throws
            // ClassCastException.
            for (DynamicObject org : (DynamicObject[]) p[1]) {
                Example.entryRow(row, "orgentity", "orgid", org);
            }
            for (DynamicObject rule : (DynamicObject[]) p[2]) {
                // Each rule row stores the rule's pk and a type name looked up from its entity
                // name, which is why sharingPlan saves the rules before building plans.
                Example.entryRow(row, "ruleentity", "ruleid", rule.getPkValue(),
                        "type", RuleTypeEnum.valueOfEntry(rule.getDataEntityType().getName()).getName());
            }
        }
        return plan;
    }

    public static Object[] row(String bizname, String table, String amountfield, String datatype, String vatrate) {
        return new Object[]{bizname, table, amountfield, datatype, vatrate};
    }

    static void ruleSave() {
        DataStore.clear();
        seedOrgs();
        // PERPRE-000 and PERPRE-001 go straight to the store through SaveServiceHelper, bypassing
        // the operation, so they are already stored rows when the batches below are checked.
        DynamicObject disabled = rule("tcvat_rule_perpre", "PERPRE-000", ORG_B, row("Building", "gl_balance", "debit", "kmye", "0.09"));
        disabled.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[]{rule("tcvat_rule_perpre", "PERPRE-001", ORG_A, row("Building", "gl_balance", "debit", "kmye", "0.09")), disabled});
        OperationRunner save = new OperationRunner(new TaxRuleSaveOp());
        run("two valid rules (PERPRE-002 repeats the row of the disabled PERPRE-000)", save, rule("tcvat_rule_income", "INCOME-001", ORG_A,
                        row("Goods", "gl_balance", "credit", "kmye", "0.13"), row("Services", "gl_balance", "credit", "kmye", "0.06")),
                rule("tcvat_rule_perpre", "PERPRE-002", ORG_B, row("Building", "gl_balance", "debit", "kmye", "0.09")));
        // Each rule differs from a plain one in one point. PERPRE-003 has rate 0, INCOME-002
        // repeats a row, and PERPRE-004 repeats the row of stored PERPRE-001 on org 1. INCOME-003
        // belongs to disabled org 3, and TOIT-001 repeats a row.
        run("rules each check refuses", save,
                rule("tcvat_rule_perpre", "PERPRE-003", ORG_B, row("Leasing", "gl_balance", "debit", "kmye", "0")),
                rule("tcvat_rule_income", "INCOME-002", ORG_B, row("Goods", "gl_balance", "credit", "kmye", "0.13"),
                        row("Goods", "gl_balance", "credit", "kmye", "0.13")),
                rule("tcvat_rule_perpre", "PERPRE-004", ORG_A, row("Building", "gl_balance", "debit", "kmye", "0.09")),
                rule("tcvat_rule_income", "INCOME-003", ORG_C, row("Goods", "gl_balance", "credit", "kmye", "0.13")),
                rule("tcvat_rule_rollout", "TOIT-001", ORG_A, row("Loss", "gl_balance", "debit", "kmye", "0.13"),
                        row("Loss", "gl_balance", "debit", "kmye", "0.13")));
        // The stored numbers and ids show which rules of both batches reached the store.
        for (String entity : new String[]{"tcvat_rule_income", "tcvat_rule_perpre", "tcvat_rule_rollout"}) {
            Example.printStored(entity, "number,id");
        }
    }

    static void sharingPlan() {
        DataStore.clear();
        seedOrgs();
        DynamicObject income = rule("tcvat_rule_income", "INCOME-001", ORG_H, row("Goods", "gl_balance", "credit", "kmye", "0.13"));
        DynamicObject rollout = rule("tcvat_rule_rollout", "TOIT-001", ORG_H, row("Loss", "gl_balance", "debit", "kmye", "0.13"));
        DynamicObject twice = rule("tcvat_rule_income", "INCOME-002", ORG_H, row("Goods", "gl_balance", "credit", "kmye", "0.13"),
                row("Goods", "gl_balance", "credit", "kmye", "0.13"));
        SaveServiceHelper.save(new DynamicObject[]{income, rollout, twice});
        DynamicObject[] orgA = {ORG_A};
        OperationRunner assign = new OperationRunner(new SharingPlanAssignOp());
        // PLAN-001 gives each plan row its own org; PLAN-002 puts org 1 in both rows with the same
        // rule; PLAN-003 uses INCOME-002, whose two rows repeat.
        run("distinct organisations", assign, plan("PLAN-001", new Object[]{"Plan north", orgA, new DynamicObject[]{income}},
                new Object[]{"Plan south", new DynamicObject[]{ORG_B}, new DynamicObject[]{income, rollout}}));
        run("one organisation and rule twice", assign, plan("PLAN-002", new Object[]{"Plan north", orgA, new DynamicObject[]{income}},
                new Object[]{"Plan all", new DynamicObject[]{ORG_A, ORG_B}, new DynamicObject[]{income}}));
        run("a rule the validation refuses", assign, plan("PLAN-003", new Object[]{"Plan north", orgA, new DynamicObject[]{twice}}));
        Example.printStored("tcvat_sharing_plan", "number,id");
    }

    private static void run(String title, OperationRunner runner, DynamicObject... entities) {
        System.out.println("== " + title);
        DynamicObject[] saved = runner.save(entities);
        for (ValidationErrorInfo error : runner.getErrors()) {
            // Each error is tagged with the number of the rule or plan it concerns, read through
            // the error's data entity wrapper.
            System.out.println("  " + error.getDataEntity().getDataEntity().getString("number") + " " + error);
        }
        for (DynamicObject object : saved) {
            System.out.println("  saved " + object.getString("number") + " id=" + object.getPkValue());
        }
    }
}
