/*
 * Queries motor vehicle sales invoices, one row per invoice, shaped like a VAT item row so that
 * callers can read both kinds of row the same way. The invoice id is returned as itemid,
 * baseinvoicetype is a fixed constant and goodsname is empty.
 */
package kd.taxc.tcvat.business.service.engine.task.util.strategy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 机动车发票处理 策略方法
 */
public class SimVatInvoiceVehiclesStrategy implements Strategy<DynamicObjectCollection, DynamicObject, List<QFilter>, String,String> {

    @Override
    public DynamicObjectCollection queryInvoice(DynamicObject setting, List<QFilter> filterList, String jzjtTag,String taxPayerType) {
        DynamicObjectCollection detail = new DynamicObjectCollection();
        List<QFilter> detailFilters = new ArrayList<>();
        String conditionjson = setting.getString("invoiceconditionjson");
        if (StringUtils.isNotBlank(conditionjson)){
            QFilter conditionFilters = FilterBuilderUtils.buildFilter(conditionjson, "sim_vatinvoice_vehicles");
            detailFilters.add(conditionFilters);
        }
        // From the caller's filters, only those on taxorg, issuetime and items.taxrate are kept.
        // The rate filter is renamed in place to the header-level taxrate column, and every other
        // filter is dropped.
        for (QFilter qFilter : filterList) {
            if ("taxorg".equals(qFilter.getProperty())) {
                detailFilters.add(qFilter);
                continue;
            }
            if ("issuetime".equals(qFilter.getProperty())) {
                detailFilters.add(qFilter);
                continue;
            }
            if ("items.taxrate".equals(qFilter.getProperty())) {
                qFilter.__setProperty("taxrate");
                detailFilters.add(qFilter);
            }

        }
        // The aliases match the sim_vatinvoice query, so the same row readers work on both.
        String selectFields = "id, orgid as org, issuetime as invoicedate,invoicecode,invoiceno, '961641829533496320' as baseinvoicetype, id as itemid , taxrate, invoiceamount as amount,totaltax as taxamount1,'' as goodsname, goodscode";

        DynamicObjectCollection vehiclesCollection = QueryServiceHelper.query("sim_vatinvoice_vehicles", selectFields, detailFilters.toArray(new QFilter[0]));
        detail.addAll(vehiclesCollection);
        return detail;
    }
}
