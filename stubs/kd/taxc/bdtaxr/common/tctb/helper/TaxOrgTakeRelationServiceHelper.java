/*
 * Replacement for the sibling module kd.taxc.bdtaxr: the organisations whose data a tax
 * organisation takes. Relations are tctb_taxorg_takerelation records (taxorg, takeorg, effectdate,
 * expirydate; no expiry date means open-ended).
 */
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxOrgTakeRelationServiceHelper {

    /**
     * For each tax organisation (keyed by its id as text) the organisations it takes data from
     * through relations valid at some time between start and end. Tax organisations without such
     * a relation have no key.
     */
    public static Map<String, List<Long>> getOrgRelationMapByTaxOrgs(List<Long> taxOrgs, Date start, Date end) {
        QFilter filter = new QFilter("taxorg", QCP.in, taxOrgs)
                .and("effectdate", QCP.less_equals, end)
                .and(QFilter.isNull("expirydate").or("expirydate", QCP.large_equals, start));
        Map<String, List<Long>> relations = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_taxorg_takerelation", "taxorg,takeorg", new QFilter[]{filter})) {
            List<Long> orgs = relations.computeIfAbsent(row.getString("taxorg"), k -> new ArrayList<>());
            if (!orgs.contains(row.getLong("takeorg"))) {
                orgs.add(row.getLong("takeorg"));
            }
        }
        return relations;
    }
}
