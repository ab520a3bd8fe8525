/*
 * Builds the difference-deduction summary for a draft. The applicable DIFF rules, in the order
 * sortDiffRules gives, are evaluated for every period in the declared range, and each produces one
 * summary row with a current amount and, for ybnsr rules, a deduct amount. Each figure comes from
 * a rule-setting task whose returned detail rows are kept for saving and linked to the summary by
 * a fresh serial number. After all periods are done, errors are attached to the model, old diff
 * data is deleted and both lists go to background save tasks; nothing is deleted or saved when no
 * rule applies.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

/**
 * Engine task that always returns null; the duration of the whole run is logged at the end.
 */
public class DiffDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(DiffDeductionEngine.class);

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行差额扣除引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = this.getEngineModel();
        DraftMetaDataInfo diffDraftMetaData = model.getDraftMetaDataDTO().getDiff();
        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        // As in the deduction engine, "zzs" is stripped before the lookup; a missing value fails
        // here with a NullPointerException.
        String taxpayertype = ((String) model.getCustom().get("taxPayerType"))
                .replace("zzs", "");
        String deadLine = (String) model.getCustom().get("deadLine");
        List<DynamicObject> rules = RuleUtils
                .getSharingAndOrgRules(Long.valueOf(model.getOrgId()),
                        RuleTypeEnum.DIFF, taxpayertype, rulePurpose)
                .get(RuleTypeEnum.DIFF);
        List<DynamicObject> sortedRules = RuleUtils.sortDiffRules(rules);
        // isNotEmpty is false for both a null and an empty rule list, in which case the method
        // only logs and returns.
        if (CollectionUtils.isNotEmpty(sortedRules)) {
            //新建一个汇总列表和汇总数据来源列表
            List<DynamicObject> summaryList = new ArrayList<>(sortedRules.size());
            List<DynamicObject> summaryAccountingList = new ArrayList<>();
            // dataMap and errorMap are shared by every task in the run, while each task gets its
            // own fresh invoice map.
            Map<String, String> dataMap= new ConcurrentHashMap<>();
            Map<String, Map<String, Object>> errorMap= new ConcurrentHashMap<>();
            //按传入的所属期进行规则的遍历
            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(),
                    (String)model.getCustom().get("skssqq"),(String) model.getCustom().get("skssqz"));
            for(String date:dateList) {
                for (DynamicObject rule : sortedRules) {
                    // The serial number ties this summary to the detail rows that its tasks
                    // produce.
                    String serialno = UUID.randomUUID();
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(diffDraftMetaData.getAccountMetaDataName());
                    DynamicObject summary = new DynamicObject(entityType);
                    summary.set("serialno", serialno);
                    // rowno takes the diff type number, which is the same value used below to look
                    // up the rate in IncomeUtils.getDiffRates().
                    summary.set("rowno", rule.getDynamicObject("difftype").get("number"));
                    summary.set("org", model.getOrgId());
                    summary.set("project", rule.get("name"));
                    summary.set("difftype", rule.get("difftype"));
                    summary.set("deductiontype", rule.get("deductiontype"));
                    summary.set("taxperiod", date);
                    summary.set("deadline", deadLine);
                    summary.set("jzjt", rule.get("jzjt"));
                    String diffType = rule.getDynamicObject("difftype").getString("number");
                    //获取本期金额项
                    NewRuleSettingTask ruleSettingTask = new NewRuleSettingTask(new ConcurrentHashMap<>(), dataMap, errorMap, rule, model, rule.getDynamicObjectCollection("entryentity"), serialno
                            , diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL), IncomeUtils.getDiffRates().get(diffType)
                            , "", "currentamount",date);
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                    List<DynamicObject> accountingList = getFutureList(futures);
                    summaryAccountingList.addAll(accountingList);
                    // The returned rows are kept for saving, and their total as computed by
                    // IncomeUtils becomes currentamount.
                    BigDecimal accountingamount = IncomeUtils.getAccountingAmount(accountingList);
                    summary.set("currentamount", accountingamount);

                    // There are three cases. A ybnsr rule without qzkce reads the deduct amount
                    // from entryentity1 with suffix 1, and a ybnsr rule with qzkce reads it from
                    // the current amount's entryentity. Any other taxpayer type leaves
                    // deductamount unset.
                    if ("ybnsr".equals(rule.getString("taxpayertype")) && !rule.getBoolean("qzkce")) {
                        //获取当期抵减项
                        NewRuleSettingTask deductRuleSettingTask = new NewRuleSettingTask(new ConcurrentHashMap<>(), dataMap, errorMap, rule, model, rule.getDynamicObjectCollection("entryentity1"), serialno
                                , diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL), IncomeUtils.getDiffRates().get(diffType)
                                , "1", "deductamount",date);
                        List<Future<Object>> deductFutures = ThreadPoolsService.getInstance().submitReturnFuture(deductRuleSettingTask);
                        List<DynamicObject> deductAccountingList = getFutureList(deductFutures);
                        summaryAccountingList.addAll(deductAccountingList);
                        BigDecimal deductAccountingAmount = IncomeUtils.getAccountingAmount(deductAccountingList);
                        summary.set("deductamount", deductAccountingAmount);
                    }else if("ybnsr".equals(rule.getString("taxpayertype")) && rule.getBoolean("qzkce")){
                        // 获取当期抵减项
                        NewRuleSettingTask ruleSettingTask2 = new NewRuleSettingTask(new ConcurrentHashMap<>(), dataMap, errorMap, rule, model, rule.getDynamicObjectCollection("entryentity"), serialno
                                , diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL), IncomeUtils.getDiffRates().get(diffType)
                                , "", "deductamount",date);
                        List<Future<Object>> futures2 = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask2);
                        List<DynamicObject> accountingList2 = getFutureList(futures2);
                        summaryAccountingList.addAll(accountingList2);
                        BigDecimal accountingamount2 = IncomeUtils.getAccountingAmount(accountingList2);
                        summary.set("deductamount", accountingamount2);
                    }
                    summaryList.add(summary);
                }
            }
            // Errors from all tasks are attached in one step, after every period and rule has run.
            model.addErrorMap(errorMap);
            // Old diff data is removed only at this point, after all new rows are computed and
            // before the save tasks are submitted.
            DraftEngineEnum.YBNSR.deleteDiff(model);
            // Both saves run in the pool without being awaited; detail rows are submitted before
            // summaries.
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        }

        // Elapsed time is in milliseconds since start.
        logger.info("结束执行差额扣除引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }


}
