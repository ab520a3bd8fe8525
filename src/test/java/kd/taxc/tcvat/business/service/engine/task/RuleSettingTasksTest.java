/*
 * Runs the rule-setting tasks of the draft engine over seeded data and compares the detail rows
 * each task returns. The sources are reseeded before every test. Each test builds or picks a task
 * through the RuleSettingJobs helpers, runs it and reads the resulting rows. Most assertions go
 * through amounts, which flattens the rows in list order into "fetchamount/amount" pairs, so a
 * change in row order or in scale (260.00 against 260) fails a test just as a changed value does.
 * The cases cover conditions on rate, goods and auxiliary values, period edges, currency
 * conversion, org mappings, duplicate claims and closing balances.
 */
package kd.taxc.tcvat.business.service.engine.task;

import static example.RuleSettingJobs.invoices;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Example;
import example.RuleSettingJobs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.common.constant.DraftConstant;

class RuleSettingTasksTest {

    @BeforeEach
    void seed() {
        // Every test starts from the same seeded sources.
        RuleSettingJobs.seedSources();
    }

    /** table name -> "fetchamount/amount" of each detail row. */
    private static String amounts(List<DynamicObject> rows, String amountField) {
        // Each row adds its fetchamount, a slash, the chosen amount field and a space, using
        // toPlainString so no exponent form appears; rows 130/130 and 2000/260.00 give "130/130
        // 2000/260.00", and an empty list gives "". A null in either field throws
        // NullPointerException.
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : rows) {
            text.append(row.getBigDecimal("fetchamount").toPlainString()).append('/')
                    .append(row.getBigDecimal(amountField).toPlainString()).append(' ');
        }
        // Trimming removes only the space left after the last pair.
        return text.toString().trim();
    }

    @Test
    void ruleSettingTaskCountsOnlyRowsOfTheConditionPeriodAndOrg() {
        List<DynamicObject> rows = RuleSettingJobs.run(RuleSettingJobs.rolloutTask(RuleSettingJobs.RATE_13));
        // The first row has 130 in both fields, and the second has fetchamount 2000 with amount
        // 260.00.
        assertEquals("130/130 2000/260.00", amounts(rows, "amount"));
        // The first row also carries the task's serial number and the first day of the April 2024
        // period.
        assertEquals("rollout-1", rows.get(0).getString("taxaccountserialno"));
        assertEquals(DateUtils.stringToDate("2024-04-01"), rows.get(0).getDate("skssqq"));
    }

    @Test
    void anAuxiliaryAccountingConditionSelectsOnlyTheVoucherLinesCarryingItsValue() {
        // Only the voucher lines carrying the condition's auxiliary value are counted, which gives
        // a single 200 row.
        assertEquals("200/200", amounts(RuleSettingJobs.run(RuleSettingJobs.assgrpTask()), "amount"));
    }

    @Test
    void aRateConditionJoinedWithAnotherIsWidenedToo() {
        // Joining a goods-code condition to the 13% rate gives the same two rows as the rate
        // alone.
        assertEquals("130/130 2000/260.00", amounts(RuleSettingJobs.run(RuleSettingJobs.rolloutTask(RuleSettingJobs.RATE_13_GOODS)), "amount"));
        // String.replace puts a second condition object before every "}]" in RATE_6_9, so the
        // goods-code condition sits in the same array as the rate condition.
        String sixOrNineOfGoods = RuleSettingJobs.RATE_6_9.replace("}]", "},{\"field\":\"items.goodscode\",\"cp\":\"=\",\"value\":\"1010101\"}]");
        assertEquals("500/500 2000/230.09", amounts(RuleSettingJobs.run(RuleSettingJobs.hzTask(sixOrNineOfGoods)), "amount"));
    }

    @Test
    void smallScaleRuleSettingTaskComputesTheReductionRows() {
        List<DynamicObject> rows = RuleSettingJobs.run(RuleSettingJobs.smallScaleTask());
        assertEquals("500/500 700/700", amounts(rows, "amount"));
        // The second row's period ends on the last day of April.
        assertEquals(DateUtils.stringToDate("2024-04-30"), rows.get(1).getDate("skssqz"));
    }

    @Test
    void hzRuleSettingTaskComputesTheSubOrgRows() {
        List<DynamicObject> rows = RuleSettingJobs.run(RuleSettingJobs.hzTask(RuleSettingJobs.RATE_6_9));
        assertEquals("500/500 2000/230.09", amounts(rows, "amount"));
        // Hz rows carry suborg 1 and declaretype "2".
        assertEquals(1L, rows.get(0).getLong("suborg"));
        assertEquals("2", rows.get(0).getString("declaretype"));
    }

    @Test
    void newHzRuleSettingTaskReadsTheSuffixedSettings() {
        List<DynamicObject> rows = RuleSettingJobs.run(RuleSettingJobs.newHzTask());
        assertEquals("130/130 2700/2700", amounts(rows, "amount"));
        // The first row of the new hz task is typed "taxamount".
        assertEquals("taxamount", rows.get(0).getString("type"));
    }

    @Test
    void newRuleSettingTaskSumsInvoiceAndVehicleInvoiceAmountsAndTax() {
        List<DynamicObject> rows = RuleSettingJobs.run(RuleSettingJobs.incomeTask());
        // Income rows are read through invoiceamount rather than amount, and their tax is checked
        // separately below.
        assertEquals("1000/1000 200000/200000", amounts(rows, "invoiceamount"));
        assertEquals(new BigDecimal("130"), rows.get(0).getBigDecimal("taxamount"));
        assertEquals(new BigDecimal("26000"), rows.get(1).getBigDecimal("taxamount"));
        // The period is kept as the text "2024-04", not as a date.
        assertEquals("2024-04", rows.get(0).getString("taxperiod"));
    }

    @Test
    void aFractionalPercentRateSelectsTheInvoiceLinesOfThatRate() {
        // Adds an invoice on 2024-04-16 with the values 0.015, 2000 and 30. The single 2000/2000
        // row below shows that the text "1.5%" passed to the task matched that invoice's lines.
        RuleSettingJobs.invoice(RuleSettingJobs.ORG, "2024-04-16", "0.015", "2000", "30");
        DynamicObject rule = Example.rule("tcvat_rule_income", "Housing rental", RuleSettingJobs.org);
        Example.setting(rule, "invoiceentity", "12", invoices, "items", "amount", "zjqs", null);
        // The stored copy is used from here on, including for the invoiceentity collection passed
        // to the task.
        rule = RuleSettingJobs.stored(rule);
        List<DynamicObject> rows = RuleSettingJobs.run(new NewRuleSettingTask(RuleSettingJobs.map(), RuleSettingJobs.map(), RuleSettingJobs.errors(),
                rule, RuleSettingJobs.model(), rule.getDynamicObjectCollection("invoiceentity"), "income-1",
                DraftConstant.YBNSR_INCOME_INVOICE_DETAIL, "1.5%", "12", "zysr", "2024-04"));
        assertEquals("2000/2000", amounts(rows, "invoiceamount"));
    }

    @Test
    void aForeignCurrencyLineIsConvertedAtThePeriodsRateAndTheDetailKeepsTheBusinessName() {
        List<DynamicObject> rows = RuleSettingJobs.run(RuleSettingJobs.foreignIncomeTask());
        // compareTo is used so that 7100 and 7100.00 compare equal, which assertEquals on
        // BigDecimal would not do.
        assertEquals(0, new BigDecimal("7100").compareTo(rows.get(0).getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("7.1").compareTo(rows.get(0).getBigDecimal("exrate")));
        // The detail names its source entity and field in bizname.
        assertEquals("gl_voucher.creditori", rows.get(0).getString("bizname"));
    }

    @Test
    void withoutConditionEveryRowOfThePeriodCountsUpToTheLastEveningOfTheMonth() {
        // Saves an invoice issued at 18:30 on 2024-04-30 with one item of goods code 1010101 and
        // tax 9. With no condition, this evening row must still count in April.
        DynamicObject late = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        late.set("orgid", RuleSettingJobs.ORG);
        late.set("issuetime", DateUtils.stringToDate2("2024-04-30 18:30:00"));
        DynamicObject item = late.getDynamicObjectCollection("items").addNew();
        item.set("goodscode", "1010101");
        item.set("tax", new BigDecimal("9"));
        SaveServiceHelper.save(new DynamicObject[]{late});
        List<DynamicObject> rows = RuleSettingJobs.run(RuleSettingJobs.rolloutTask(null));
        // Only the first row is compared, through subList(0, 1).
        assertEquals("169/169", amounts(rows.subList(0, 1), "amount"));
    }

    @Test
    void aRowInTheLastSecondOfTheMonthCounts() {
        // The late invoice raises the first row from 130, as in the first test, to 143.
        RuleSettingJobs.lateInvoice();
        assertEquals("143/143 2000/260.00", amounts(RuleSettingJobs.run(RuleSettingJobs.rolloutTask(RuleSettingJobs.RATE_13)), "amount"));
    }

    @Test
    void anOrgMappingOfTheDataSourceNarrowsTheRowsOfAnUnconditionedSetting() {
        // The mapping ties tax type 1, the invoice source and the org to a 0.06 rate condition
        // from 2024-01-01. The unconditioned rollout then counts only the 30 of the 0.06 lines.
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("tctb_datasource_mapping");
        mapping.set("taxtype", 1L);
        mapping.set("datasource", invoices.getLong("id"));
        mapping.set("org", RuleSettingJobs.ORG);
        mapping.set("effectdate", DateUtils.stringToDate("2024-01-01"));
        mapping.set("conditionjson", "[{\"field\":\"items.taxrate\",\"cp\":\"=\",\"value\":\"0.06\"}]");
        SaveServiceHelper.save(new DynamicObject[]{mapping});
        List<DynamicObject> rows = RuleSettingJobs.run(RuleSettingJobs.rolloutTask(null));
        assertEquals("30/30", amounts(rows.subList(0, 1), "amount"));
    }

    @Test
    void aRowClaimedByTwoRulesIsReportedWithBoth() {
        // Both runs share one data map and one error map, so the second rule's claim on a row
        // already taken by the first is recorded.
        Map<String, String> dataMap = RuleSettingJobs.map();
        Map<String, Map<String, Object>> errorMap = RuleSettingJobs.errors();
        for (String name : new String[]{"A", "B"}) {
            DynamicObject rule = Example.rule("tcvat_rule_rollout", name, RuleSettingJobs.org);
            // Both rules get the same setting with the RATE_13 condition, so they select the same
            // rows.
            Example.setting(rule, "entryentity", "", invoices, "items", "tax", "zjqs", RuleSettingJobs.RATE_13);
            rule = RuleSettingJobs.stored(rule);
            RuleSettingJobs.run(new RuleSettingTask(dataMap, errorMap, rule, RuleSettingJobs.model(),
                    rule.getDynamicObjectCollection("entryentity"), name, "tcvat_accdetail_rollout", null, "2024-04"));
        }
        assertEquals(1, errorMap.size());
        // The single error entry lists both serial names in its rulelist.
        assertEquals(Set.of("A", "B"), errorMap.values().iterator().next().get("rulelist"));
    }

    @Test
    void aVehicleInvoiceTakenByTwoRulesIsReportedWithItsInvoiceType() {
        Map<String, Object> claim = RuleSettingJobs.vehicleClaims().values().iterator().next();
        // The first vehicle claim reports invoicetype VEHICLE, the given baseinvoicetype and an
        // empty goods name.
        assertEquals(Arrays.asList("VEHICLE", "961641829533496320", ""),
                Arrays.asList(claim.get("invoicetype"), claim.get("baseinvoicetype"), claim.get("goodsname")));
    }

    @Test
    void queryInvoiceOutPutListGivesTheRowsOfEachInvoiceTable() {
        // Adds a refund invoice with no goods code, which shows as "400/52/".
        RuleSettingJobs.uncodedRefundInvoice();
        // The invoice table gives both rows, refund flag "1" keeps only the refund, "0" keeps only
        // the other row, vehicles carry their baseinvoicetype, and vouchers give no rows.
        assertEquals("null 1000/130/1010101 null 400/52/", invoiceRows(RuleSettingJobs.outputInvoices(invoices, null)));
        assertEquals("null 400/52/", invoiceRows(RuleSettingJobs.outputInvoices(RuleSettingJobs.refundTable(), "1")));
        assertEquals("null 1000/130/1010101", invoiceRows(RuleSettingJobs.outputInvoices(RuleSettingJobs.refundTable(), "0")));
        assertEquals("961641829533496320 200000/26000/1090301", invoiceRows(RuleSettingJobs.outputInvoices(RuleSettingJobs.vehicles, null)));
        assertEquals("", invoiceRows(RuleSettingJobs.outputInvoices(RuleSettingJobs.vouchers, null)));
    }

    /** "baseinvoicetype amount/tax/goodscode" of each invoice row. */
    private static String invoiceRows(List<DynamicObject> rows) {
        // A null baseinvoicetype prints as the word null through string concatenation, as the
        // expected strings show.
        return rows.stream().map(row -> row.getString("baseinvoicetype") + " " + row.get("amount") + "/" + row.get("taxamount1") + "/"
                + row.getString("goodscode")).collect(java.util.stream.Collectors.joining(" "));
    }

    @Test
    void closingBalancesCountOnlyInTheLastMonthAndTakeInSubAccounts() {
        // Balances come from gl_balance through data source 1004, matched by org.
        DynamicObject source = Example.dataSource(1004L, "gl_balance", "org", null);
        // Two 2221 sub-accounts in June (-300 and -200), an account 6001 in June that the
        // condition must leave out, and a 222101 balance in April.
        Object[][] balances = {{"222101", "2024-06-01", "-300"}, {"222102", "2024-06-01", "-200"},
                {"6001", "2024-06-01", "999"}, {"222101", "2024-04-01", "-50"}};
        for (Object[] b : balances) {
            // Account and period are plain nested objects carrying only the number and the
            // begindate that the test sets.
            DynamicObject account = new DynamicObject();
            account.set("number", b[0]);
            DynamicObject period = new DynamicObject();
            period.set("begindate", DateUtils.stringToDate((String) b[1]));
            DynamicObject balance = BusinessDataServiceHelper.newDynamicObject("gl_balance");
            balance.set("org", RuleSettingJobs.ORG);
            balance.set("account", account);
            balance.set("period", period);
            balance.set("endlocal", new BigDecimal((String) b[2]));
            SaveServiceHelper.save(new DynamicObject[]{balance});
        }
        DynamicObject rule = Example.rule("tcvat_rule_deduct", "Input tax", RuleSettingJobs.org);
        // The condition names 2221, while the balances sit on 222101 and 222102.
        Example.setting(rule, "entryentity", "", source, "gl_balance", "endlocal", "zjqs",
                "[{\"field\":\"account.number\",\"cp\":\"=\",\"value\":\"2221\"}]");
        DynamicObject stored = RuleSettingJobs.stored(rule);
        // Both runs share one quarter model from 2024-04-01 to 2024-06-30.
        EngineModel quarter = new EngineModel("1", "2024-04-01", "2024-06-30");
        StringBuilder amounts = new StringBuilder();
        // Each period runs with fresh maps. "0/0;-500/-500;" means April gives a zero row despite
        // its -50 balance, and June sums -300 and -200 to -500 without the 999 of account 6001.
        for (String period : new String[]{"2024-04", "2024-06"}) {
            amounts.append(amounts(RuleSettingJobs.run(new NewRuleSettingTask(RuleSettingJobs.map(), RuleSettingJobs.map(),
                    RuleSettingJobs.errors(), stored, quarter, stored.getDynamicObjectCollection("entryentity"), "d-" + period,
                    DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL, null, "", "amount", period)), "amount")).append(';');
        }
        assertEquals("0/0;-500/-500;", amounts.toString());
    }
}
