/*
 * Queries VAT output invoice items in two passes, then can narrow the result to jzjtsign-flagged
 * invoices or leave them out. The first pass returns one row per item that has a non-blank goods
 * code. The second pass adds issuetype 1 invoices whose items lack a code, skipping any invoice
 * already returned. Both passes share the caller's filters plus the setting's condition JSON.
 */
package kd.taxc.tcvat.business.service.engine.task.util.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.tcvat.business.service.engine.task.util.InvoiceTaskUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 增值税销项发票处理 策略方法
 */
public class SimVatInvoiceStrategy implements Strategy<DynamicObjectCollection, DynamicObject, List<QFilter>, String,String> {

    @Override
    public DynamicObjectCollection queryInvoice(DynamicObject setting, List<QFilter> filterList, String jzjtTag,String taxPayerType) {

        DynamicObjectCollection detail = new DynamicObjectCollection();
        // Renames the rate filter in place to the item-level column; these are the same objects as
        // in the caller's list, so the change outlives this call.
        for (QFilter qFilter : filterList) {
            if ("taxrate".equals(qFilter.getProperty())) {
                qFilter.__setProperty("items.taxrate");
            }
        }
        List<QFilter> detailFilters = new ArrayList<>(filterList);
        String conditionjson = setting.getString("invoiceconditionjson");
        if (StringUtils.isNotBlank(conditionjson)) {
            QFilter invoiceSettingFilter = FilterBuilderUtils.buildFilter(conditionjson, "tcvat_invoice_filters");
            detailFilters.add(invoiceSettingFilter);
        }
        // Copied before the goods-code condition is added, so the second pass gets every shared
        // filter but the opposite code condition.
        List<QFilter> noDetailFilters = new ArrayList<>();
        noDetailFilters.addAll(detailFilters);
        detailFilters.add(QFilter.isNotNull("items.goodscode").and("items.goodscode", "!=", " ").and("items.goodscode", "!=", ""));
        String selectFields = "id, orgid as org, issuetime as invoicedate,invoicecode,invoiceno,baseinvoicetype, items.id as itemid ,items.taxrate as taxrate,items.amount as amount,items.tax as taxamount1,items.goodsname as goodsname, items.goodscode as goodscode";
        //有明细
        DynamicObjectCollection vatInvoiceCollection =
                QueryServiceHelper.query("sim_vatinvoice", selectFields, detailFilters.toArray(new QFilter[0]));
        detail.addAll(vatInvoiceCollection);
        // These are invoice header ids, so an invoice with any coded item is left out of the
        // second pass entirely, including its uncoded items.
        List<Object> ids = vatInvoiceCollection.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        //无明细
        noDetailFilters.add(new QFilter("issuetype","=","1"));
        noDetailFilters.add(QFilter.isNull("items.goodscode").or("items.goodscode", "=", " ").or("items.goodscode", "=", ""));
        noDetailFilters.add(new QFilter("id", "not in",ids));
        DynamicObjectCollection noDetail = QueryServiceHelper.query("sim_vatinvoice", selectFields, noDetailFilters.toArray(new QFilter[0]));
        detail.addAll(noDetail);

        // 处理作为集中建筑的发票
        String incomeRuleName = ((DynamicObject) setting.getParent()).getDynamicObjectType().getName();
        // The flagged-invoice split runs only for income rules, taxpayer type zzsybnsr, and a
        // table12 whose id equals this exact value; otherwise all rows from both passes are
        // returned.
        if ("tcvat_rule_income".equals(incomeRuleName)
                && "zzsybnsr".equals(taxPayerType)
                && ObjectUtils.isNotEmpty(setting.getDynamicObject("table12"))
                && "1835580761286481920".equals(setting.getDynamicObject("table12").getString("id"))) {
            detail = InvoiceTaskUtils.jzjtStrategy(detail, "id", "maininvoiceid", jzjtTag);
        }
        return detail;
    }
}
