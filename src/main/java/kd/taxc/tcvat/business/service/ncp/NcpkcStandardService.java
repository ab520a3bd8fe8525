/*
 * Reads the farm-product deduction standards (农产品扣除标准): per organisation and product name
 * (cpmc) a measuring unit and a deduction rate, valid from effectdate through expirydate (open
 * when empty).
 */
package kd.taxc.tcvat.business.service.ncp;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class NcpkcStandardService {

    private static final String STANDARD = "tcvat_ncpkc_standard";

    /** Whether any standard satisfies the filters of the product-name list. */
    public boolean existsProductName(List<QFilter> filters) {
        return QueryServiceHelper.queryOne(STANDARD, "id", filters.toArray(new QFilter[0])) != null;
    }

    /** The standard of the product valid on the date (unitId, rate), the latest one first; null when none. */
    public DynamicObject queryNcpkcStandardDataByCpmcIdAndDate(Long orgId, Long cpmcId, Date date) {
        QFilter[] filters = {
                new QFilter("org", QCP.equals, orgId),
                new QFilter("cpmc", QCP.equals, cpmcId),
                new QFilter("effectdate", QCP.less_equals, date),
                new QFilter("expirydate", QCP.large_equals, date).or(QFilter.isNull("expirydate"))
        };
        DynamicObjectCollection standards = QueryServiceHelper.query(STANDARD, "unit as unitId,rate", filters, "effectdate desc");
        return standards.isEmpty() ? null : standards.get(0);
    }
}
