/*
 * Tests the prepay rule form. Each test clears the store, seeds orgs, data sources and projects,
 * and opens a new rule view. Lookups are checked by firing the before-F7 event and running the
 * list filters it sets through QueryServiceHelper; picks are simulated with an after-F7 event
 * carrying one primary key. The cases cover numbering, lookup narrowing, the deduction setting
 * form and its returned data, copying, resets on a data source change, and the deduction being
 * hidden for one project.
 */
package kd.taxc.tcvat.formplugin.prepay.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Example;
import example.FormJobsB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;

class PrepayRulePluginTest {

    private FormView view;

    private IDataModel model;

    @BeforeEach
    void open() {
        DataStore.clear();
        FormJobsB.seedOrgs();
        FormJobsB.seedDataSources();
        FormJobsB.seedProjects();
        view = FormJobsB.prepayRuleView();
        model = view.getModel();
    }

    /**
     * Returns the fired event itself, so a test can check either its cancel flag or the list it
     * would open.
     */
    private BeforeF7SelectEvent lookup(String key) {
        return view.<BasedataEdit>getControl(key).fireBeforeF7Select();
    }

    /**
     * Assumes the event carries a ListShowParameter, runs all of its list filters against its form
     * id, and returns the matching ids in query order.
     */
    private static List<Object> ids(BeforeF7SelectEvent f7) {
        ListShowParameter list = (ListShowParameter) f7.getFormShowParameter();
        return QueryServiceHelper.query(list.getFormId(), "id", list.getListFilterParameter().getAllFilters().toArray(new QFilter[0]))
                .stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    private void pick(String key, long pk) {
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(pk);
        view.<BasedataEdit>getControl(key).fireAfterF7Select(row);
    }

    @Test
    void newRuleNumbersItselfNarrowsLookupsAndTakesTheSettingResult() {
        // The expected number joins the rule prefix, today's date as yyyyMMdd and serial 0002, so
        // it is built from the clock at run time.
        assertEquals("TCVAT_RULE_PREPAY-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-0002", model.getValue("number"));
        assertEquals("private", model.getValue("ruletype"));
        assertEquals(List.of(901L, 902L), ids(lookup("prepayproject")));
        pick("prepayproject", 901L);
        model.createNewEntryRow("deductionentry");
        // The data source lookup is checked only after a project is picked and a deduction row
        // exists; here it admits 811 and 812.
        assertEquals(List.of(811L, 812L), ids(lookup("deductiontable")));
        pick("deductiontable", 811L);
        // Once data source 811 is picked, the amount field lookup admits only 821, and picking 821
        // sets deductionabsolute to true.
        assertEquals(List.of(821L), ids(lookup("deductionamountfield")));
        pick("deductionamountfield", 821L);
        assertEquals(Boolean.TRUE, model.getValue("deductionabsolute"));

        // The deduction setting acts on the focused entry row, so row 0 is focused before the
        // operation is invoked.
        view.<EntryGrid>getControl("deductionentry").getEntryState().setFocusRow(0);
        assertTrue(view.invokeOperation("deductionsetting"));
        // The setting form is the first form shown, and it receives the row's data source id and
        // entity number as custom params.
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bdtaxr_filtercondition", shown.getFormId());
        assertEquals(811L, shown.getCustomParam("entityId"));
        assertEquals("tdm_balance_new", shown.getCustomParam("entityNumber"));
        FormView setting = FormView.show(shown);
        // The returned map's filterdescription and filtervalue end up in the row's
        // deductionfiltercondition and deductionconditionjson once the setting form is closed.
        setting.returnDataToParent(Map.of("filterdescription", "account 2221", "filtervalue", "{}"));
        setting.close();
        assertEquals("account 2221", model.getValue("deductionfiltercondition"));
        assertEquals("{}", model.getValue("deductionconditionjson"));
    }

    @Test
    void copyOpenedWithoutACreatingOrgKeepsTheRulesOrg() {
        // The saved rule is copied with a null creating org, and the copy must keep org 1.
        FormView copy = Example.copy(Example.save(view), null);
        assertEquals(1L, ((DynamicObject) copy.getModel().getValue("org")).getPkValue());
    }

    @Test
    void amountFieldAndSettingNeedADataSourceFirst() {
        pick("prepayproject", 901L);
        model.createNewEntryRow("deductionentry");
        // Without a data source, both the amount field lookup and the setting are refused, each
        // showing the same tip, and no form opens.
        assertTrue(lookup("deductionamountfield").isCancel());
        view.<EntryGrid>getControl("deductionentry").getEntryState().setFocusRow(0);
        assertFalse(view.invokeOperation("deductionsetting"));
        assertEquals(List.of("tip: 请先选择数据源。", "tip: 请先选择数据源。"), view.getMessages());
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void dataSourceChangeResetsTheRowAndRateDataTypeMakesTaxRateRequired() {
        model.createNewEntryRow("deductionentry");
        pick("deductiontable", 811L);
        pick("deductionamountfield", 821L);
        model.setValue("deductionconditionjson", "{}");
        // Switching the data source from 811 to 812 clears the amount field and the condition JSON
        // and resets deductionabsolute to false.
        pick("deductiontable", 812L);
        assertNull(model.getValue("deductionamountfield"));
        assertNull(model.getValue("deductionconditionjson"));
        assertEquals(Boolean.FALSE, model.getValue("deductionabsolute"));
        FieldEdit taxrate = view.getControl("taxrate");
        assertFalse(taxrate.isMustInput());
        // Setting the deduction data type to hsjsse is what makes the taxrate field mandatory.
        model.setValue("deductiondatatype", "hsjsse");
        assertTrue(taxrate.isMustInput());
    }

    @Test
    void projectOfTypeThreeHidesAndEmptiesTheDeduction() {
        model.createNewEntryRow("deductionentry");
        // Picking project 902 hides the deduction panel and removes the entry row that was created
        // before the pick.
        pick("prepayproject", 902L);
        assertEquals(Boolean.FALSE, view.getVisible("deduction"));
        assertEquals(0, model.getEntryRowCount("deductionentry"));
    }
}
