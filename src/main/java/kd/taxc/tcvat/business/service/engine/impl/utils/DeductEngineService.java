/*
 * Shared steps of the input-tax deduction engines: the ordered current-period deduction types,
 * the immediate-refund (jzjt) share of a period's sales, the input tax of signed invoices that
 * belongs to immediate-refund business (one tcvat_deduct_input_auth row per signed invoice row,
 * linked to the summary by its serial number) and the summary row itself.
 */
package kd.taxc.tcvat.business.service.engine.impl.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.DeductionRolloutService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

public class DeductEngineService {

    private static final String BIZDEF = "tpo_tcvat_bizdef";

    private static final String INPUT_SIGN = "tcvat_input_invoice_sign";

    private static final String INPUT_AUTH = "tcvat_deduct_input_auth";

    /** Consumer type of an invoice used only for immediate-refund business: all its tax counts. */
    private static final String CONSUMER_JZJT = "4";

    /** Consumer type of an invoice shared with general business: its tax is apportioned. */
    private static final String CONSUMER_SHARED = "5";

    /**
     * The current-period deduction types (numbers VAT_JXDK_BQDK_n not in DOWN_DEDUCTION), number
     * to bizdef id as text, in the order of n.
     */
    public LinkedHashMap<String, String> getDeductTypeMap() {
        DynamicObjectCollection types = QueryServiceHelper.query(BIZDEF, "id,number",
                new QFilter[]{new QFilter("number", "like", "VAT_JXDK_BQDK_%")});
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject type : types) {
            if (!DeductionService.DOWN_DEDUCTION.contains(type.getString("number"))) {
                list.add(type);
            }
        }
        list.sort(Comparator.comparingLong((DynamicObject t) -> suffix(t.getString("number")))
                .thenComparing(t -> t.getString("number")));
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (DynamicObject type : list) {
            map.put(type.getString("number"), type.getString("id"));
        }
        return map;
    }

    /**
     * Totals of the income ledger rows of one period, read from the rows' dateField (a "yyyy-MM"
     * text or a date, compared by month with period): "taxAmountSum" is their sales (taxamount),
     * "invoiceJzjtSum" the sales of rows marked as immediate refund (jzjt "1").
     */
    public Map<String, BigDecimal> incomeJzjtAmount(DynamicObjectCollection incomeRows, String period, String dateField) {
        BigDecimal jzjtSum = BigDecimal.ZERO;
        BigDecimal taxAmountSum = BigDecimal.ZERO;
        String month = month(period);
        for (DynamicObject row : incomeRows) {
            if (!month.equals(month(row.get(dateField)))) {
                continue;
            }
            BigDecimal amount = row.getBigDecimal("taxamount");
            taxAmountSum = taxAmountSum.add(amount);
            if ("1".equals(row.getString("jzjt"))) {
                jzjtSum = jzjtSum.add(amount);
            }
        }
        Map<String, BigDecimal> result = new LinkedHashMap<>();
        result.put("invoiceJzjtSum", jzjtSum);
        result.put("taxAmountSum", taxAmountSum);
        return result;
    }

    /**
     * The immediate-refund input tax of one deduction type in one period of a general taxpayer:
     * the signed invoices of the model's organisation with that type give one detail row each,
     * added to inputAuthList; the result is the sum of their jzjsjxse.
     */
    public BigDecimal getBuildYbnsrJzjtAmount(TcvatEngineModel model, List<DynamicObject> inputAuthList, DraftMetaDataInfo deduction,
                                              String period, BigDecimal invoiceJzjtSum, BigDecimal taxAmountSum,
                                              String deductTypeNumber, String uuid) {
        DynamicObject type = QueryServiceHelper.queryOne(BIZDEF, "id", new QFilter[]{new QFilter("number", "=", deductTypeNumber)});
        if (type == null) {
            return BigDecimal.ZERO;
        }
        String entity = detailEntity(deduction);
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject sign : querySigned(Long.parseLong(model.getOrgId()), month(period), type.getLong("id"))) {
            DynamicObject detail = buildDetail(entity, sign, uuid, invoiceJzjtSum, taxAmountSum);
            detail.set("org", model.getOrgId());
            detail.set("taxperiod", month(period));
            inputAuthList.add(detail);
            total = total.add(detail.getBigDecimal("jzjsjxse"));
        }
        return total;
    }

    /**
     * As getBuildYbnsrJzjtAmount for one sub-organisation of a summary declaration, for the
     * deduction type of rule and the month of the model's start date; the rows carry the
     * sub-organisation, its declare type (level "1" gives "2", others "1") and the period dates.
     */
    public BigDecimal getBuildHZJzjtAmount(TcvatEngineModel model, Map<String, String> declareTypeMap, List<DynamicObject> inputAuthList,
                                           BigDecimal invoiceJzjtSum, BigDecimal taxAmountSum, DynamicObject rule,
                                           String uuid, Long suborg) {
        String entity = detailEntity(model.getDraftMetaDataDTO().getDeduction());
        long typeId = rule.getDynamicObject("deducttype").getLong("id");
        String level = declareTypeMap == null ? null : declareTypeMap.get(String.valueOf(suborg));
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject sign : querySigned(suborg, month(model.getStartDate()), typeId)) {
            DynamicObject detail = buildDetail(entity, sign, uuid, invoiceJzjtSum, taxAmountSum);
            detail.set("org", model.getOrgId());
            detail.set("suborg", suborg);
            detail.set("declaretype", "1".equals(level) ? "2" : "1");
            detail.set("startdate", DateUtils.stringToDate(model.getStartDate()));
            detail.set("enddate", DateUtils.stringToDate(model.getEndDate()));
            inputAuthList.add(detail);
            total = total.add(detail.getBigDecimal("jzjsjxse"));
        }
        return total;
    }

    /** Fills a general taxpayer's deduction summary row of one period; deductionType is the bizdef id. */
    public void buildSummaryObject(EngineModel model, String ruleName, String deductionType, String uuid, DynamicObject summary,
                                   Long count, BigDecimal amount, BigDecimal taxAmount, BigDecimal inputTaxAmount, String period) {
        summary.set("serialno", uuid);
        summary.set("description", ruleName);
        summary.set("org", model.getOrgId());
        summary.set("taxperiod", period);
        summary.set("count", count);
        summary.set("amount", amount);
        summary.set("taxamount", taxAmount);
        summary.set("inputtaxamount", inputTaxAmount);
        summary.set("deductiontype", deductionType == null ? null : Long.valueOf(deductionType));
        summary.set("taxpayertype", model.getCustom().get("taxPayerType"));
        summary.set("deadline", model.getCustom().get("deadLine"));
    }

    /** As above, with the description and deduction type taken from the rule. */
    public void buildSummaryObject(EngineModel model, DynamicObject rule, String uuid, DynamicObject summary,
                                   Long count, BigDecimal amount, BigDecimal taxAmount, BigDecimal inputTaxAmount, String period) {
        buildSummaryObject(model, rule.getString("name"), rule.getDynamicObject("deducttype").getString("id"), uuid, summary,
                count, amount, taxAmount, inputTaxAmount, period);
    }

    /** Signed input invoice rows of the organisation, period and deduction type (bizdef id). */
    private DynamicObjectCollection querySigned(Long orgId, String period, long deductTypeId) {
        return QueryServiceHelper.query(INPUT_SIGN, "id,consumertype,deductiontype,currentsigntaxamount",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("taxperiod", "=", period),
                        new QFilter("deductiontype", "=", deductTypeId)});
    }

    /**
     * One detail row for a signed invoice row: an invoice used only for immediate refund counts
     * in full, a shared one by the ratio of immediate-refund sales to all sales, others not.
     */
    private DynamicObject buildDetail(String entity, DynamicObject sign, String uuid, BigDecimal invoiceJzjtSum, BigDecimal taxAmountSum) {
        DynamicObject detail = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        String consumerType = sign.getString("consumertype");
        BigDecimal signTax = sign.getBigDecimal("currentsigntaxamount");
        detail.set("taxaccountserialno", uuid);
        detail.set("signid", sign.get("id"));
        detail.set("consumertype", consumerType);
        detail.set("deductiontype", sign.get("deductiontype"));
        detail.set("currentsigntaxamount", signTax);
        if (CONSUMER_SHARED.equals(consumerType)) {
            new DeductionRolloutService().updateDeductDynam(detail, invoiceJzjtSum, taxAmountSum, "currentsigntaxamount", "jzjsjxse");
        } else {
            detail.set("jzjsjxse", CONSUMER_JZJT.equals(consumerType) ? signTax : BigDecimal.ZERO);
        }
        return detail;
    }

    private String detailEntity(DraftMetaDataInfo deduction) {
        return deduction.getDetailMetaDataNameMap().get(INPUT_AUTH);
    }

    /** "yyyy-MM" of a period text ("yyyy-MM" or "yyyy-MM-dd") or date. */
    private static String month(Object value) {
        if (value instanceof Date) {
            return DateUtils.format((Date) value, "yyyy-MM");
        }
        String text = value == null ? "" : value.toString();
        return text.length() > 7 ? text.substring(0, 7) : text;
    }

    private static long suffix(String number) {
        String tail = number.substring(number.lastIndexOf('_') + 1);
        return tail.matches("\\d+") ? Long.parseLong(tail) : Long.MAX_VALUE;
    }
}
