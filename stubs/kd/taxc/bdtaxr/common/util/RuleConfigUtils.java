/*
 * Replacement for the sibling module kd.taxc.bdtaxr: the role fields of a custom data source
 * (tctb_custom_datasource). Each entry row names a field and flags whether it holds the
 * organisation, the data date, the year or the month; the map sends each flag name to the first
 * field flagged so.
 */
package kd.taxc.bdtaxr.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RuleConfigUtils {

    private static final String[] STATES = {"orgstate", "datastate", "yearstate", "monthstate"};

    public static Map<String, String> get(Long datasourceId) {
        Map<String, String> fieldMap = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_custom_datasource",
                "entryentity.fieldname, entryentity.orgstate, entryentity.datastate, entryentity.yearstate, entryentity.monthstate",
                new QFilter[]{new QFilter("id", QCP.equals, datasourceId)})) {
            for (String state : STATES) {
                if ("true".equals(row.getString("entryentity." + state))) {
                    fieldMap.putIfAbsent(state, row.getString("entryentity.fieldname"));
                }
            }
        }
        return fieldMap;
    }
}
