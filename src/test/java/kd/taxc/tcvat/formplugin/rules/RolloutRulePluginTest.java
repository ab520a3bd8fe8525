/*
 * Tests the roll-out rule form. Each test clears the store, seeds orgs and data sources, and
 * stores roll-out types 706 and 707 with numbers 6 and 7. Views are opened with a createorg param,
 * and the table lookup is read by running its list filters against the custom data source entity.
 * The roll-out type decides which data sources the lookup admits, and changing the type clears the
 * entry rows.
 */
package kd.taxc.tcvat.formplugin.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.Example;
import example.FormJobsB;
import kd.bos.form.FormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;

class RolloutRulePluginTest {

    @BeforeEach
    void seed() {
        DataStore.clear();
        FormJobsB.seedOrgs();
        FormJobsB.seedDataSources();
        Example.save("tcvat_rollout_type", "id", 706L, "number", "6");
        Example.save("tcvat_rollout_type", "id", 707L, "number", "7");
    }

    private static FormView open(long org) {
        Map<String, Object> params = new HashMap<>();
        params.put("createorg", org);
        return FormJobsB.rolloutRuleView(params);
    }

    /** The ids the table lookup would list. */
    private static List<Object> tables(FormView view) {
        // Also asserts that the lookup opens with use org 1, so this helper only fits views opened
        // for org 1.
        ListShowParameter list = (ListShowParameter) view.<BasedataEdit>getControl("table").fireBeforeF7Select().getFormShowParameter();
        assertEquals(1L, list.getUseOrgId());
        return QueryServiceHelper.query("tctb_custom_datasource", "id", list.getListFilterParameter().getAllFilters().toArray(new QFilter[0]))
                .stream().map(r -> r.get("id")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    void tableLookupFollowsTheRollOutTypeWhoseChangeClearsTheRows() {
        FormView view = open(1L);
        assertTrue(view.getMessages().isEmpty());
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("table", 802L);
        // Changing rollouttype after a row already has a table must remove every entry row.
        view.getModel().setValue("rollouttype", 707L);
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        // Type 707 admits data sources 801 and 803, while 802, set on the removed row, is not
        // admitted.
        assertEquals(List.of(801L, 803L), tables(view));
    }

    @Test
    void unmappedTypeAllowsOnlyTheDefaultRule() {
        FormView view = open(1L);
        // Type 706, number 6, leaves only data source 801 in the lookup.
        view.getModel().setValue("rollouttype", 706L);
        assertEquals(List.of(801L), tables(view));
    }

    @Test
    void privateRuleOfANonGeneralTaxpayerLosesItsOrg() {
        // Opening for org 3 clears the org and shows exactly one general taxpayer error.
        FormView view = open(3L);
        assertNull(view.getModel().getValue("org"));
        assertEquals(List.of("error: 当前税务组织非一般纳税人，不适用进项转出规则，无法执行当前操作。"), view.getMessages());
    }
}
