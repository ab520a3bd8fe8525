/*
 * Builds the separately accrued input-deduction ledger and skips the whole run when the draft
 * purpose is "nssb". It deletes existing deduction records first and groups the active DEDUCT
 * rules by deduction type number, keeping only "VAT_JXDK_BQDK" types not in
 * DeductionService.DOWN_DEDUCTION. It then reads the income ledger rows for the periods from
 * getRealQuarter. For each period and type group, getExecuteCalculateTask runs count, amount and
 * tax calculations per rule and sums them, and DeductEngineService derives an input tax amount
 * from the period's income totals and builds one summary row. Summaries, the rows gathered in
 * inputPTServicesList and the detail rows are then submitted as three save tasks.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.DeductEngineService;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

public class YbnsrDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(YbnsrDeductionEngine.class);

    /**
     * One DeductEngineService per engine instance serves every period and type group of a run.
     */
    private DeductEngineService deductEngineService = new DeductEngineService();

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行独立计提进项抵扣引擎");
        TcvatEngineModel model = getEngineModel();
        // For draft purpose "nssb" nothing is deleted, calculated or saved.
        if("nssb".equals(model.getDraftMetaDataDTO().getDraftPurpose())){
            return null;
        }
        List<DynamicObject> deductionSummaryList = new ArrayList<>();
        List<DynamicObject> inputPTServicesList = new ArrayList<>();
        List<DynamicObject> detailList = new ArrayList<>();
        // Deletion happens before any rule is read, so a run that finds no matching rules still
        // clears the existing deduction records.
        DraftEngineEnum.YBNSR.deleteDeduction(model);
        DraftMetaDataInfo deductionMetaData = model.getDraftMetaDataDTO().getDeduction();
        Map<String, String> invoiceDataMap = new ConcurrentHashMap<>();
        Map<String, String> dataMap = new ConcurrentHashMap<>();
        Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();
        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        String taxPayerType = (String) model.getCustom().get("taxPayerType");
        Map<RuleTypeEnum, List<DynamicObject>> ruleMap = RuleUtils.getSharingAndOrgRules(Long.valueOf(model.getOrgId()), RuleTypeEnum.DEDUCT, taxPayerType.replace("zzs",""), rulePurpose);
        List<DynamicObject> ruleList = ruleMap.get(RuleTypeEnum.DEDUCT);
        // Example: rules with type numbers VAT_JXDK_BQDK_1, VAT_JXDK_BQDK_1 and VAT_JXDK_DDK_1
        // give one group of two rules, provided that number is not in DOWN_DEDUCTION; the DDK rule
        // fails the prefix test.
        Map<String, List<DynamicObject>> deductRuleMap = ruleList.stream()
                .filter(d -> d.getDynamicObject("deducttype").getString("number").startsWith("VAT_JXDK_BQDK") &&
                        !DeductionService.DOWN_DEDUCTION.contains(d.getDynamicObject("deducttype").getString("number")))
                .collect(Collectors.groupingBy(d -> d.getDynamicObject("deducttype").getString("number")));

        Long orgid = Long.parseLong(model.getOrgId());
        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(),
                model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
        // Income rows for all periods are read in one query; incomeJzjtAmount gets the period and
        // the taxperiod field name to total them per period.
        DynamicObjectCollection incomeAccountCollection = QueryServiceHelper.query(model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(),
                "taxperiod,taxamount, jzjt", new QFilter[]{new QFilter("org", "=", orgid), new QFilter("taxperiod", "in", dateList)});

        for (String date : dateList) {
            Map<String, BigDecimal> resultMap = deductEngineService.incomeJzjtAmount(incomeAccountCollection, date, "taxperiod");
            // The two totals are read by these keys and passed to getBuildYbnsrJzjtAmount for
            // every type group of this period.
            BigDecimal invoiceJzjtSum = resultMap.get("invoiceJzjtSum");
            BigDecimal taxAmountSum = resultMap.get("taxAmountSum");
            // 当前组织当前登记注册类型存在生效的进项抵扣规则
            for (List<DynamicObject> value : deductRuleMap.values()) {
                // One uuid per period and type group is shared by all three calculations of every
                // rule in the group, by the input tax row and by the summary.
                String uuid = UUID.randomUUID();
                DynamicObject deductionSummary = new DynamicObject(EntityMetadataCache.getDataEntityType(deductionMetaData.getAccountMetaDataName()));
                //按规则分别累计份数、金额、税额
                BigDecimal countSum = BigDecimal.ZERO, amountSum = BigDecimal.ZERO, taxSum = BigDecimal.ZERO;
                for (DynamicObject deductRule : value) {
                    // Each rule adds three sums from different entry collections and suffixes:
                    // entryentity11 with "11" for count, entryentity with an empty suffix for
                    // amount, and entryentity1 with "1" for tax. Two rules with counts 2 and 3
                    // give countSum 5.
                    countSum = countSum.add(getExecuteCalculateTask(model, detailList,invoiceDataMap, dataMap, errorMap, uuid, deductRule, "entryentity11", "11","count", date));
                    amountSum = amountSum.add(getExecuteCalculateTask(model, detailList,invoiceDataMap, dataMap, errorMap, uuid, deductRule, "entryentity", "", "amount", date));
                    taxSum = taxSum.add(getExecuteCalculateTask(model, detailList,invoiceDataMap, dataMap, errorMap, uuid, deductRule, "entryentity1", "1","taxamount", date));
                }
                 // The input tax amount and the summary both use the group's first rule, which
                 // always exists because groupingBy creates groups only for present rules.
                 // countSum is passed through longValue, which drops any fraction, so 5.7 becomes
                 // 5.
                 BigDecimal inputtaxamount = deductEngineService.getBuildYbnsrJzjtAmount(model, inputPTServicesList, deductionMetaData, date,
                            invoiceJzjtSum, taxAmountSum, value.get(0).getDynamicObject("deducttype").getString("number"), uuid);
                // 设置汇总billing值
                deductEngineService.buildSummaryObject(model, value.get(0), uuid, deductionSummary, countSum.longValue(), amountSum, taxSum, inputtaxamount,
                        date);
                //将该条抵扣信息放入list单据中
                deductionSummaryList.add(deductionSummary);
            }
        }
        // The saves go to the pool through submit, and execute returns without reading their
        // results.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(deductionSummaryList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(inputPTServicesList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(detailList));
        return null;
    }
    /**
     * Runs one NewRuleSettingTask on the thread pool for the given entry collection, suffix and
     * result type, appends the resulting detail rows to the caller's detailList and returns the
     * sum of their amount fields, or zero when there are none. The period is cut to its first
     * seven characters, which needs a string of at least seven characters and leaves the year and
     * month of a yyyy-MM-dd value.
     */
    private BigDecimal getExecuteCalculateTask(TcvatEngineModel model, List<DynamicObject> detailList, 
            Map<String, String> invoiceDataMap, Map<String, String> dataMap,
            Map<String, Map<String, Object>> errorMap, String uuid,
            DynamicObject deductRule, String entryentity, String suffix, String type, String date) throws Exception {

        NewRuleSettingTask settingTask = new NewRuleSettingTask(invoiceDataMap, dataMap, errorMap, deductRule, model,
                deductRule.getDynamicObjectCollection(entryentity), uuid,
                model.getDraftMetaDataDTO().getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL),
                null, suffix, type, date.substring(0, 7));

        List<Future<Object>> futureList = ThreadPoolsService.getInstance().submitReturnFuture(settingTask);
        List<DynamicObject> draftDetailList = getFutureList(futureList);
        detailList.addAll(draftDetailList);

        BigDecimal resultSum = draftDetailList.stream().map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return resultSum;

    }
}
