/*
 * Builds prepayment summary rows from the sharing and organization PERPRE rules and saves them
 * with their detail rows. The rules are sorted first, and if none remain, nothing is deleted or
 * saved. For each date from getRealQuarter and each rule, one NewRuleSettingTask reads the rule's
 * entryentity, its rows are collected, and their total becomes the summary's currentamount. After
 * the loops, errors go to the model, existing prepayment data is deleted, and the detail and
 * summary lists are submitted to background save tasks.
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

public class PerpreEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(PerpreEngine.class);

    @SuppressWarnings("unchecked")
	@Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行独立分次预缴引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataInfo perpreDraftMetaData = model.getDraftMetaDataDTO().getPerpre();
        String rulePurpose = (String)model.getCustom().get("rulePurpose");
        // The "zzs" part is removed from the taxpayer type before the rule lookup.
        String taxpayertype = ((String)model.getCustom().get("taxPayerType")).replace("zzs","");
        String deadLine = (String)model.getCustom().get("deadLine");
        List<DynamicObject> rules = RuleUtils.getSharingAndOrgRules(Long.valueOf(model.getOrgId()), RuleTypeEnum.PERPRE, taxpayertype, rulePurpose).get(RuleTypeEnum.PERPRE);
        List<DynamicObject> sortedRules = RuleUtils.sortPerpreRules(rules);
        // With no rules, old prepayment data is left in place.
        if (CollectionUtils.isNotEmpty(sortedRules)){
            List<DynamicObject> summaryList = new ArrayList<>(sortedRules.size());
            List<DynamicObject> summaryAccountingList = new ArrayList<>();
            Map<String,String> dataMap = new ConcurrentHashMap<>();
            Map<String,Map<String,Object>> errorMap = new ConcurrentHashMap<>();
            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(),model.getOrgId(),(String) model.getCustom().get("skssqq"),(String) model.getCustom().get("skssqz"));
            for (String date : dateList){
                for (DynamicObject rule : sortedRules){
                    // The serial number is shared by this summary and the task that builds its
                    // detail rows.
                    String serialno = UUID.randomUUID();
                    MainEntityType entityType =EntityMetadataCache.getDataEntityType(perpreDraftMetaData.getAccountMetaDataName());
                    DynamicObject summary = new DynamicObject(entityType);
                    summary.set("ruleid",rule.getLong("id"));
                    summary.set("serialno",serialno);
                    summary.set("org",model.getOrgId());
                    summary.set("bizname",rule.get("name"));
                    summary.set("perpreproject",rule.get("perpreproduct"));
                    summary.set("taxperiod",date);
                    summary.set("deadline",deadLine);
                    // A fresh invoice-data map is passed and then discarded, so this engine sets
                    // no entry ids on the model; no tax rate is given and the date type is
                    // "currentamount".
                    NewRuleSettingTask ruleSettingTask = new NewRuleSettingTask(new ConcurrentHashMap<>(),dataMap,errorMap,rule,model, rule.getDynamicObjectCollection("entryentity"),serialno,perpreDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_PERPRE_DETAIL),null, "", "currentamount",date);
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                    // The result is awaited right after submission, so rules run one after another
                    // rather than in parallel.
                    List<DynamicObject> accountingList = getFutureList(futures);
                    summaryAccountingList.addAll(accountingList);
                    BigDecimal accountingamount = IncomeUtils.getAccountingAmount(accountingList);
                    summary.set("currentamount",accountingamount);
                    summaryList.add(summary);
                }
            }
            model.addErrorMap(errorMap);
            // Deletion finishes before the saves are submitted; execute returns before they
            // complete.
            DraftEngineEnum.YBNSR.deletePerpre(model);
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        }
        logger.info("结束执行独立分次预缴引擎，耗时："+(System.currentTimeMillis() - start));
        return null;
    }
}
