/*
 * Tests the project selection list. Each test clears the data store, seeds projects, and opens the
 * form with key 902 pre-selected. It then runs the list's query filters through QueryServiceHelper
 * to see which project ids they admit. The search, confirm and permission cases all share the view
 * field that open() sets.
 */
package kd.taxc.tcvat.formplugin.prepay.rule;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import example.Example;
import example.FormJobsB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Button;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;

class PrepayProjectSelectPluginTest {

    /**
     * Set by open() and read by shown(), so shown() is only valid after open() has run in the same
     * test.
     */
    private FormView view;

    @BeforeEach
    void seed() {
        DataStore.clear();
        FormJobsB.seedProjects();
    }

    private FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_prepay_project_select");
        // The pre-selected key 902 arrives as a JSON array, and the first test expects it back as
        // the list's selected primary key.
        parameter.setCustomParam("selected", new JSONArray(Arrays.asList(902L)));
        view = FormView.show(parameter);
        return view;
    }

    private List<Object> shown() {
        BillList list = view.getControl("billlistap");
        // Runs the list's current filters against the project entity, so the ids reflect what the
        // filters admit, in query order.
        return QueryServiceHelper.query("tcvat_prepay_project_info", "id", list.getQueryFilters().toArray(new QFilter[0]))
                .stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    @Test
    void listsOpenProjectsOfPermittedOrgsAndReturnsTheSelectedKeys() {
        open();
        BillList list = view.getControl("billlistap");
        assertArrayEquals(new Object[]{902L}, list.getSelectedRows().getPrimaryKeyValues());
        assertEquals(List.of(901L, 902L), shown());
        // A search with name like "%A" must clear the earlier selection of 902 and narrow the list
        // to 901 alone.
        view.<FilterContainer>getControl("filtercontainerap").fireSearchClick(List.of(new QFilter("name", "like", "%A")));
        assertTrue(list.getSelectedRows().isEmpty());
        assertEquals(List.of(901L), shown());
        list.getSelectedRows().add(row(901L));
        view.<Button>getControl("btnok").click();
        // Confirming returns the selected primary keys as an Object array and closes the view.
        assertArrayEquals(new Object[]{901L}, (Object[]) view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void grantOnAllOrgsDropsTheOrgLimit() {
        // A permission row with a null org is stored for user 1, and the test expects it to lift
        // the org limit, so project 904 is listed too.
        Example.save("perm_userorgperm", "user", 1L, "app", "tcvat", "entitynum", "tcvat_prepay_project_info", "permitem", "47150e89000000ac", "org", null);
        open();
        assertEquals(List.of(901L, 902L, 904L), shown());
    }

    private static ListSelectedRow row(Object pk) {
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(pk);
        return row;
    }
}
