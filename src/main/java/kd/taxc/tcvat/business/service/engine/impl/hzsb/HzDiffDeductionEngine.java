/*
 * Computes difference-deduction summaries for a summary filer's organizations over one period. For
 * each organization in the custom list it sorts that organization's difference rules and builds
 * one summary row per rule. The row's current amount comes from rule-setting tasks run on the
 * pool, and so does its deduction amount for ybnsr rules. The detail rows those tasks return are
 * kept for saving. After all organizations are processed, existing difference data is deleted and
 * the detail and summary rows are queued for saving.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.NewHzRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

public class HzDiffDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    
    private static Log logger = LogFactory.getLog(HzDiffDeductionEngine.class);

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行差额扣除引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        DraftMetaDataInfo diff = draftMetaDataDTO.getDiff();
        String summaryEntity = diff.getAccountMetaDataName();
        Map<String,String> detailMap = diff.getDetailMetaDataNameMap();
        String rulePurpose = draftMetaDataDTO.getDraftPurpose();
        String taxPayerType = draftMetaDataDTO.getTaxPayerType();

        // There is no taxpayer-type check here. The organization list always comes from
        // hzsbOrgList, or from orglist when that is null or empty, and both are parsed as JSON
        // arrays of ids.
        Object hzsbOrgList = model.getCustom().get("hzsbOrgList");
        String orglistStr;
        if (!CollectionUtils.isEmpty((Collection<?>) hzsbOrgList)) {
            orglistStr = hzsbOrgList.toString();
        } else {
            orglistStr = model.getCustom().get("orglist").toString();
        }
        // Maps each sub-organization id string to its level name; it is read for every
        // organization that has rules.
        Map<String,String> declareMap=(Map<String,String>)model.getCustom().get("declaremap");

        List<Long> orglist = JSON.parseArray(orglistStr, Long.class);
        // Duplicates are removed so that an organization listed twice is not computed and saved
        // twice.
        orglist=orglist.stream().distinct().collect(Collectors.toList());
        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        for (Long suborgid : orglist) {
            List<DynamicObject> rules = RuleUtils.getSharingAndOrgRules(suborgid,RuleTypeEnum.DIFF,"ybnsr",rulePurpose).get(RuleTypeEnum.DIFF);
            List<DynamicObject> sortedRules = RuleUtils.sortDiffRules(rules);
            // 2.1.扣除项目
            if(CollectionUtils.isEmpty(sortedRules)) continue;
            // Created fresh for each organization and shared by the tasks of all its rules. The
            // error map is added to the model once that organization's rules are done.
            Map<String, String> dataMap = new ConcurrentHashMap<>();
            Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();
            String levelName=declareMap.get(suborgid.toString());
            // Level "1" gives declare type "2"; anything else, including a missing level, gives
            // "1".
            String declaretype="1".equals(levelName)?"2":"1";
            for(DynamicObject rule:sortedRules){
                String diffType = rule.getDynamicObject("difftype").getString("number");
                // Each rule gets its own serial number, which is set on the summary and passed to
                // its tasks so that their detail rows carry it.
                String serialno= UUID.randomUUID();
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(summaryEntity);
                DynamicObject summary=new DynamicObject(entityType);
                summary.set("serialno",serialno);
                // The row number is the difference type's number, and the same number selects the
                // rate from IncomeUtils.getDiffRates.
                summary.set("rowno",rule.getDynamicObject("difftype").get("number"));
                summary.set("org", model.getOrgId());
                summary.set("suborg", suborgid);
                summary.set("levelname",levelName);
                summary.set("declaretype",declaretype);
                summary.set("project",rule.get("name"));
                summary.set("difftype",rule.get("difftype"));
                summary.set("deductiontype",rule.get("deductiontype"));
                summary.set("startdate", DateUtils.stringToDate(model.getStartDate()));
                summary.set("enddate", DateUtils.stringToDate(model.getEndDate()));
                summary.set("taxpayertype",taxPayerType);
                summary.set("jzjt",rule.get("jzjt"));
                // 2.1.1.应税行为(当期销售额/价税合计)
                NewHzRuleSettingTask ruleSettingTask = new NewHzRuleSettingTask(new ConcurrentHashMap<>(), suborgid, dataMap,
                        errorMap, rule, model, rule.getDynamicObjectCollection("entryentity"),
                        serialno,detailMap.get(DraftConstant.YBHZ_DIFF_DETAIL), IncomeUtils.getDiffRates().get(diffType), "","currentamount");
                List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                List<DynamicObject> accountingList = getFutureList(futures);
                summaryAccountingList.addAll(accountingList);
                BigDecimal accountingamount = IncomeUtils.getAccountingAmount(accountingList);
                summary.set("currentamount",accountingamount);
                //判断纳税人类型
                if("ybnsr".equals(rule.getString("taxpayertype")) && !rule.getBoolean("qzkce")){
                    // 2.1.2.扣除额(价税合计/税额)
                    NewHzRuleSettingTask deductRuleSettingTask = new NewHzRuleSettingTask(new ConcurrentHashMap<>(), suborgid, dataMap,
                            errorMap, rule, model, rule.getDynamicObjectCollection("entryentity1"),
                            serialno,detailMap.get(DraftConstant.YBHZ_DIFF_DETAIL), IncomeUtils.getDiffRates().get(diffType), "1","deductamount");
                    List<Future<Object>> deductFutures = ThreadPoolsService.getInstance().submitReturnFuture(deductRuleSettingTask);
                    List<DynamicObject> deductAccountingList = getFutureList(deductFutures);
                    summaryAccountingList.addAll(deductAccountingList);
                    BigDecimal deductAccountingAmount = IncomeUtils.getAccountingAmount(deductAccountingList);
                    summary.set("deductamount",deductAccountingAmount);
                }else if("ybnsr".equals(rule.getString("taxpayertype")) && rule.getBoolean("qzkce")){
                    NewHzRuleSettingTask ruleSettingTask2 = new NewHzRuleSettingTask(new ConcurrentHashMap<>(), suborgid, dataMap,
                            errorMap, rule, model, rule.getDynamicObjectCollection("entryentity"),
                            serialno,detailMap.get(DraftConstant.YBHZ_DIFF_DETAIL), IncomeUtils.getDiffRates().get(diffType), "","deductamount");
                    List<Future<Object>> futures2 = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask2);
                    List<DynamicObject> accountingList2 = getFutureList(futures2);
                    summaryAccountingList.addAll(accountingList2);
                    BigDecimal accountingamount2 = IncomeUtils.getAccountingAmount(accountingList2);
                    summary.set("deductamount",accountingamount2);
                }
                summaryList.add(summary);
            }
            // Errors are merged per organization, so an organization skipped for having no rules
            // adds nothing.
            model.addErrorMap(errorMap);
        }
        //清除明细数据
        DraftEngineEnum.YBHZ.deleteDiff(model);
        //保存抵扣明细
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
        //保存抵扣汇总
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        logger.info("结束执行差额扣除引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }
}
