/*
 * Tests the tax rule save operation, run through an OperationRunner over rules built with
 * OperationJobs helpers. Each test clears the store and seeds orgs. The runner saves a batch and
 * returns the rules that passed, and each refused rule contributes fatal errors, read together
 * with its number. The cases cover valid rules of several types; rate, duplicate row and org
 * checks; and rows already configured in another rule of the same org, whether owned or shared
 * through a sharing plan.
 */
package kd.taxc.tcvat.opplugin.rule;

import static example.OperationJobs.ORG_A;
import static example.OperationJobs.ORG_B;
import static example.OperationJobs.ORG_C;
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

class TaxRuleSaveOpTest {

    private final OperationRunner runner = new OperationRunner(new TaxRuleSaveOp());

    @BeforeEach
    void seed() {
        DataStore.clear();
        OperationJobs.seedOrgs();
    }

    private List<String> messages() {
        // Prefixes each error with the number of its rule, so errors from one batch can be told
        // apart.
        return runner.getErrors().stream().map(e -> e.getDataEntity().getDataEntity().getString("number") + " " + e)
                .collect(Collectors.toList());
    }

    /**
     * Saves straight through SaveServiceHelper, not the operation under test, to set up existing
     * rules and plans.
     */
    private static void store(DynamicObject... rules) {
        SaveServiceHelper.save(rules);
    }

    @Test
    void savesValidRules() {
        DynamicObject income = rule("tcvat_rule_income", "INCOME-001", ORG_A, row("Goods", "t", "credit", "kmye", "0.13"),
                row("Services", "t", "credit", "kmye", "0.06"));
        DynamicObject perpre = rule("tcvat_rule_perpre", "PERPRE-001", ORG_B, row("Building", "t", "debit", "kmye", "0.09"));
        // A roll-out row with a null name is accepted.
        DynamicObject named = rule("tcvat_rule_rollout", "TOIT-001", ORG_A, row(null, "t", "debit", "kmye", "0.13"),
                row("Loss", "t", "debit", "kmye", "0.13"));
        // All three rules pass, and the store then holds one income rule and one perpre rule.
        assertEquals(3, runner.save(income, perpre, named).length);
        assertEquals(List.of(), messages());
        assertEquals(1, DataStore.find("tcvat_rule_income", null).size());
        assertEquals(1, DataStore.find("tcvat_rule_perpre", null).size());
    }

    @Test
    void refusesZeroRatesDuplicateRowsAndDisabledOrganisations() {
        // Both rates are 0, yet only row 2 is reported, so row 1, which uses zjqs, is not caught
        // by the rate check.
        DynamicObject zero = rule("tcvat_rule_perpre", "PERPRE-001", ORG_A, row("Building", "t", "debit", "zjqs", "0"),
                row("Leasing", "t", "debit", "kmye", "0"));
        DynamicObject twice = rule("tcvat_rule_income", "INCOME-001", ORG_A, row("Goods", "t", "credit", "kmye", "0.13"),
                row("Goods", "t", "credit", "kmye", "0.13"));
        DynamicObject closed = rule("tcvat_rule_income", "INCOME-002", ORG_C, row("Goods", "t", "credit", "kmye", "0.13"));
        DynamicObject rollout = rule("tcvat_rule_rollout", "TOIT-001", ORG_A, row("Loss", "t", "debit", "kmye", "0.13"),
                row("Loss", "t", "debit", "kmye", "0.13"));
        // This rule has the same org C and zero rate as refused rules, but with enable set to
        // false it is the only rule saved.
        DynamicObject disabled = rule("tcvat_rule_perpre", "PERPRE-002", ORG_C, row("Leasing", "t", "debit", "kmye", "0"));
        disabled.set("enable", false);
        DynamicObject[] saved = runner.save(zero, twice, closed, rollout, disabled);
        // Errors follow batch order, one per refused rule here. Some messages end with a trailing
        // space, and the roll-out message names its rule while the income message does not.
        assertEquals(List.of("PERPRE-001 FatalError: 取数设置第2行增值税税率需大于0。 ",
                "INCOME-001 FatalError: entryentity第1行与第2行的取数配置相同，请勿重复配置。",
                "INCOME-002 FatalError: 当前税务组织未审核或不可用，无法执行当前操作。 ",
                "TOIT-001 FatalError: 规则“TOIT-001”：entryentity第1行与第2行的取数配置相同，请勿重复配置。"), messages());
        assertEquals(1, saved.length);
        assertEquals("PERPRE-002", saved[0].getString("number"));
    }

    @Test
    void refusesRowsOfAnotherRuleOfTheOrganisationOwnOrShared() {
        DynamicObject own = rule("tcvat_rule_income", "INCOME-001", ORG_A, row("Goods", "t", "credit", "kmye", "0.13"));
        DynamicObject shared = rule("tcvat_rule_income", "INCOME-002", ORG_H, row("Services", "t", "credit", "kmye", "0.06"));
        DynamicObject refund = rule("tcvat_rule_refund", "REFUND-001", ORG_A, row("Refund", "t", "debit", "kmye", "0.13"));
        store(own, shared, refund);
        // The plan shares the head office's INCOME-002 with ORG_A.
        store(plan("PLAN-001", new Object[]{"Plan", new DynamicObject[]{ORG_A}, new DynamicObject[]{shared}}));

        // Row 1 matches ORG_A's own INCOME-001 and row 2 matches the shared INCOME-002, so both
        // rows are refused, each naming the owning org and rule number.
        DynamicObject copy = rule("tcvat_rule_income", "INCOME-003", ORG_A, row("Goods", "t", "credit", "kmye", "0.13"),
                row("Services", "t", "credit", "kmye", "0.06"));
        DynamicObject refundCopy = rule("tcvat_rule_refund", "REFUND-002", ORG_A, row("Refund", "t", "debit", "kmye", "0.13"));
        // The same row under ORG_B is allowed, and re-saving own does not clash with itself; saved
        // keeps batch order, INCOME-004 then INCOME-001.
        DynamicObject otherOrg = rule("tcvat_rule_income", "INCOME-004", ORG_B, row("Goods", "t", "credit", "kmye", "0.13"));
        DynamicObject[] saved = runner.save(copy, refundCopy, otherOrg, own);
        assertEquals(List.of("INCOME-003 FatalError: entryentity第1行已在组织：North branch 编码：INCOME-001 的规则中存在，请勿重复配置 ",
                "INCOME-003 FatalError: entryentity第2行已在组织：Head office 编码：INCOME-002 的规则中存在，请勿重复配置 ",
                "REFUND-002 FatalError: entryentity第1行已在组织：North branch 编码：REFUND-001 的规则中存在，请勿重复配置 "), messages());
        assertEquals(List.of("INCOME-004", "INCOME-001"), List.of(saved[0].getString("number"), saved[1].getString("number")));
    }
}
