/*
 * Tests the drill-down detail list for a rule's data source. Each test reseeds the data, opens a
 * view for a given source, and reads the listed rows and columns back through FormJobsA helpers.
 * The cases cover a source with display fields, the special invoice detail, a source without
 * display fields, and no source at all.
 */
package kd.taxc.tcvat.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.FormJobsA;
import kd.bos.form.FormView;
import kd.bos.list.BillList;

class DraftAmountDetailFormPluginTest {

    @BeforeEach
    void seed() {
        FormJobsA.seedDraftAmountDetail();
    }

    @Test
    void listsTheProjectsPaidBillsOfTheMonthFromTheOrgAndItsTakenOrgWithTheSourcesColumns() {
        FormView view = FormJobsA.openDraftAmountDetail(FormJobsA.PREPAY_SOURCE);
        // Only two bills are expected, both for project P-001, and they come back in bill number
        // order; rows outside the source's filter must not appear.
        assertEquals(List.of("YJ-01 P-001 300.00", "YJ-02 P-001 350.00"), FormJobsA.listedRows(view, "billno,projectnumber,paytaxamount"));
        assertEquals(List.of("seq 序号", "billno Bill no.", "org.name Organisation", "projectnumber Project", "paytaxamount Tax paid #DCFAE4"),
                FormJobsA.listColumns(view));
        assertTrue(view.getMessages().isEmpty());
    }

    @Test
    void specialInvoiceAmountListsTheItemsAtTheRulesRateCodedOrIssuedWithoutCode() {
        FormView view = FormJobsA.openSpecialInvoiceDetail();
        assertEquals(List.of("FP-01 101 0.13 1000.00", "FP-02  0.13 2000.00", "FP-02  0.13 300.00"),
                FormJobsA.listedRows(view, "invoiceno,items.goodscode,items.taxrate,items.amount"));
    }

    @Test
    void keepsTheDefaultColumnsWithATipWithoutDisplayFieldsAndTheWholeListWithoutASource() {
        FormView bare = FormJobsA.openDraftAmountDetail(FormJobsA.BARE_SOURCE);
        // A source without display fields falls back to a single billno column and shows exactly
        // one tip message.
        assertEquals(List.of("billno null"), FormJobsA.listColumns(bare));
        assertEquals(List.of("tip: 当前规则的数据源未配置下钻展示字段，如需下钻展示明细请在自定义数据源中进行配置"), bare.getMessages());

        // With a null source no query filter is set, so all six seeded bills are listed under the
        // default column.
        FormView none = FormJobsA.openDraftAmountDetail(null);
        assertTrue(((BillList) none.getControl("billlistap")).getQueryFilters().isEmpty());
        assertEquals(List.of("billno null"), FormJobsA.listColumns(none));
        assertEquals(6, FormJobsA.listedRows(none, "billno").size());
    }
}
