/*
 * Tests the partial prepay rule form, opened with an org id string. Org 1 is taken from the caller
 * and filled in, while org 2 is cleared with an error. In the org 1 case, only the row whose table
 * is the prepay source gets a default filter description and condition JSON; the invoice source
 * row keeps a null condition.
 */
package kd.taxc.tcvat.formplugin.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.FormJobsA;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;

class PartialPerpayRulePluginTest {

    @BeforeEach
    void seed() {
        FormJobsA.seedPartialPerpayRule();
    }

    @Test
    void takesTheCallersOrgAndFillsTheFilterOfTheDeclareBillRowOnly() {
        FormView view = FormJobsA.openPartialPerpayRule("1");
        IDataModel model = view.getModel();
        assertEquals(1L, ((DynamicObject) model.getValue("org")).getLong("id"));
        // Opening for a valid org leaves no messages and an empty set of custom params.
        assertTrue(view.getMessages().isEmpty() && view.getFormShowParameter().getCustomParams().isEmpty());
        model.createNewEntryRow("entryentity");
        model.createNewEntryRow("entryentity");
        model.setValue("table", FormJobsA.INVOICE_SOURCE, 0);
        model.setValue("table", FormJobsA.PREPAY_SOURCE, 1);
        assertNull(model.getValue("conditionjson", 0));
        // The default filter description starts with a tax type condition, and its JSON carries a
        // condition on the paystatus field.
        assertTrue(((String) model.getValue("filtercondition", 1)).startsWith("税种 等于 增值税"));
        assertTrue(((String) model.getValue("conditionjson", 1)).contains("\"FieldName\":\"paystatus\""));
    }

    @Test
    void clearsAnOrgThatIsNoGeneralTaxpayer() {
        FormView view = FormJobsA.openPartialPerpayRule("2");
        assertNull(view.getModel().getValue("org"));
        assertEquals(List.of("error: 当前税务组织非一般纳税人，不适用分次预缴规则，无法执行当前操作。"), view.getMessages());
    }
}
