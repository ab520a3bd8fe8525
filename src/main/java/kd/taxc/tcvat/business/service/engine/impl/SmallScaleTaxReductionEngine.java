/*
 * Builds the small-scale VAT tax-reduction ledger. It loads shared and organisation reduction
 * rules, and for each tax period and each rule except one excluded deduction type, runs a
 * rule-setting task for detail rows and fills a summary row from them through
 * ReductionUtils.setCommon. Summaries are then grouped, the old ledger is deleted, and detail,
 * summary and grouped rows are submitted for saving.
 */
package kd.taxc.tcvat.business.service.engine.impl;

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
import kd.taxc.tcvat.business.service.engine.impl.utils.ReductionUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.SmallScaleRuleSettingTask;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

/**
 * @Description 小规模减免税台账引擎
 */

public class SmallScaleTaxReductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    private static Log logger = LogFactory.getLog(SmallScaleTaxReductionEngine.class);

    /**
     * Always returns null. When no reduction rules are found, nothing is deleted or saved.
     */
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行减免税台账引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        //初始化变量
        DraftMetaDataInfo taxReductionMetaData = model.getDraftMetaDataDTO().getTaxReduction();
        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        //税款所属期  小规模取税款所属期
        List<String> dateList = new ArrayList<>();
        // Small-scale taxpayers take their periods from the filing range; any other taxpayer type
        // uses the single taxperiod value from the custom map.
        if ("zzsxgmnsr".equals(model.getCustom().get("taxPayerType"))) {
            dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
        } else {
            dateList.add(model.getCustom().get("taxperiod").toString());
        }
        //获取共享及组织范围内的减免类型规则
        List<DynamicObject> rules = RuleUtils.getSharingAndOrgRules(Long.valueOf(model.getOrgId()), RuleTypeEnum.REDUCE, ((String) model.getCustom().get("taxPayerType")).replace("zzs", ""), rulePurpose).get(RuleTypeEnum.REDUCE);
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        if (rules != null && rules.size() > 0) {
            List<DynamicObject> summaryList = new ArrayList<>(rules.size());
            List<DynamicObject> groupSummaryDataList = new ArrayList<>(rules.size());
            for (String taxperiod : dateList) {
                //初始化变量
                Map<String, String> dataMap = new ConcurrentHashMap<>();
                Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();
                for (DynamicObject rule : rules) {
                    // 跳过该减免类型，不生成台账
                    if (rule.getLong("deductiontype.id") == 790468283538082818L) {
                        continue;
                    }
                    //填充业务字段
                    String serialno = UUID.randomUUID();
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(taxReductionMetaData.getAccountMetaDataName());
                    DynamicObject summary = new DynamicObject(entityType);
                    summary.set("taxperiod", taxperiod);
                    //计算表体数据
                    SmallScaleRuleSettingTask ruleSettingTask = new SmallScaleRuleSettingTask(dataMap, errorMap, rule, model, rule.getDynamicObjectCollection("entryentity"), serialno
                            , taxReductionMetaData.getDetailMetaDataNameMap().get("tcvat_taxreduce_detail"), null, taxperiod);
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                    // Results are collected before the next rule's task is submitted, so rules
                    // within a period are handled one after another.
                    List<DynamicObject> accountingList = getFutureList(futures);
                    summaryAccountingList.addAll(accountingList);
                    ReductionUtils.setCommon(model, accountingList, rule, serialno, summary);
                    summaryList.add(summary);
                }
                model.addErrorMap(errorMap);
            }
            // The grouping always uses the small-scale key, whatever taxpayer type drove the
            // period list above.
            groupSummaryDataList.addAll(ReductionUtils.groupSummaryData("zzsxgmnsr", model, summaryList));
            //先删除底稿台账数据
            DraftEngineEnum.XGMNSR.deleteTaxReduce(model);
            //保存底稿台账数据
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));
        }
        logger.info("结束执行减免税台账引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }
}
