/*
 * Builds the tax reduction summary ledger for each declaring organization and saves it together
 * with its detail rows. For every organization and each REDUCE rule that applies to it, execute
 * runs an HzRuleSettingTask on the shared thread pool and blocks until its futures finish.
 * setCommon then turns the returned detail rows into one summary record whose current amount is
 * their sum. The summaries, their details and the grouped summaries derived from them are queued
 * for saving only after DraftEngineEnum.YBHZ.deleteTaxReduce has run, and execute returns null
 * without waiting for those saves.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.impl.utils.ReductionUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.HzRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

/**
 * 减免税/其他减免税合计
 */
public class YbhzTaxReductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    private static Log logger = LogFactory.getLog(YbhzTaxReductionEngine.class);

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行减免税台账引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        DraftMetaDataInfo taxReduction = draftMetaDataDTO.getTaxReduction();
        String summaryEntity = taxReduction.getAccountMetaDataName();
        Map<String, String> detailMap = taxReduction.getDetailMetaDataNameMap();
        String rulePurpose = draftMetaDataDTO.getDraftPurpose();
        // 一般纳税人/小规模纳税人
        String taxPayerType = draftMetaDataDTO.getTaxPayerType();
        // 上月最后一天
        Date lastMonthLastDay = DateUtils.stringToDate(model.getEndDate());
        // 上月第一天
        Date lastMonthFirstDay = DateUtils.stringToDate(model.getStartDate());
        // A non-empty hzsbOrgList collection takes precedence. When it is null or empty, the
        // "orglist" entry is used instead, and either value's toString must be JSON array text of
        // ids.
        Object hzsbOrgList = model.getCustom().get("hzsbOrgList");
        String orglistStr;
        if (!CollectionUtils.isEmpty((Collection<?>) hzsbOrgList)) {
            orglistStr = hzsbOrgList.toString();
        } else {
            // 应申报组织
            orglistStr = model.getCustom().get("orglist").toString();
        }
        List<Long> orglist = JSON.parseArray(orglistStr, Long.class);
        // Duplicates are removed and the first order is kept, so [101, 102, 101] becomes [101,
        // 102] and no organization is summarized twice.
        orglist = orglist.stream().distinct().collect(Collectors.toList());
        // 总机构分支机构
        Map<String, String> suborgDeclarationMap = (Map<String, String>) model.getCustom().get("declaremap");
        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        for (Long suborgid : orglist) {
            // An organization with no REDUCE rule for "ybnsr" and this draft purpose is skipped,
            // so it adds no summary and no error map.
            List<DynamicObject> rules = RuleUtils.getSharingAndOrgRules(suborgid, RuleTypeEnum.REDUCE, "ybnsr", rulePurpose).get(RuleTypeEnum.REDUCE);
            if (rules == null || rules.size() <= 0) {
                continue;
            }
            // All rule tasks of one organization share these maps, which are concurrent because
            // the tasks run on pool threads. The error map is handed to the model once all of that
            // organization's rules are done.
            Map<String, String> dataMap = new ConcurrentHashMap<>();
            Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();
            for (DynamicObject rule : rules) {
                // Each rule gets a fresh serial number, which is passed both to its task and to
                // its summary to tie the summary to that task's detail rows.
                String serialno = UUID.randomUUID();
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(summaryEntity);
                DynamicObject summary = new DynamicObject(entityType);
                HzRuleSettingTask ruleSettingTask = new HzRuleSettingTask(suborgid, suborgDeclarationMap, dataMap, errorMap, rule, model,
                        rule.getDynamicObjectCollection("entryentity"), serialno, detailMap.get(DraftConstant.YBHZ_TAX_REDUCTION_DETAIL), null, true);
                // Reading the futures straight after submitting makes each rule finish before the
                // next one starts, so accountingList holds only this rule's rows when setCommon
                // sums them.
                List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                List<DynamicObject> accountingList = getFutureList(futures);
                summaryAccountingList.addAll(accountingList);
                setCommon(suborgid, suborgDeclarationMap, model, accountingList, rule, serialno, summary);
                summary.set("startdate", lastMonthFirstDay);
                summary.set("enddate", lastMonthLastDay);
                summaryList.add(summary);
            }
            model.addErrorMap(errorMap);
        }
        // This runs before any save task is queued, so the rows below are submitted only after it
        // returns.
        DraftEngineEnum.YBHZ.deleteTaxReduce(model);
        // Grouping works on the in-memory summaries, so it has to follow the loop that fills
        // summaryList.
        List<DynamicObject> groupSummaryDataList = ReductionUtils.groupSummaryData(taxPayerType, model, summaryList);
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));
        logger.info("结束执行减免税台账引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }

    /**
     * Fills one summary from the rule, the organization's level in the declaration map and the
     * model. The current amount is the total of the "amount" field over the rule's detail rows,
     * while creator, modifier and both dates come from the current request user and the clock.
     */
    public void setCommon(Long suborgid, Map<String, String> suborgDeclarationMap, EngineModel model, List<DynamicObject> accountingList, DynamicObject rule, String serialno, DynamicObject dynamicObject) {
        String levename = suborgDeclarationMap.get(String.valueOf(suborgid));
        dynamicObject.set("serialno", serialno);
        dynamicObject.set("org", model.getOrgId());
        dynamicObject.set("suborg", suborgid);
        // A level name of "1" gives declare type "2". Any other value gives "3", including null
        // when the organization is absent from the map.
        dynamicObject.set("declaretype", "1".equals(levename) ? "2" : "3");
        dynamicObject.set("levelname", levename);
        dynamicObject.set("description", rule.getString("name"));
        dynamicObject.set("ruleid", rule.get("id"));
        // The reduction type's id, code and name all come from the rule's "deductiontype"
        // reference.
        dynamicObject.set("taxreductionid", rule.getDynamicObject("deductiontype").get("id"));
        dynamicObject.set("taxreductioncode", rule.getDynamicObject("deductiontype").get("number"));
        dynamicObject.set("taxreductionname", rule.getDynamicObject("deductiontype").getString("name"));
        dynamicObject.set("taxreductiontype", rule.getString("reductiontype"));
        BigDecimal totalAmount = IncomeUtils.getInvoiceTotalAmount(accountingList, "amount");
        dynamicObject.set("currentamount", totalAmount);
        dynamicObject.set("creater", RequestContext.get().getUserId());
        dynamicObject.set("createdate", new Date());
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        dynamicObject.set("modifydate", new Date());
        dynamicObject.set("deadline", model.getCustom().get("deadLine"));
        dynamicObject.set("taxpayertype", model.getCustom().get("taxPayerType"));
    }

}
