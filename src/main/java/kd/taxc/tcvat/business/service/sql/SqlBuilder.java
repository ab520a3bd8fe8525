/*
 * Sums over the tax registers of an organisation and draft period.
 */
package kd.taxc.tcvat.business.service.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public class SqlBuilder {

    /**
     * The sum of field over the entity's rows of the organisation ("org") whose "taxperiod"
     * (yyyy-MM) lies within the model's start and end months, narrowed by condition when given.
     */
    public static BigDecimal querySumTaxAmount(Long orgid, String field, String entityName, EngineModel model, QFilter condition) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", QCP.equals, orgid));
        filters.add(new QFilter("taxperiod", QCP.large_equals, model.getStartDate().substring(0, 7)));
        filters.add(new QFilter("taxperiod", QCP.less_equals, model.getEndDate().substring(0, 7)));
        if (condition != null) {
            filters.add(condition);
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(entityName, field, filters.toArray(new QFilter[0]))) {
            sum = sum.add(row.getBigDecimal(field));
        }
        return sum;
    }
}
