/*
 * Drives DeductionRolloutService against an in-memory DataStore that is cleared before each test.
 * The tests cover building the deduction ledger from seeded sources and reapportioning deduction
 * details and roll-out ledgers by the ratio invoiceJzjtSum / taxAmountSum. They also check that
 * ledgers and rows outside that apportionment are left alone, and that pop-up edits of roll-out
 * amounts become tcvat_draft_edit records. Results are read back through BusinessDataServiceHelper
 * after each call.
 */
package kd.taxc.tcvat.business.service.draft;

import static example.Example.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.ServiceJobs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

class DeductionRolloutServiceTest {

    private final DeductionRolloutService service = new DeductionRolloutService();

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    /**
     * Reads one saved amount as a plain string without trailing zeros, so a stored 25.00 matches
     * "25" whatever scale the service used.
     */
    private static String amount(String entity, Object id, String field) {
        return BusinessDataServiceHelper.loadSingle(id, entity).getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    /**
     * Gives the same form for every matching row, in the order load returns them, so list asserts
     * also fix the row order.
     */
    private static List<String> amounts(String entity, String field, QFilter filter) {
        List<String> list = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, field, new QFilter[]{filter})) {
            list.add(row.getBigDecimal(field).stripTrailingZeros().toPlainString());
        }
        return list;
    }

    @Test
    void regeneratesTheDeductionLedgerAndReapportionsDeductionsRollOutsAndEdits() {
        ServiceJobs.seedDeductionSources();
        Map<String, Object> params = ServiceJobs.params();
        DeductionRolloutService.updateAddDeductionDraft(params);
        QFilter april = new QFilter("taxperiod", "=", "2024-04");
        assertEquals(List.of("300", "100"), amounts("tcvat_deduction_summary", "inputtaxamount", april));

        save("tcvat_income_summary", "org", 1L, "taxperiod", "2024-04", "taxamount", new BigDecimal("600"), "jzjt", "1");
        // These sums feed the next two updates; here their ratio is 900 / 1800 = 0.5.
        Map<String, BigDecimal> sums = service.getIncomeJzjtAmount(params, "2024-04");
        assertEquals(0, new BigDecimal("900").compareTo(sums.get("invoiceJzjtSum")));
        assertEquals(0, new BigDecimal("1800").compareTo(sums.get("taxAmountSum")));
        service.updateDeductionDate(params, sums, "2024-04");
        // Recalculating with these sums replaces the ledger amounts 300 and 100 built above with
        // 500 and 200.
        assertEquals(List.of("500", "200"), amounts("tcvat_deduction_summary", "inputtaxamount", april));

        ServiceJobs.seedRollOut();
        service.updateRollOutDate(params, sums, "2024-04");
        assertEquals(List.of("40", "30"), amounts("tcvat_roll_out_summary", "jzjtrolloutamount", april));

        // Resaving row 31 as a jzjt "1" ledger, with 100 in both amount fields, gives the edit
        // below a mirrored field to follow.
        save("tcvat_roll_out_summary", "id", 31L, "jzjt", "1", "accountingamount", new BigDecimal("100"), "jzjtrolloutamount", new BigDecimal("100"));
        List<DynamicObject> saved = ServiceJobs.editRollOut(31L, "accountingamount", BigDecimal.ZERO, new BigDecimal("30"),
                BigDecimal.ZERO, new BigDecimal("5"), new BigDecimal("135"));
        // The edit yields three records, the first under the mirrored key jzjtrolloutamount, and
        // the ledger takes 135, the last amount passed.
        assertEquals(3, saved.size());
        assertEquals("jzjtrolloutamount", saved.get(0).getString("rowcode"));
        assertEquals("135", amount("tcvat_roll_out_summary", 31L, "jzjtrolloutamount"));
    }

    @Test
    void deductionRecalcSkipsDetaillessLedgersKeepsOtherTypesAndApportionsTotalsBelowOne() {
        save("tcvat_deduction_summary", "id", 1L, "org", 1L, "taxperiod", "2024-04", "serialno", "A", "inputtaxamount", new BigDecimal("7"));
        save("tcvat_deduction_summary", "id", 2L, "org", 1L, "taxperiod", "2024-04", "serialno", "B", "inputtaxamount", new BigDecimal("9"));
        save("tcvat_deduct_input_auth", "id", 11L, "taxaccountserialno", "A", "deductiontype", 21L, "consumertype", "5",
                "currentsigntaxamount", new BigDecimal("100"), "jzjsjxse", new BigDecimal("50"));
        save("tcvat_deduct_input_auth", "id", 12L, "taxaccountserialno", "A", "deductiontype", 3L, "consumertype", "5",
                "currentsigntaxamount", new BigDecimal("100"), "jzjsjxse", new BigDecimal("8"));
        save("tcvat_deduct_input_auth", "id", 13L, "taxaccountserialno", "A", "deductiontype", 1L, "consumertype", "4",
                "currentsigntaxamount", new BigDecimal("100"), "jzjsjxse", new BigDecimal("100"));
        Map<String, Object> params = ServiceJobs.params();

        // With ratio 300 / 1200 = 0.25, row 11 (deduction type 21) drops from 50 to 100 × 0.25 =
        // 25, while rows 12 and 13 keep 8 and 100. Summary A becomes their sum, 25 + 8 + 100 =
        // 133, and summary B has no details and keeps 9.
        service.updateDeductionDate(params, Map.of("invoiceJzjtSum", new BigDecimal("300"), "taxAmountSum", new BigDecimal("1200")), "2024-04");
        assertEquals("25", amount("tcvat_deduct_input_auth", 11L, "jzjsjxse"));
        assertEquals("133", amount("tcvat_deduction_summary", 1L, "inputtaxamount"));
        assertEquals("9", amount("tcvat_deduction_summary", 2L, "inputtaxamount"));

        // With ratio 0.5 / 0.75, hfbl is stored rounded to four places as 0.6667 and row 11
        // becomes about 66.67. Summary A becomes 66.67 + 8 + 100 = 174.67, so totals below one are
        // apportioned too.
        service.updateDeductionDate(params, Map.of("invoiceJzjtSum", new BigDecimal("0.5"), "taxAmountSum", new BigDecimal("0.75")), "2024-04");
        assertEquals("0.6667", amount("tcvat_deduct_input_auth", 11L, "hfbl"));
        assertEquals("174.67", amount("tcvat_deduction_summary", 1L, "inputtaxamount"));
    }

    @Test
    void rollOutRecalcTakesOnlyApportionedLedgersAndTheOrgsOwnDetails() {
        save("tcvat_roll_out_summary", "id", 21L, "org", 1L, "taxperiod", "2024-04", "jzjt", "2", "serialno", "R1");
        save("tcvat_roll_out_summary", "id", 22L, "org", 1L, "taxperiod", "2024-04", "jzjt", "1", "serialno", "R2", "jzjtrolloutamount", new BigDecimal("70"));
        save("tcvat_accdetail_rollout", "org", 1L, "taxaccountserialno", "R1", "amount", new BigDecimal("80"));
        save("tcvat_accdetail_rollout", "org", 2L, "taxaccountserialno", "R1", "amount", new BigDecimal("1000"));
        save("tcvat_accdetail_rollout", "org", 1L, "taxaccountserialno", "R2", "amount", new BigDecimal("40"));

        // Only ledger 21 (jzjt "2") is recalculated, and only from org 1's detail: 80 × 300 / 1200
        // = 20, with org 2's 1000 left out. Ledger 22 (jzjt "1") keeps 70, although its detail of
        // 40 would give 10.
        service.updateRollOutDate(ServiceJobs.params(), Map.of("invoiceJzjtSum", new BigDecimal("300"), "taxAmountSum", new BigDecimal("1200")), "2024-04");
        assertEquals("20", amount("tcvat_roll_out_summary", 21L, "jzjtrolloutamount"));
        assertEquals("70", amount("tcvat_roll_out_summary", 22L, "jzjtrolloutamount"));
    }

    @Test
    void rollOutEditRecordsOnlyMirroredFieldsOfMirroredDraftsFromTheLatestRecord() {
        save("tcvat_roll_out_summary", "id", 31L, "jzjt", "1", "accountingamount", new BigDecimal("100"));
        save("tcvat_roll_out_summary", "id", 32L, "jzjt", "0", "accountingamount", new BigDecimal("100"));
        // An earlier adjustment of row 31 under the mirrored key; its tzszh of 12 is what the next
        // record takes as tzszq, as asserted below.
        save("tcvat_draft_edit", "draftid", 31L, "drafttype", "tcvat_roll_out_summary", "rowcode", "jzjtrolloutamount",
                "adjusttype", "1", "tzszh", new BigDecimal("12"), "createtime", new Date(0));
        DataModel pop = new DataModel("tcvat_draft_edit_pop");
        BigDecimal zero = BigDecimal.ZERO;
        BigDecimal ten = BigDecimal.TEN;
        List<DynamicObject> saveList = new ArrayList<>();

        // Each of these three calls has one mismatch: a ledger with jzjt "0", a field other than
        // accountingamount, or an updateDraft naming the deduction summary. None of them adds a
        // record.
        DeductionRolloutService.addRollOutRecord(pop, "a", "b", null, null, ServiceJobs.editParams(32L, "accountingamount"), saveList, zero, zero, ten, ten);
        Map<String, Object> otherField = ServiceJobs.editParams(31L, "amount");
        DeductionRolloutService.addRollOutRecord(pop, "a", "b", null, null, otherField, saveList, zero, zero, ten, ten);
        Map<String, Object> otherDraft = ServiceJobs.editParams(31L, "accountingamount");
        otherDraft.put("updateDraft", "tcvat_deduction_summary");
        DeductionRolloutService.addRollOutRecord(pop, "a", "b", null, null, otherDraft, saveList, zero, zero, ten, ten);
        assertTrue(saveList.isEmpty());

        // A matching edit adds one record whose tzszq is the tzszh of 12 from the latest existing
        // record for row 31.
        DeductionRolloutService.addRollOutRecord(pop, "new", "b", "old", null, ServiceJobs.editParams(31L, "accountingamount"), saveList, ten, zero, ten, zero);
        assertEquals(1, saveList.size());
        assertEquals(0, new BigDecimal("12").compareTo(saveList.get(0).getBigDecimal("tzszq")));

        DynamicObject unmirrored = BusinessDataServiceHelper.loadSingle(32L, "tcvat_roll_out_summary");
        // Calling updateFiled on a ledger with jzjt "0" leaves jzjtrolloutamount unset.
        DeductionRolloutService.updateFiled(unmirrored, "accountingamount", ten, "tcvat_roll_out_summary");
        assertNull(unmirrored.get("jzjtrolloutamount"));
    }
}
