/*
 * Replacement for the sibling module kd.taxc.bdtaxr: filters a calculation engine adds to the
 * query of a rule's source table: the organisation filter through the tax organisation's take
 * relations, and the data source mapping filter. Mappings are tctb_datasource_mapping records
 * (taxtype = base tax id, datasource = tctb_custom_datasource id, org, effectdate, expirydate,
 * conditionjson = a condition on the source table in the rule condition format).
 */
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;

import org.apache.commons.lang.StringUtils;

public class EngineCalcFilterService {

    /**
     * The filter on the table's organisation field (org, e.g. "entry.org"): the organisations the
     * tax organisation takes data from when orgRelationMap (tax org id as text -> orgs) holds
     * some, else the organisation itself. The table and entry key do not change the filter.
     */
    public static QFilter getOrgQfilterByRelation(Map<String, List<Long>> orgRelationMap, Long orgid, String entryName,
                                                  String entityKey, String org) {
        List<Long> orgs = orgRelationMap == null ? null : orgRelationMap.get(String.valueOf(orgid));
        if (orgs == null || orgs.isEmpty()) {
            return new QFilter(org, QCP.equals, orgid);
        }
        return new QFilter(org, QCP.in, new ArrayList<>(orgs));
    }

    /**
     * The conditions of the mappings of this tax and data source for the organisations valid in
     * [start, end], joined with "or"; null when there is none.
     */
    public static QFilter getMappingQfilter(Long taxTypeId, Long datasourceId, List<Long> orgIds, Date start, Date end) {
        DynamicObject datasource = QueryServiceHelper.queryOne("tctb_custom_datasource", "name",
                new QFilter[]{new QFilter("id", QCP.equals, datasourceId)});
        if (datasource == null) {
            return null;
        }
        QFilter filter = new QFilter("taxtype", QCP.equals, taxTypeId)
                .and("datasource", QCP.equals, datasourceId)
                .and("org", QCP.in, orgIds)
                .and("effectdate", QCP.less_equals, end)
                .and(QFilter.isNull("expirydate").or("expirydate", QCP.large_equals, start));
        QFilter mapping = null;
        for (DynamicObject row : QueryServiceHelper.query("tctb_datasource_mapping", "conditionjson", new QFilter[]{filter})) {
            String conditionjson = row.getString("conditionjson");
            QFilter condition = StringUtils.isBlank(conditionjson) ? null
                    : FilterBuilderUtils.buildFilter(conditionjson, datasource.getString("name"));
            if (condition != null) {
                mapping = mapping == null ? condition : mapping.or(condition);
            }
        }
        return mapping;
    }
}
