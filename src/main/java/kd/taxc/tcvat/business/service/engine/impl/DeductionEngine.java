/*
 * Builds the input-tax deduction summary for a general-taxpayer draft. For every period in the
 * declared range and every deduction type in the service's ordered type map, it runs the matching
 * deduction rules through rule-setting tasks. These tasks total a count, an amount and a tax
 * figure, and the current-period declared input tax computed from the income account rows is added
 * before one summary row is written. Detail rows and input-service rows gathered along the way
 * share the summary's uuid. All three lists are handed to background save tasks once the loops
 * finish, and earlier deduction data is deleted before anything is computed.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.DeductEngineService;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Engine task whose execute always returns null; its output is the rows it submits for saving, not
 * the return value.
 */
public class DeductionEngine  extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(DeductionEngine.class);

    /**
     * One helper per engine instance; it supplies the ordered type map, the per-period income sums
     * and the summary-row construction used in execute.
     */
    private DeductEngineService deductEngineService = new DeductEngineService();

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行进项抵扣引擎");
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataDTO dto = model.getDraftMetaDataDTO();
        // 草稿用途为 sjjt 时不执行引擎
        if ("sjjt".equals(dto.getDraftPurpose())) {
            // Returns before the deletion below, so for this draft purpose any existing deduction
            // data is left untouched.
            return null;
        }
        List<DynamicObject> deductionSummaryList = new ArrayList<>();
        List<DynamicObject> inputPTServicesList = new ArrayList<>();
        List<DynamicObject> detailList = new ArrayList<>();
        // 删除重新填充最新草稿和发票明细
        DraftEngineEnum.YBNSR.deleteDeduction(model);
        // These concurrent maps are shared by every rule-setting task started in this run, so
        // entries recorded by one task are visible to the tasks that follow.
        Map<String, String> invoiceDataMap = new ConcurrentHashMap<>();
        Map<String, String> dataMap = new ConcurrentHashMap<>();
        Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();
        // Throws NumberFormatException if the model's org id is not numeric.
        Long orgid = Long.parseLong(model.getOrgId());
        List<String> dateList = TaxDeclarationService.getRealQuarter(dto.getDraftPurpose(), model.getOrgId(),
                (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
        // One query fetches the income account rows for all periods at once; incomeJzjtAmount then
        // picks out each period's rows by the taxperiod field.
        DynamicObjectCollection incomeAccountCollection = QueryServiceHelper.query(
                dto.getIncome().getAccountMetaDataName(), "taxperiod,taxamount, jzjt",
                new QFilter[]{new QFilter("org", "=", orgid), new QFilter("taxperiod", "in", dateList)});
        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        // A null taxPayerType fails at the replace call below; the "zzs" text is stripped before
        // the value is used as the rule lookup key.
        String taxPayerType = (String) model.getCustom().get("taxPayerType");
        List<DynamicObject> ruleList = RuleUtils
                .getSharingAndOrgRules(Long.valueOf(model.getOrgId()),
                        RuleTypeEnum.DEDUCT,
                        taxPayerType.replace("zzs", ""),
                        rulePurpose)
                .get(RuleTypeEnum.DEDUCT);
        // Keeps only rules whose deduction type number starts with VAT_JXDK_BQDK and is not in
        // DeductionService.DOWN_DEDUCTION, grouped by that number; for example, two rules of the
        // same type give one map key with a two-element list.
        Map<String, List<DynamicObject>> deductRuleMap = ruleList.stream().filter(d -> d.getDynamicObject("deducttype").getString("number")
                .startsWith("VAT_JXDK_BQDK") && !DeductionService.DOWN_DEDUCTION.contains(d.getDynamicObject("deducttype").getString("number")))
                .collect(Collectors.groupingBy(d -> d.getDynamicObject("deducttype").getString("number")));
        LinkedHashMap<String, String> deductTypeMap = deductEngineService.getDeductTypeMap();
        DraftMetaDataInfo deduction = dto.getDeduction();
        // Output size is periods times types: two periods and five types in the map yield ten
        // summary rows, whether or not any rule matched.
        for (String date : dateList) {
            Map<String, BigDecimal> resultMap = deductEngineService.incomeJzjtAmount(incomeAccountCollection, date, "taxperiod");
            BigDecimal invoiceJzjtSum = resultMap.get("invoiceJzjtSum");
            BigDecimal taxAmountSum = resultMap.get("taxAmountSum");
            for (Map.Entry<String, String> entry : deductTypeMap.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();
                List<DynamicObject> values = deductRuleMap.get(key);
                // The uuid links this summary to the detail and input-service rows produced for
                // the same period and type.
                String uuid = UUID.randomUUID();
                DynamicObject deductionSummary = new DynamicObject(EntityMetadataCache.getDataEntityType(deduction.getAccountMetaDataName()));
                BigDecimal countSum = BigDecimal.ZERO;//数量
                BigDecimal amountSum = BigDecimal.ZERO;//金额
                BigDecimal taxSum = BigDecimal.ZERO;//可抵扣税额 当期
                String ruleName = "";
                // With no matching rules the three sums stay zero and the rule name stays empty,
                // but the summary row is still built and saved.
                if (CollectionUtils.isNotEmpty(values)) {
                    // When several rules share a type, only the first rule's name labels the row.
                    ruleName = values.get(0).getString("name");
                    for (DynamicObject deductRule : values) {
                        // Each rule is evaluated three times against different entry collections
                        // and suffixes: entryentity11 for the count, entryentity for the amount
                        // and entryentity1 for the tax; results add up across rules.
                        countSum = countSum.add(getExecuteCalculateTask(model, detailList, invoiceDataMap, dataMap, errorMap, uuid, deductRule, "entryentity11", "11", "count", date));
                        amountSum = amountSum.add(getExecuteCalculateTask(model, detailList, invoiceDataMap, dataMap, errorMap, uuid, deductRule, "entryentity", "", "amount", date));
                        taxSum = taxSum.add(getExecuteCalculateTask(model, detailList, invoiceDataMap, dataMap, errorMap, uuid, deductRule, "entryentity1", "1", "taxamount", date));
                    }
                }
                //本期申报抵扣进项税额（一般纳税人）
                BigDecimal inputtaxamount = deductEngineService.getBuildYbnsrJzjtAmount(model, inputPTServicesList,
                        deduction, date, invoiceJzjtSum, taxAmountSum, key, uuid);
                // countSum goes through longValue, so any fractional part is dropped; 3.7 becomes
                // 3.
                deductEngineService.buildSummaryObject(model, ruleName, val, uuid, deductionSummary, countSum.longValue(), amountSum, taxSum, inputtaxamount, date);
                deductionSummaryList.add(deductionSummary);
            }
        }
        // Saves are submitted to the pool and not awaited; execute returns null right after.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(deductionSummaryList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(inputPTServicesList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(detailList));
        return null;
    }

    // new execute and future
    private BigDecimal getExecuteCalculateTask(TcvatEngineModel model, List<DynamicObject> detailList,
                                               Map<String, String> invoiceDataMap, Map<String, String> dataMap,
                                               Map<String, Map<String, Object>> errorMap, String uuid,
                                               DynamicObject deductRule, String entryentity, String suffix, String type, String date) throws Exception {
        // The rate argument is null, the period passed is the first seven characters of date, and
        // the detail entity name comes from the deduction metadata's detail map.
        NewRuleSettingTask settingTask = new NewRuleSettingTask(invoiceDataMap, dataMap, errorMap,
                deductRule, model, deductRule.getDynamicObjectCollection(entryentity), uuid, model.getDraftMetaDataDTO().getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL),
                null, suffix, type, date.substring(0,7));
        List<Future<Object>> futureList = ThreadPoolsService.getInstance().submitReturnFuture(settingTask);
        List<DynamicObject> draftDetailList = getFutureList(futureList);
        // The task's rows go into the shared detailList so that they are saved with the summaries
        // at the end.
        detailList.addAll(draftDetailList);
        // Sums the rows' amount field whatever the type argument is, so the count, amount and tax
        // totals are all read from amount; rows of 2 and 3 give 5, and no rows give zero.
        return draftDetailList.stream().map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }


}
