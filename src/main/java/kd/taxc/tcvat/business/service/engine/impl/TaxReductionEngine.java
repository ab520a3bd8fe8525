/*
 * Builds the tax-reduction ledger for one organisation from its own and shared REDUCE rules. For
 * each period returned by getRealQuarter and each rule matching the payer type, a RuleSettingTask
 * runs on the thread pool to produce detail rows, and one summary row is filled from them. Every
 * task receives the same dataMap and errorMap, and the collected errors reach the model once all
 * periods are done. Afterwards the summaries are merged per tax period, existing records are
 * removed through deleteTaxReduce, and detail, summary and merged rows are submitted as three save
 * tasks.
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
import kd.taxc.tcvat.business.service.engine.task.RuleSettingTask;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

/**
 * description: 减免税台账引擎
 */
public class TaxReductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(TaxReductionEngine.class);

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行减免税台账引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataInfo taxReductionMetaData = model.getDraftMetaDataDTO().getTaxReduction();
        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        // Every "zzs" is stripped from the custom taxPayerType; the stripped value is both passed
        // to the rule lookup and compared with each rule's taxpayertype field below.
        String taxpayertype = ((String) model.getCustom().get("taxPayerType")).replace("zzs","");
        Map<RuleTypeEnum, List<DynamicObject>> ruleMap = RuleUtils.getSharingAndOrgRules(Long.valueOf(model.getOrgId()), RuleTypeEnum.REDUCE, taxpayertype, rulePurpose);
        List<DynamicObject> rules = ruleMap.get(RuleTypeEnum.REDUCE);
        // With no REDUCE rules nothing is calculated, deleted or saved, and execute only logs and
        // returns null.
        if(rules != null && rules.size()>0){
            List<DynamicObject> summaryList = new ArrayList<>(rules.size());
            List<DynamicObject> summaryAccountingList = new ArrayList<>();
            Map<String, String> dataMap = new ConcurrentHashMap<>();
            Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();
            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
            for (String date : dateList) {
                for (DynamicObject rule : rules) {
                    // A rule whose taxpayertype differs from the stripped payer type gets neither
                    // a summary nor detail rows.
                    if(!rule.getString("taxpayertype").equals(taxpayertype)){
                        continue;
                    }
                    // A fresh serial number for each period and rule pair goes to both the task
                    // and setCommon for this summary.
                    String serialno = UUID.randomUUID();
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(taxReductionMetaData.getAccountMetaDataName());
                    DynamicObject summary = new DynamicObject(entityType);
                    //按照规则setting算账
                    RuleSettingTask ruleSettingTask = new RuleSettingTask(dataMap,errorMap, rule, model, rule.getDynamicObjectCollection("entryentity"), serialno,
                            taxReductionMetaData.getDetailMetaDataNameMap().get("tcvat_taxreduce_detail"),null, date);
                    // submitReturnFuture hands the task to the pool, and getFutureList gathers its
                    // results as the detail rows of this rule and period.
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                    List<DynamicObject> accountingList = getFutureList(futures);
                    summaryAccountingList.addAll(accountingList);

                    //设置公共字段
                    ReductionUtils.setCommon(model,accountingList, rule, serialno, summary);
                    summary.set("taxperiod",date);
                    summaryList.add(summary);
                }
            }
            model.addErrorMap(errorMap);
            //按纳税期间进行分组
            List<DynamicObject> groupSummaryDataList = ReductionUtils.groupSummaryData("zzsybnsr",model, summaryList);
            // Existing tax-reduction records are deleted before any save task of this run is
            // submitted.
            DraftEngineEnum.YBNSR.deleteTaxReduce(model);
            //保存明细，汇总，按纳税期间合并汇总的台账数据
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));
        }
        logger.info("结束执行减免税台账引擎，耗时："+(System.currentTimeMillis() - start));
        return null;
    }
}
