/*
 * Tests the sharing plan assign operation run through an OperationRunner. Each test clears the
 * store, seeds orgs, and saves three head office rules: two income rules with identical rows, and
 * a roll-out rule whose two rows are identical. A plan is built from rows of name, orgs and rules,
 * saved through the runner, and its errors are read as strings. Warnings still let the plan save,
 * while a fatal error refuses it and leaves the store unchanged.
 */
package kd.taxc.tcvat.opplugin.rule;

import static example.OperationJobs.ORG_A;
import static example.OperationJobs.ORG_B;
import static example.OperationJobs.ORG_H;
import static example.OperationJobs.plan;
import static example.OperationJobs.row;
import static example.OperationJobs.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.OperationJobs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SharingPlanAssignOpTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets its own runner and errors
     * do not carry over.
     */
    private final OperationRunner runner = new OperationRunner(new SharingPlanAssignOp());

    private DynamicObject income;
    private DynamicObject sameRows;
    private DynamicObject twice;

    @BeforeEach
    void seed() {
        DataStore.clear();
        OperationJobs.seedOrgs();
        // income and sameRows carry the same row values so a plan can pair them, while twice
        // repeats its own row.
        income = rule("tcvat_rule_income", "INCOME-001", ORG_H, row("Goods", "t", "credit", "kmye", "0.13"));
        sameRows = rule("tcvat_rule_income", "INCOME-002", ORG_H, row("Goods", "t", "credit", "kmye", "0.13"));
        twice = rule("tcvat_rule_rollout", "TOIT-001", ORG_H, row("Loss", "t", "debit", "kmye", "0.13"),
                row("Loss", "t", "debit", "kmye", "0.13"));
        SaveServiceHelper.save(new DynamicObject[]{income, sameRows, twice});
    }

    private List<String> messages() {
        return runner.getErrors().stream().map(Object::toString).collect(Collectors.toList());
    }

    /**
     * Packs one plan row as name, orgs and rules, in that order.
     */
    private static Object[] planRow(String name, DynamicObject[] orgs, DynamicObject... rules) {
        return new Object[]{name, orgs, rules};
    }

    @Test
    void assignsRulesToDistinctOrganisations() {
        DynamicObject plan = plan("PLAN-001", planRow("North", new DynamicObject[]{ORG_A}, income),
                planRow("South", new DynamicObject[]{ORG_B}, income));
        assertEquals(1, runner.save(plan).length);
        assertEquals(List.of(), messages());
        assertEquals(1, DataStore.find("tcvat_sharing_plan", null).size());
    }

    @Test
    void warnsOfEachLaterPlanClaimingAnOrganisationAndRule() {
        // North, All and Again all claim ORG_A with INCOME-001, so each later row gets one warning
        // naming itself and North; ORG_B in All is claimed only once and gives no warning.
        DynamicObject plan = plan("PLAN-001", planRow("North", new DynamicObject[]{ORG_A}, income),
                planRow("All", new DynamicObject[]{ORG_A, ORG_B}, income), planRow("Again", new DynamicObject[]{ORG_A}, income));
        assertEquals(1, runner.save(plan).length);
        assertEquals(List.of("Warning: 组织“North branch”和规则“INCOME-001”在“All”方案和“North”方案中都存在配置",
                "Warning: 组织“North branch”和规则“INCOME-001”在“Again”方案和“North”方案中都存在配置"), messages());
    }

    @Test
    void reportsValidationWarningsUnlessAnErrorIsFound() {
        DynamicObject warned = plan("PLAN-001", planRow("North", new DynamicObject[]{ORG_A}, income),
                planRow("South", new DynamicObject[]{ORG_B}, sameRows));
        // sameRows repeats INCOME-001's row under another org, which only warns, so the plan is
        // saved.
        assertEquals(1, runner.save(warned).length);
        assertEquals(List.of("Warning: 规则“INCOME-002”entryentity第1行与规则“INCOME-001”的取数配置相同。"), messages());

        DynamicObject refused = plan("PLAN-002", planRow("North", new DynamicObject[]{ORG_A}, income, twice),
                planRow("South", new DynamicObject[]{ORG_B}, sameRows));
        // Adding twice, whose own two rows match, is fatal: no plan is returned, only the fatal
        // error is reported with the earlier warning dropped, and the store still holds just the
        // first plan.
        assertEquals(0, runner.save(refused).length);
        assertEquals(List.of("FatalError: 规则“TOIT-001”：entryentity第1行与第2行的取数配置相同，请勿重复配置。"), messages());
        assertEquals(1, DataStore.find("tcvat_sharing_plan", null).size());
    }
}
