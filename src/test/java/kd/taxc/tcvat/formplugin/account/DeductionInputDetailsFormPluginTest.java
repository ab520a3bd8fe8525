/*
 * Opens the deduction input details form over seeded data and checks the rows it lists and its
 * confirm button. A valid adjusted amount is returned under ADJUSTSUMAMOUNT and closes the view.
 * An amount above the draft tax, or no amount at all, is refused with an error message, and the
 * view stays open with no return data.
 */
package kd.taxc.tcvat.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.FormJobsA;
import kd.bos.form.FormView;
import kd.taxc.tcvat.common.constant.DraftConstant;

class DeductionInputDetailsFormPluginTest {

    private FormView view;

    @BeforeEach
    void open() {
        FormJobsA.seedDeductionInputDetails();
        view = FormJobsA.openDeductionInputDetails();
    }

    @Test
    void listsTheSerialsRowsFormattedAndReturnsAnAmountWithinTheTax() {
        // Blank fields show "--". Type 5 shows its ratio as a percent with two decimals, while
        // type 1 shows 0.3.
        assertEquals(List.of("SN-1 type 4 | jzjtxse=-- | xsehe=-- | hfbl=--",
                "SN-1 type 5 | jzjtxse=500.00 | xsehe=4000.00 | hfbl=12.50%",
                "SN-1 type 1 | jzjtxse=300.00 | xsehe=1000.00 | hfbl=0.3"), FormJobsA.packagedRows(view));
        // 1300.00 is the highest accepted amount; the next test shows that 1300.01 is refused.
        view.getModel().setValue(DraftConstant.ADJUSTSUMAMOUNT, new BigDecimal("1300.00"));
        assertTrue(view.invokeOperation("btnok"));
        assertEquals(Map.of(DraftConstant.ADJUSTSUMAMOUNT, new BigDecimal("1300.00")), view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void refusesAnAmountAboveTheDraftTaxOrNone() {
        view.getModel().setValue(DraftConstant.ADJUSTSUMAMOUNT, new BigDecimal("1300.01"));
        assertFalse(view.invokeOperation("btnok"));
        view.getModel().setValue(DraftConstant.ADJUSTSUMAMOUNT, null);
        assertFalse(view.invokeOperation("btnok"));
        // The messages come in the order of the two refused attempts.
        assertEquals(List.of("error: 即征即退进项税额应当小于或等于税额，请重新录入。", "error: 请录入调整金额。"), view.getMessages());
        assertNull(view.getReturnData());
        assertFalse(view.isClosed());
    }
}
