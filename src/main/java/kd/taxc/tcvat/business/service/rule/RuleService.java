/*
 * Rebuilds, for the drill-down of a draft amount, the filters the rule-setting tasks apply to a
 * source table (condition, date, rule and ledger filters), and looks up the rule behind a draft
 * row and the display fields of a data source.
 */
package kd.taxc.tcvat.business.service.rule;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.task.util.InvoiceTaskUtils;
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;

import org.apache.commons.lang.StringUtils;

public class RuleService {

    private static final List<String> ROLLOUT_DETAILS = Arrays.asList("tcvat_accdetail_rollout", "tcvat_hz_accdetail_rout");

    private static final String INPUT_SIGN = "tcvat_input_invoice_sign";

    /** The rule (of ruleEntry) that produced the draft row of draftEntry with this serial number. */
    public DynamicObject queryRuleBySerialNo(String ruleEntry, String draftEntry, String serialno) {
        DynamicObject summary = QueryServiceHelper.queryOne(draftEntry, "ruleid", new QFilter[]{new QFilter("serialno", QCP.equals, serialno)});
        return summary == null ? null : BusinessDataServiceHelper.loadSingle(summary.getLong("ruleid"), ruleEntry);
    }

    /** Whether the draft entity is a partial-prepayment summary, i.e. has a prepayment project. */
    public boolean isPatialPerpayRuleSumEntry(String draftEntry) {
        return EntityMetadataCache.getDataEntityType(draftEntry).getProperties().containsKey("perpreproject");
    }

    /** The rule condition as a filter on the source table, as the tasks build it; null when blank. */
    public QFilter parseCondition(String conditionjson, String entityName) {
        if (StringUtils.isBlank(conditionjson)) {
            return null;
        }
        if (("gl_voucher".equals(entityName) || "gl_balance".equals(entityName)) && conditionjson.contains("assgrp")) {
            conditionjson = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr",
                    "RuleFilterService", "setAssgrpConditionJson", new Object[]{conditionjson});
        }
        QFilter filter = FilterBuilderUtils.buildFilter(conditionjson,
                "tdm_finance_main".equalsIgnoreCase(entityName) ? "tdm_finance_lrb" : entityName);
        if (filter == null) {
            return null;
        }
        if (("sim_vatinvoice".equals(entityName) || "sim_vatinvoice_vehicles".equals(entityName)) && conditionjson.contains("taxrate")) {
            return RuleSettingUtils.dealRate(filter);
        }
        return "gl_balance".equals(entityName) ? GetGLBalanceCommonUtil.reBuildAccountFilter(filter) : filter;
    }

    /**
     * The date filter on the table's date field: the period of a roll-out read from the input sign
     * table, the first day for transfer-out bills, else the whole month.
     */
    public void setDateFilter(String dataField, String entityType, String entryName, String startDate, Date firstDateOfMonth,
                              Date lastDateOfMonth, List<QFilter> filterList) {
        if (dataField == null) {
            return;
        }
        if (ROLLOUT_DETAILS.contains(entityType) && INPUT_SIGN.equals(entryName)) {
            filterList.add(new QFilter(dataField, QCP.equals, startDate.substring(0, 7)));
        } else if ("til_in_transfer_out_bill".equals(entryName)) {
            filterList.add(new QFilter(dataField, QCP.equals, firstDateOfMonth));
        } else {
            filterList.add(new QFilter(dataField, QCP.large_equals, firstDateOfMonth));
            filterList.add(new QFilter(dataField, QCP.less_equals, lastDateOfMonth));
        }
    }

    /**
     * The fixed filters of the source table: invoices with goods codes or issue type 1, output
     * invoices in status 0 or 3, the rule's rate for other-invoice income, signed rows for roll-outs.
     */
    public void addRuleFilter(String entityType, String entryName, Boolean differenceInvoice, String taxRate, boolean isQtfpqsAndXxsr,
                              boolean isQtfpseAndXxse, boolean isWkpseAndXxse, List<QFilter> filterList) {
        if ("sim_vatinvoice".equals(entryName)) {
            filterList.add(QFilter.isNotNull("items.goodscode").and("items.goodscode", "!=", " ")
                    .and("items.goodscode", "!=", "").or(new QFilter("issuetype", QCP.equals, "1")));
        }
        if ("tdm_invoice_output".equals(entryName)) {
            filterList.add(new QFilter("invoicestatus", QCP.in, Lists.newArrayList("0", "3")));
        }
        if (isQtfpqsAndXxsr || isQtfpseAndXxse) {
            InvoiceTaskUtils.setRateFilter(filterList, "items.taxrate", rate(taxRate), differenceInvoice, entryName);
        }
        if (isWkpseAndXxse) {
            InvoiceTaskUtils.setRateFilter(filterList, "taxrate", rate(taxRate), differenceInvoice, entryName);
        }
        if (ROLLOUT_DETAILS.contains(entityType) && INPUT_SIGN.equals(entryName)) {
            filterList.add(new QFilter("signtype", QCP.equals, "3"));
            filterList.add(new QFilter("signstatus", QCP.equals, "1"));
            filterList.add(new QFilter("type", QCP.equals, "1"));
        }
    }

    /** Opening balances come from the first month of the draft, closing balances from the last. */
    public void setGlFilter(String entryName, String amountName, Date start, Date end, List<QFilter> filterList) {
        if (!"gl_balance".equals(entryName) || amountName == null) {
            return;
        }
        Date month = amountName.startsWith("begin") ? start : amountName.startsWith("end") ? end : null;
        if (month != null) {
            filterList.add(new QFilter("period.begindate", QCP.large_equals, DateUtils.getFirstDateOfMonth(month)));
            filterList.add(new QFilter("period.begindate", QCP.less_equals, DateUtils.getLastDateOfMonth(month)));
        }
    }

    /**
     * Other-invoice income also counts invoices without item rows by their header rate; their ids
     * come back under filterIdName (e.g. "items.id"), leaving out those already in detailIds.
     */
    public DynamicObjectCollection queryNoDetailIds(String entryName, Boolean differenceInvoice, boolean isQtfpqsAndXxsr,
                                                    boolean isQtfpseAndXxse, String taxRate, List<Long> detailIds,
                                                    List<QFilter> noDetailFilters, String filterIdName) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (!"sim_vatinvoice".equals(entryName) || !(isQtfpqsAndXxsr || isQtfpseAndXxse) || !filterIdName.contains(".")) {
            return rows;
        }
        List<QFilter> filters = new ArrayList<>(noDetailFilters);
        filters.add(QFilter.isNull(filterIdName));
        filters.add(InvoiceTaskUtils.setRateFilter("taxrate", rate(taxRate), differenceInvoice, entryName));
        for (DynamicObject invoice : QueryServiceHelper.query(entryName, "id", filters.toArray(new QFilter[0]))) {
            if (!detailIds.contains(invoice.getLong("id"))) {
                rows.addNew().set(filterIdName, invoice.getLong("id"));
            }
        }
        return rows;
    }

    /** The drill-down display fields of a data source: entityname, fieldname and bizsubname. */
    public DynamicObjectCollection queryCustomSourceById(Long datasourceid) {
        return QueryServiceHelper.query("tctb_custom_datasource",
                "name as entityname,entryentity.fieldname as fieldname,entryentity.bizsubname as bizsubname",
                new QFilter[]{new QFilter("id", QCP.equals, datasourceid), new QFilter("entryentity.isshow", QCP.equals, true)});
    }

    private static BigDecimal rate(String taxRate) {
        return new BigDecimal(RuleSettingUtils.trimTaxRate(taxRate).replace("%", "")).divide(RuleSettingUtils.ONE_HUNDRED).setScale(2, RoundingMode.HALF_UP);
    }
}
