/*
 * Builds the small-scale VAT income ledger for one organisation and filing period. It reads the
 * policy confirmation record, takes the income rules stored in it, and creates one summary row for
 * every tax period and every stored rule that still matches a live shared or organisation rule.
 * For each row it submits parallel rule-setting tasks that collect invoice, other-invoice and
 * uninvoiced detail rows and, where the rule enables them, tax rows. The tasks share three
 * concurrent maps that are handed to the model afterwards. Old income data is then deleted, and
 * detail, summary and grouped rows are submitted for saving.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.constant.TaxRateConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

/**
 * @Description 小规模增值税收入引擎
 */

public class SmallScaleIncomeEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    private static Log logger = LogFactory.getLog(SmallScaleIncomeEngine.class);
    /**
     * Always returns null because the result is the saved rows. It stops early, writing and
     * deleting nothing, when no policy confirmation exists for the organisation, reporting range,
     * taxpayer type and draft purpose.
     */
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始小规模执行收入引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        String policyConfirm = draftMetaDataDTO.getPolicyConfirm().getAccountMetaDataName();
        String incomeSummary = draftMetaDataDTO.getIncome().getAccountMetaDataName();
        String ruleAndDraftPurpose = draftMetaDataDTO.getDraftPurpose();
        String orgId = model.getOrgId();
        // The deadline from the custom map is copied unchanged onto every summary row built below.
        Object deadLine = model.getCustom().get("deadLine");
        // The model's start and end strings become the inclusive bounds of the reportperiod
        // filter.
        Date lastMonthFirstDay = DateUtils.stringToDate(model.getStartDate());
        Date lastMonthLastDay = DateUtils.stringToDate(model.getEndDate());
        // 查询政策确认信息，存在则说明已经确定政策，不存在返回
        QFilter orgidFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
        QFilter reportPeriodFilter = new QFilter("reportperiod", ">=", lastMonthFirstDay).and(new QFilter("reportperiod", "<=", lastMonthLastDay));
        QFilter taxPayerTypeFilter = new QFilter("taxplayeraptitude", "=", model.getCustom().get("taxPayerType"));
        QFilter draftPurposeFilter = new QFilter("draftpurpose", "=", model.getCustom().get("draftpurpose"));
        // Only ruledata_tag is selected, because the confirmation is used solely as the stored
        // snapshot of confirmed rules.
        DynamicObject confirm = QueryServiceHelper.queryOne(policyConfirm, "ruledata_tag", new QFilter[]{orgidFilter, reportPeriodFilter, taxPayerTypeFilter, draftPurposeFilter});
        if (null == confirm) {
            return null;
        }
        String ruledata_tag = confirm.getString("ruledata_tag");
        // An empty tag parses to null, so the null check below leaves incomerules null and the
        // engine writes nothing.
        JSONObject rulesObject = JSONObject.parseObject(ruledata_tag);
        // 取收入规则
        JSONArray incomerules = null;
        if (rulesObject != null) {
            // Income rules sit in the snapshot under the INCOME enum's name as key.
            incomerules = rulesObject.getJSONArray(RuleTypeEnum.INCOME.name());
        }
        // Live income rules are fetched by organisation, rule type, draft purpose and taxpayer
        // type with "zzs" removed, so "zzsxgmnsr" becomes "xgmnsr". They supply the detail
        // settings that the JSON snapshot lacks.
        List<DynamicObject> incomeRuleList = RuleUtils.getSharingAndOrgRules(Long.valueOf(model.getOrgId()), RuleTypeEnum.INCOME, ((String) model.getCustom().get("taxPayerType")).replace("zzs", ""), ruleAndDraftPurpose).get(RuleTypeEnum.INCOME);
        // With no confirmed income rules, nothing is deleted or saved and only the timing is
        // logged.
        if (incomerules != null && incomerules.size() > 0) {
            // 初始化变量
            List<DynamicObject> summaryList = new ArrayList<>();
            List<DynamicObject> summaryAccountingList = new ArrayList<>();
            List<DynamicObject> summaryInvoiceList = new ArrayList<>();
            // These three maps are concurrent because every NewRuleSettingTask writes to them from
            // pool threads.
            Map<String, String> invoiceDataMap = new ConcurrentHashMap<>();
            Map<String, String> dataMap = new ConcurrentHashMap<>();
            Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();
            // 设置税款所属期
            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
            for (String date : dateList) {
                for (int i = 0; i < incomerules.size(); i++) {
                    JSONObject incomerule = incomerules.getJSONObject(i);
                    // A confirmed rule with no live rule of the same id is skipped silently and
                    // produces no summary or detail rows.
                    DynamicObject rule = IncomeUtils.getIncomeRule(incomerule.getLong("id"), incomeRuleList);
                    if (rule != null) {
                        // 填充业务字段
                        String serialno = UUID.randomUUID();
                        MainEntityType entityType = EntityMetadataCache.getDataEntityType(incomeSummary);
                        DynamicObject summary = new DynamicObject(entityType);
                        summary.set("serialno", serialno);
                        summary.set("jzjt", rule.get("jzjt"));
                        summary.set("org", orgId);
                        summary.set("taxperiod", date);
                        summary.set("ruleid", incomerule.getLong("id"));
                        DynamicObjectCollection businesstypeList = rule.getDynamicObjectCollection("businesstype");
                        // Only the first business type of the rule is stored; a rule without
                        // business types leaves the field unset.
                        if (businesstypeList.size() > 0) {
                            DynamicObject businesstype = businesstypeList.get(0);
                            summary.set("businesstype", businesstype.getDynamicObject("fbasedataid"));
                        }
                        // Description, tax method and tax rate come from the zh_CN names in the
                        // confirmed snapshot, not from the live rule.
                        summary.set("description", incomerule.getJSONObject("name").getString("zh_CN"));
                        JSONObject taxmethodValue = incomerule.getJSONObject("taxation");
                        summary.set("taxmethod", taxmethodValue.getJSONObject("name").getString("zh_CN"));
                        summary.set("taxmethodtype", taxmethodValue.get("id"));
                        // 税率
                        String taxrate = incomerule.getJSONObject("taxrate").getJSONObject("name").getString("zh_CN");
                        summary.set("taxrate", taxrate);
                        // 减免税
                        if (StringUtils.equals(TaxRateConstant.getTaxmethodMap().get(TaxRateConstant.getExcludeTaxCN()), taxmethodValue.get("number").toString())) {
                            DynamicObject deductionRule = rule.getDynamicObject("deductiontype");
                            if (null != deductionRule) {
                                summary.set("taxreductionid", deductionRule.get("id"));
                                summary.set("taxreductioncode", deductionRule.get("number"));
                                summary.set("taxreductionname", deductionRule.getString("name"));
                                summary.set("taxreductiontype", deductionRule.getString("deductiontype"));
                            }
                        }
                        // 计算表体数据
                        taxrate = NewRuleSettingUtils.trimTaxRate(taxrate);
                        BigDecimal taxrateBig = new BigDecimal(taxrate.replaceAll("%", "")).divide(NewRuleSettingUtils.ONE_HUNDRED);
                        // 开票线索
                        boolean invoiceseqs = rule.getBoolean("invoiceseqs");
                        // 其他分票序时簿
                        boolean qtfpseqs = rule.getBoolean("qtfpseqs");
                        // 未开票收入序时簿
                        boolean wkpseqs = rule.getBoolean("wkpseqs");
                        // 发票
                        NewRuleSettingTask invoiceTask = new NewRuleSettingTask(invoiceDataMap, dataMap, errorMap, rule, model, rule.getDynamicObjectCollection("invoiceentity"), serialno, DraftConstant.XGMNSR_INVOICE_DETAIL, taxrate, "12", RuleSettingConstant.GET_DATE_TYPE_ZYSR, date);
                        List<Future<Object>> invoiceFutures = ThreadPoolsService.getInstance().submitReturnFuture(invoiceTask);
                        // 其他发票
                        NewRuleSettingTask otherInvoiceTask = new NewRuleSettingTask(invoiceDataMap, dataMap, errorMap, rule, model, rule.getDynamicObjectCollection("entryentity1"), serialno, DraftConstant.XGMNSR_ACCOUNTING_DETAIL, taxrate, "1", RuleSettingConstant.GET_DATE_TYPE_QTSR, date);
                        List<Future<Object>> otherFutures = ThreadPoolsService.getInstance().submitReturnFuture(otherInvoiceTask);
                        // 未开票
                        NewRuleSettingTask ruleSettingTask = new NewRuleSettingTask(invoiceDataMap, dataMap, errorMap, rule, model, rule.getDynamicObjectCollection("entryentity"), serialno, DraftConstant.XGMNSR_ACCOUNTING_DETAIL, taxrate, "", RuleSettingConstant.GET_DATE_TYPE_WKPSR, date);
                        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                        // 发票税额
                        List<Future<Object>> invoiceTaxFutures = null;
                        // The optional tax tasks are submitted only for the flags that are set;
                        // their future lists stay null otherwise.
                        if (invoiceseqs) {
                            NewRuleSettingTask invoiceTaxTask = new NewRuleSettingTask(invoiceDataMap, dataMap, errorMap, rule, model, rule.getDynamicObjectCollection("entryentity2"), serialno, DraftConstant.XGMNSR_INVOICE_DETAIL, taxrate, "2", RuleSettingConstant.GET_DATE_TYPE_ZYSE, date);
                            invoiceTaxFutures = ThreadPoolsService.getInstance().submitReturnFuture(invoiceTaxTask);
                        }
                        List<Future<Object>> otherTaxFutures = null;
                        if (qtfpseqs) {
                            // 其他发票税额
                            NewRuleSettingTask otherInvoiceTaxTask = new NewRuleSettingTask(invoiceDataMap, dataMap, errorMap, rule, model, rule.getDynamicObjectCollection("entryentity11"), serialno, DraftConstant.XGMNSR_ACCOUNTING_DETAIL, taxrate, "11", RuleSettingConstant.GET_DATE_TYPE_QTSE, date);
                            otherTaxFutures = ThreadPoolsService.getInstance().submitReturnFuture(otherInvoiceTaxTask);
                        }
                        List<Future<Object>> wkpseFutures = null;
                        if (wkpseqs) {
                            // 未开票收入税额
                            NewRuleSettingTask wkpseTask = new NewRuleSettingTask(invoiceDataMap, dataMap, errorMap, rule, model, rule.getDynamicObjectCollection("entryentity3"), serialno, DraftConstant.XGMNSR_ACCOUNTING_DETAIL, taxrate, "3", RuleSettingConstant.GET_DATE_TYPE_WKPSE, date);
                            wkpseFutures = ThreadPoolsService.getInstance().submitReturnFuture(wkpseTask);
                        }
                        // 开票线索-发票
                        List<DynamicObject> invoiceList = getFutureList(invoiceFutures);
                        summaryInvoiceList.addAll(invoiceList);
                        BigDecimal invoiceamount = IncomeUtils.getInvoiceTotalAmount(invoiceList, "invoiceamount");
                        // 开票线索-其他序时簿 && 预收账款-其他序时簿
                        List<DynamicObject> otherAccountingList = getFutureList(otherFutures);
                        summaryAccountingList.addAll(otherAccountingList);
                        BigDecimal otherAccount = IncomeUtils.getAccountingAmount(otherAccountingList);
                        // 未开票收入-序时簿
                        List<DynamicObject> accountingList = getFutureList(futures);
                        summaryAccountingList.addAll(accountingList);
                        // 未开票收入序时簿数据
                        BigDecimal accountingamount = IncomeUtils.getAccountingAmount(accountingList);
                        // 发票的税额
                        BigDecimal invoiceTax;
                        // When the rule supplies invoice tax rows, their invoiceamount is copied
                        // into taxamount, and the total invoice tax is summed from invoiceamount.
                        if (invoiceseqs && invoiceTaxFutures != null) {
                            List<DynamicObject> invoiceTaxList = getFutureList(invoiceTaxFutures);
                            summaryInvoiceList.addAll(invoiceTaxList);
                            if (EmptyCheckUtils.isNotEmpty(invoiceTaxList)) {
                                invoiceTaxList.forEach(item -> {
                                    item.set("taxamount", item.get("invoiceamount"));
                                });
                            }
                            invoiceTax = IncomeUtils.getInvoiceTotalAmount(invoiceTaxList, "invoiceamount");
                        } else {
                            // 计算税额，填入发票金额
                            List<DynamicObject> invoiceTaxList = NewRuleSettingUtils.buildTaxDetail(invoiceList, taxrateBig, DraftConstant.XGMNSR_INVOICE_DETAIL, RuleSettingConstant.GET_DATE_TYPE_ZYSE);
                            summaryInvoiceList.addAll(invoiceTaxList);
                            invoiceTax = IncomeUtils.getAccountingTaxAmount(invoiceTaxList);
                        }
                        // 其他发票税额 & 其他序时簿税额
                        BigDecimal otherTax;
                        // Rule-supplied other-invoice tax rows get amount copied into taxamount;
                        // their total is summed from amount.
                        if (qtfpseqs && otherTaxFutures != null) {
                            List<DynamicObject> otherTaxList = getFutureList(otherTaxFutures);
                            summaryAccountingList.addAll(otherTaxList);
                            if (EmptyCheckUtils.isNotEmpty(otherTaxList)) {
                                otherTaxList.forEach(item -> {
                                    item.set("taxamount", item.get("amount"));
                                });
                            }
                            otherTax = IncomeUtils.getAccountingAmount(otherTaxList);
                        } else {
                            // 计算税额，填入序时簿金额
                            List<DynamicObject> otherTaxList = NewRuleSettingUtils.buildTaxDetail(otherAccountingList, taxrateBig, DraftConstant.XGMNSR_ACCOUNTING_DETAIL, RuleSettingConstant.GET_DATE_TYPE_QTSE);
                            summaryAccountingList.addAll(otherTaxList);
                            otherTax = IncomeUtils.getAccountingTaxAmount(otherTaxList);
                        }
                        // 未开票序时簿 税额 & 未开票收入序时簿
                        BigDecimal wkpTax;
                        // The uninvoiced tax total is summed from the fetched rows' amount, and
                        // each row's taxamount is then set from the same field.
                        if (wkpseqs && wkpseFutures != null) {
                            List<DynamicObject> wkpTaxList = getFutureList(wkpseFutures);
                            summaryAccountingList.addAll(wkpTaxList);
                            wkpTax = IncomeUtils.getAccountingAmount(wkpTaxList);
                            if (EmptyCheckUtils.isNotEmpty(wkpTaxList)) {
                                wkpTaxList.forEach(item -> {
                                    item.set("taxamount", item.get("amount"));
                                });
                            }
                        } else {
                            // 计算税额，填入序时簿金额
                            List<DynamicObject> wkpTaxList = NewRuleSettingUtils.buildTaxDetail(accountingList, taxrateBig, DraftConstant.XGMNSR_ACCOUNTING_DETAIL, RuleSettingConstant.GET_DATE_TYPE_WKPSE);
                            summaryAccountingList.addAll(wkpTaxList);
                            wkpTax = IncomeUtils.getAccountingTaxAmount(wkpTaxList);
                        }
                        // 汇总数据
                        summary.set("specialinvoiceamount", invoiceamount);
                        summary.set("specialtaxamount", invoiceTax);
                        summary.set("otherinvoiceamount", otherAccount);
                        summary.set("othertaxamount", otherTax);
                        summary.set("noneinvoiceamount", accountingamount);
                        summary.set("nonetaxamount", wkpTax);
                        // Example: amounts 100, 20 and 30 give 150, and taxes 3, 0.6 and 0.9 give
                        // 4.5. The price-plus-tax field is then 154.5.
                        BigDecimal totalAmount = BigDecimalUtil.addWithHalfUp(invoiceamount, otherAccount, accountingamount);
                        summary.set("totalinvoiceamount", totalAmount);
                        BigDecimal totaltaxamount = BigDecimalUtil.addWithHalfUp(invoiceTax, otherTax, wkpTax);
                        summary.set("totaltaxamount", totaltaxamount);
                        summary.set("pricetaxamount", BigDecimalUtil.addObject(totalAmount, totaltaxamount));
                        summary.set("deadline", deadLine);
                        summaryList.add(summary);
                    }
                }
            }
            // Errors and invoice entry ids from every period and rule are handed to the model
            // once, after all tasks have finished.
            model.addErrorMap(errorMap);
            model.setEntryIds(invoiceDataMap.keySet());
            // 按收入类型将收入细项分组合并
            List<DynamicObject> groupSummaryDataList = IncomeUtils.groupSummaryData("SmallScaleIncomeEngine", model, summaryList);
            // 先删除
            DraftEngineEnum.XGMNSR.deleteIncome(model);
            // 保存
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryInvoiceList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));
        }
        // The elapsed milliseconds cover the early return path too, since logging is skipped only
        // when a confirmation is missing.
        logger.info("结束执行收入引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }
}
