/*
 * Tests the product rule form. Each test clears the store, seeds products, and opens a view
 * through FormJobsB with a createorg custom param. Picking a product fills unit and rate, editing
 * a stored rule refills its rate, and a copy for another org takes that org. Orgs 2 and 3 are
 * rejected with an error and lose their org. The last test reseeds only orgs, so no product data
 * exists.
 */
package kd.taxc.tcvat.formplugin.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Example;
import example.FormJobsB;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

class ProductRulePluginTest {

    @BeforeEach
    void seed() {
        DataStore.clear();
        FormJobsB.seedProducts();
    }

    /**
     * A null bill opens with a null primary key; otherwise the bill's primary key is passed, and
     * createorg is set in both cases.
     */
    private static FormView open(DynamicObject bill, OperationStatus status, long org) {
        Map<String, Object> params = new HashMap<>();
        params.put("createorg", org);
        return FormJobsB.productRuleView(bill == null ? null : bill.getPkValue(), status, params);
    }

    private static FormView openNew(long org) {
        return open(null, OperationStatus.ADDNEW, org);
    }

    /**
     * Simulates choosing a product in the cpmc lookup by firing its after-select event with one
     * primary key.
     */
    private static void pick(FormView view, long product) {
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(product);
        view.<BasedataEdit>getControl("cpmc").fireAfterF7Select(row);
    }

    /**
     * Returns the primary key of a basedata value, or null when the field is empty.
     */
    private static Object pk(Object value) {
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    @Test
    void pickedProductTakesUnitAndRateOfTheStandardValidToday() {
        FormView view = openNew(1L);
        assertEquals("private", view.getModel().getValue("ruletype"));
        assertEquals(1L, pk(view.getModel().getValue("org")));
        // Picking 501 fills unit 601 and the rate as the text 9.00%.
        pick(view, 501L);
        assertEquals(601L, pk(view.getModel().getValue("unit")));
        assertEquals("9.00%", view.getModel().getValue("rate"));
        // Picking 502 afterwards clears both unit and rate instead of keeping 501's values, and
        // shows no message.
        pick(view, 502L);
        assertNull(view.getModel().getValue("unit"));
        assertNull(view.getModel().getValue("rate"));
        assertTrue(view.getMessages().isEmpty());
    }

    @Test
    void editRefillsFromTodaysStandardWithoutMarkingTheBillChanged() {
        // The stored rule holds 13.00%, but opening it in EDIT shows 9.00% while the model still
        // reports no data change.
        DynamicObject saved = Example.save("tcvat_ncp_product_rule", "org", BusinessDataServiceHelper.loadSingle(1L, "bos_org"),
                "cpmc", BusinessDataServiceHelper.loadSingle(501L, "tcvat_ncp_product"), "rate", "13.00%");
        FormView view = open(saved, OperationStatus.EDIT, 1L);
        assertEquals("9.00%", view.getModel().getValue("rate"));
        assertFalse(view.getModel().isDataChanged());
    }

    @Test
    void copyForAnotherOrgTakesTheCreatingOrgInPlaceOfTheNewBillChecks() {
        DynamicObject saved = Example.save("tcvat_ncp_product_rule", "org", BusinessDataServiceHelper.loadSingle(1L, "bos_org"),
                "cpmc", BusinessDataServiceHelper.loadSingle(501L, "tcvat_ncp_product"), "rate", "13.00%");
        // Copying with creating org 2 gives the copy org 2, keeps product 501, drops the id and
        // shows no message, even though a new bill for org 2 is rejected in the next test.
        FormView copy = Example.copy(saved, 2L);
        assertEquals(2L, pk(copy.getModel().getValue("org")));
        assertEquals(501L, pk(copy.getModel().getValue("cpmc")));
        assertNull(copy.getModel().getValue("id"));
        assertTrue(copy.getMessages().isEmpty());
    }

    @Test
    void orgWithoutFarmDeductionOrNotAGeneralTaxpayerIsRejected() {
        FormView none = openNew(2L);
        assertNull(none.getModel().getValue("org"));
        assertEquals(1, none.getMessages().size());
        assertTrue(none.getMessages().get(0).startsWith("error: ") && none.getMessages().get(0).contains("核定扣除"));
        // With the org cleared, a picked product leaves the rate empty.
        pick(none, 501L);
        assertNull(none.getModel().getValue("rate"));
        // Org 3 fails a different check and gets the general taxpayer error instead.
        FormView small = openNew(3L);
        assertNull(small.getModel().getValue("org"));
        assertEquals(List.of("error: 当前税务组织非一般纳税人，不适用产品项目规则，无法执行当前操作。"), small.getMessages());
    }

    @Test
    void productLookupWithoutAnyStandardShowsATipAndStillOpens() {
        // Clearing again and seeding only orgs leaves no products, so the lookup shows a tip but
        // is not cancelled.
        DataStore.clear();
        FormJobsB.seedOrgs();
        FormView view = openNew(1L);
        assertFalse(view.<BasedataEdit>getControl("cpmc").fireBeforeF7Select().isCancel());
        assertEquals(List.of("tip: 请前往农产品扣除标准项目维护扣除标准。"), view.getMessages());
    }
}
