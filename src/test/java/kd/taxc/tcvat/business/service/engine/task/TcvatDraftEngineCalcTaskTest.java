/*
 * Runs the full VAT draft calculation for general taxpayers, small-scale taxpayers and summary
 * plans, then reads back the summary and detail entities it writes. DataStore is cleared before
 * each test. DraftJobs.seed then loads a named scenario, and DraftJobs.run executes the engine
 * task for a taxpayer type and returns it. The rows helper turns an entity into
 * "name|period|amount" strings for its nonzero rows, so whole outcomes are compared at once.
 * Further tests cover reruns replacing the draft, rows claimed twice becoming check data, rollback
 * on failure and disabled rules.
 */
package kd.taxc.tcvat.business.service.engine.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import example.DraftJobs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.rule.validator.RuleSaveValidator;

class TcvatDraftEngineCalcTaskTest {

    @BeforeEach
    void clear() {
        // Empties the shared in-memory store so that no rows from an earlier test remain.
        DataStore.clear();
    }

    /** The field of the rows of the entity that match, each as "name|period|amount". */
    private static List<String> rows(String entity, String nameField, String periodField, String amountField) {
        // Loads every row of the entity without a filter and keeps those with a nonzero amount.
        // The amount is stripped of trailing zeros and printed plainly, so 130.00 gives "130" and
        // 54.60 gives "54.6". A null amount throws, and a null name prints as "null".
        List<String> list = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, "id", null)) {
            BigDecimal amount = row.getBigDecimal(amountField);
            if (amount.signum() != 0) {
                list.add(row.getString(nameField) + "|" + row.getString(periodField) + "|" + amount.stripTrailingZeros().toPlainString());
            }
        }
        return list;
    }

    @Test
    void generalTaxpayerDraftSumsTheQuarterVouchersOfEachRule() {
        DraftJobs.seed("zzsybnsr");
        TcvatDraftEngineCalcTask task = DraftJobs.run("ybnsr");
        // Success is reported as the string "true" in the custom data.
        assertEquals("true", task.getCustomData().get("success"));
        // Each progress message is cut to its first space-separated token. Only the 0, 10, 90 and
        // 100 percent checkpoints are kept, and they must come in that order. A message without a
        // space would make substring throw.
        assertEquals(List.of("0%", "10%", "90%", "100%"), task.getProgress().stream().map(p -> p.substring(0, p.indexOf(' ')))
                .filter(p -> List.of("0%", "10%", "90%", "100%").contains(p)).distinct().toList());
        // Amounts are per rule and per month of the April to June quarter.
        assertEquals(List.of("Sales of goods|2024-04|130", "Sales of goods|2024-05|260", "Rental|2024-06|45"),
                rows("tcvat_income_summary", "description", "taxperiod", "totaltaxamount"));
        assertEquals(List.of("Non-taxable use|2024-05|300"), rows("tcvat_roll_out_summary", "description", "taxperiod", "accountingamount"));
        assertEquals(List.of("Agricultural products|2024-06|80"), rows("tcvat_taxreduce_summary", "description", "taxperiod", "currentamount"));
        assertEquals(List.of("Transport costs|2024-04|400"), rows("tcvat_diff_summary", "project", "taxperiod", "currentamount"));
        assertEquals(List.of("Special invoices|2024-05|300"), rows("tcvat_deduction_summary", "description", "taxperiod", "amount"));
        // The wait-deduction row has no description.
        assertEquals(List.of("null|2024-04|260"), rows("tcvat_wait_deduct_summary", "description", "taxperiod", "amount"));
    }

    @Test
    void smallScaleDraftSumsTheQuarterVouchersOfEachRule() {
        DraftJobs.seed("zzsxgmnsr");
        assertEquals("true", DraftJobs.run("xgmnsr").getCustomData().get("success"));
        // Small-scale drafts write to the xgm entities, and income is read through
        // totalinvoiceamount.
        assertEquals(List.of("Sales of goods|2024-04|1000", "Sales of goods|2024-05|2000", "Rental|2024-06|500"),
                rows("tcvat_xgm_income_summary", "description", "taxperiod", "totalinvoiceamount"));
        assertEquals(List.of("Agricultural products|2024-06|80"), rows("tcvat_xgm_taxreduce_summary", "description", "taxperiod", "currentamount"));
        assertEquals(List.of("Transport costs|2024-04|400"), rows("tcvat_xgm_diff_summary", "project", "taxperiod", "currentamount"));
    }

    @Test
    void summaryDraftTakesEachOrganisationOfThePlan() {
        DraftJobs.seed("zzsybnsr_ybhz");
        assertEquals("true", DraftJobs.run("ybhz").getCustomData().get("success"));
        // The summary plan splits rows by sub-organisation, 1001 and 1002.
        assertEquals(List.of("Non-taxable use|1001|300", "Non-taxable use|1002|120"),
                rows("tcvat_hz_roll_out_sum", "description", "suborg", "accountingamount"));
        assertEquals(List.of("Project A|1001|300", "Project A|1002|120"), rows("tcvat_hz_perpre_sum", "bizname", "suborg", "currentamount"));
        // The deduction sum is a single row for org 1001, and its 420 equals the 300 and 120 of
        // the two sub-organisations.
        assertEquals(List.of("Special invoices|1001|420"), rows("tcvat_hz_deduction_sum", "description", "org", "amount"));
        // Here suborg stands in the name slot. The mapping keeps its first four characters and
        // everything from the last "|", which gives "1001|300".
        assertEquals(List.of("1001|300", "1002|120"), rows("tcvat_hz_deduct_detail", "suborg", "org", "amount").stream()
                .map(r -> r.substring(0, 4) + r.substring(r.lastIndexOf('|'))).toList());
    }

    @Test
    void aPlanOrganisationWithoutALevelIsSummedToo() {
        DraftJobs.seed("zzsybnsr_ybhz");
        DynamicObject confirm = BusinessDataServiceHelper.load("tcvat_policy_confirm", "id", null)[0];
        // Clears the level name of the plan's first organisation; both organisations must still be
        // summed.
        confirm.getDynamicObjectCollection("hzentryentity").get(0).set("levelname", null);
        SaveServiceHelper.save(new DynamicObject[]{confirm});
        assertEquals("true", DraftJobs.run("ybhz").getCustomData().get("success"));
        assertEquals(List.of("Project A|1001|300", "Project A|1002|120"), rows("tcvat_hz_perpre_sum", "bizname", "suborg", "currentamount"));
    }

    @Test
    void theSummaryDeductionKeepsItsTax() {
        DraftJobs.seed("zzsybnsr_ybhz");
        DraftJobs.deductTax();
        DraftJobs.run("ybhz");
        // The summary deduction keeps the 54.6 tax that deductTax adds.
        assertEquals(List.of("Special invoices|1001|54.6"), rows("tcvat_hz_deduction_sum", "description", "org", "taxamount"));
    }

    @Test
    void aPolicyConfirmationWithoutDeductRulesGivesNoWaitDeduction() {
        DraftJobs.seed("zzsybnsr");
        DynamicObject confirm = BusinessDataServiceHelper.load("tcvat_policy_confirm", "id", null)[0];
        // Removes the DEDUCT key from the confirmation's rule tag JSON, so no deduct rules apply,
        // while income still yields its three rows.
        JSONObject tag = JSONObject.parseObject(confirm.getString("ruledata_tag"));
        tag.remove("DEDUCT");
        confirm.set("ruledata_tag", tag.toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{confirm});
        assertEquals("true", DraftJobs.run("ybnsr").getCustomData().get("success"));
        assertEquals(List.of(), rows("tcvat_wait_deduct_summary", "description", "taxperiod", "amount"));
        assertEquals(3, rows("tcvat_income_summary", "description", "taxperiod", "totaltaxamount").size());
    }

    @Test
    void aRuleThatSelectsNothingGivesZeroRowsAndARerunReplacesTheDraft() {
        DraftJobs.seed("zzsybnsr");
        DraftJobs.run("ybnsr");
        // A second run must replace the draft instead of adding to it.
        DraftJobs.run("ybnsr");
        QFilter abnormalLoss = new QFilter("description", "=", "Abnormal loss");
        DynamicObject[] summaries = BusinessDataServiceHelper.load("tcvat_roll_out_summary", "id", new QFilter[]{abnormalLoss});
        // The rule that selects nothing still gets three summaries, each zero.
        assertEquals(3, summaries.length);
        for (DynamicObject summary : summaries) {
            assertEquals(0, summary.getBigDecimal("accountingamount").signum());
        }
        // After two runs there are still six rollout summaries and six details, and no check data.
        assertEquals(6, BusinessDataServiceHelper.load("tcvat_roll_out_summary", "id", null).length);
        assertEquals(6, BusinessDataServiceHelper.load("tcvat_accdetail_rollout", "id", null).length);
        assertEquals(0, BusinessDataServiceHelper.load(TcvatStrategy.CHECK_ENTITY, "id", null).length);
    }

    @Test
    void aVoucherTakenByTwoRulesOfATypeIsRecordedOnceAsCheckData() {
        DraftJobs.seed("zzsybnsr");
        DynamicObject abnormalLoss = BusinessDataServiceHelper.load("tcvat_rule_rollout", "id", null)[1];
        // Gives the second rollout rule a condition on account 2221, so it claims a voucher the
        // Non-taxable use rule also takes.
        abnormalLoss.getDynamicObjectCollection("entryentity").get(0).set("conditionjson", "[{\"field\":\"account\",\"cp\":\"=\",\"value\":\"2221\"}]");
        SaveServiceHelper.save(new DynamicObject[]{abnormalLoss});
        DraftJobs.run("ybnsr");
        DraftJobs.run("ybnsr");
        DynamicObject[] checks = BusinessDataServiceHelper.load(TcvatStrategy.CHECK_ENTITY, "id", null);
        // Two runs still leave one check record, and it names both rules.
        assertEquals(1, checks.length);
        assertEquals("tcvat_rule_rollout", checks[0].getString("type"));
        assertTrue(checks[0].getString("content").contains("Abnormal loss") && checks[0].getString("content").contains("Non-taxable use"));
    }

    @Test
    void aFailingEngineUndoesTheRunAndReachesTheCaller() {
        DraftJobs.seed("zzsybnsr");
        DraftJobs.run("ybnsr");
        // Income summaries are captured by serial before a rule is broken.
        List<String> before = rows("tcvat_income_summary", "serialno", "taxperiod", "totaltaxamount");
        DynamicObject rollout = BusinessDataServiceHelper.load("tcvat_rule_rollout", "id", null)[0];
        // Nulling the first rollout rule's type makes the next run fail.
        rollout.set("rollouttype", null);
        SaveServiceHelper.save(new DynamicObject[]{rollout});
        // The failure reaches the caller, the income summaries are as before, and six rollout
        // summaries remain.
        assertThrows(RuntimeException.class, () -> DraftJobs.run("ybnsr"));
        assertEquals(before, rows("tcvat_income_summary", "serialno", "taxperiod", "totaltaxamount"));
        assertEquals(6, BusinessDataServiceHelper.load("tcvat_roll_out_summary", "id", null).length);
    }

    @Test
    void aDisabledRuleGetsNoDraftRowsAndBlocksNoNewRuleWithItsRow() {
        DraftJobs.seed("zzsybnsr");
        DynamicObject abnormalLoss = BusinessDataServiceHelper.load("tcvat_rule_rollout", "id", null)[1];
        abnormalLoss.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[]{abnormalLoss});
        DraftJobs.run("ybnsr");
        assertEquals(0, BusinessDataServiceHelper.load("tcvat_roll_out_summary", "id",
                new QFilter[]{new QFilter("description", "=", "Abnormal loss")}).length);
        // Resetting the id to 0 lets the validator treat the disabled rule as a new one; its empty
        // result shows no conflict is reported for it.
        abnormalLoss.set("id", 0L);
        abnormalLoss.set("enable", true);
        RuleSaveValidator validator = new RuleSaveValidator(abnormalLoss);
        validator.checkInOneOrg();
        assertEquals(List.of(), validator.getResult().getData());
    }
}
