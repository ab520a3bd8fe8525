/*
 * Computes input-tax deduction summaries for one filing period, for one organization or, for
 * summary filers, for a list of sub-organizations. execute works out which organizations to
 * process and reads the income account totals and the confirmed policy's organization levels. For
 * each organization it groups the current-period deduction rules by deduction type and runs
 * calculation tasks, and their detail rows are summed into one summary row per group.
 * getExecuteCalculateTask runs one task and collects its rows, and setCommon fills the summary
 * row. All rows are built in memory first; then the old deduction data is deleted and the new rows
 * are queued for saving.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.DeductEngineService;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.NewHzRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

/**
 * Engine task whose execute returns null on every path, so its output is the rows it saves, not
 * the return value.
 */
public class HzDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(HzDeductionEngine.class);

    /**
     * Helper that computes the income carry-forward totals and each group's input tax amount.
     */
    private DeductEngineService deductEngineService=new DeductEngineService();
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行汇总计提进项抵扣引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        DraftMetaDataInfo deductionMetaData = draftMetaDataDTO.getDeduction();
        // Drafts whose purpose is "nssb" are skipped entirely, so nothing is deleted or saved for
        // them.
        if("nssb".equals(draftMetaDataDTO.getDraftPurpose())) return null;
        List<Long> orglist=new ArrayList<>();
        Map<String,String> declareTypeMap=new HashMap<>();
        // For these three payer types the organization list comes from the custom data. Any other
        // type processes only the model's own organization, and declareTypeMap stays empty.
        if("zzsybnsr_ybhz".equals(model.getCustom().get("taxPayerType"))|| "zzsybnsr_hz_zjg".equals(model.getCustom().get("taxPayerType"))|| "zzsybnsr_yz_zjg".equals(model.getCustom().get("taxPayerType"))){
            Object hzsbOrgList = model.getCustom().get("hzsbOrgList");
            String orglistStr;
            // CollectionUtils.isEmpty treats null as empty, so a missing hzsbOrgList falls back to
            // orglist. Either value is parsed as a JSON array of ids and duplicates are dropped in
            // first-seen order, e.g. [10,11,10] becomes [10,11].
            if (!CollectionUtils.isEmpty((Collection<?>) hzsbOrgList)) {
                orglistStr = hzsbOrgList.toString();
            } else {
                orglistStr = model.getCustom().get("orglist").toString();
            }
            orglist=JSON.parseArray(orglistStr, Long.class).stream().distinct().collect(Collectors.toList());
            declareTypeMap=(Map<String,String>)model.getCustom().get("declaremap");
        }else {
            orglist.add(Long.valueOf(model.getOrgId()));
        }
        // An empty list means there is no organization to process, so the engine stops before any
        // query or deletion.
        if (orglist.isEmpty()) {
            return null;
        }

        List<DynamicObject> deductionSummaryList = new ArrayList<>();

        List<DynamicObject> detailList = new ArrayList<>();
        
        List<DynamicObject> inputPTServicesList = new ArrayList<>();

        // Passed to every calculation task of this run; concurrent maps are used because the tasks
        // run on pool threads.
        Map<String, String> invoiceDataMap = new ConcurrentHashMap<>();
        Map<String, String> dataMap = new ConcurrentHashMap<>();
        Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();

        // The income query filters on the model's own organization only, so the income totals
        // below are the same for every sub-organization and group.
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(model.getOrgId()));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        QFilter dateFilter = new QFilter("startdate", QCP.equals, startDate)
                .and(new QFilter("enddate", QCP.equals, endDate));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", QCP.equals, model.getCustom().get("taxpayertype"));

        DynamicObjectCollection incomeAccountCollection = QueryServiceHelper.query(
                model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(), "startdate,taxamount, jzjt",
                new QFilter[] { orgFilter.and(dateFilter), taxpayertypeFilter });
        // Totals the income rows by their startdate against the first seven characters of the
        // start date string. The two resulting sums are passed to every group's input tax
        // calculation.
        Map<String, BigDecimal> resultMap = deductEngineService.incomeJzjtAmount(incomeAccountCollection,
                model.getStartDate().substring(0, 7), "startdate");
        BigDecimal invoiceJzjtSum = resultMap.get("invoiceJzjtSum");
        BigDecimal taxAmountSum = resultMap.get("taxAmountSum");

        logger.info("resultMap===={}==={}",resultMap.get("invoiceJzjtSum").toString(),resultMap.get("taxAmountSum").toString());
        DynamicObject dynamicObject = TcvatDraftService.loadPolicyConfirm(draftMetaDataDTO.getDraftPurpose(),
                draftMetaDataDTO.getTaxPayerType(), draftMetaDataDTO.getTemplateType(), model.getOrgId(),
                model.getStartDate(), model.getEndDate());
        // Without a confirmed policy there are no organization levels, so nothing is computed or
        // deleted.
        if (dynamicObject == null) return null;
        DynamicObjectCollection hzPlanCollection = dynamicObject.getDynamicObjectCollection("hzentryentity");
        // Maps each assigned organization id to its level name; if an organization appears twice,
        // the first row wins.
        Map<String, String> orgToLeveMap = hzPlanCollection.stream()
                .collect(Collectors.toMap(k -> k.getDynamicObject("assignorg").getString("id"),
                        v -> v.getString("levelname"), (k1, k2) -> k1));

        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        Map<String, String> suborgDeclarationMap=(Map<String, String>)model.getCustom().get("declaremap");
        // Each organization is handled on its own, and an organization with no matching rules
        // contributes no rows.
        for (Long suborg : orglist) {
            List<DynamicObject> allRuleList = RuleUtils
                    .getSharingAndOrgRules(suborg, RuleTypeEnum.DEDUCT, "ybnsr", rulePurpose)
                    .get(RuleTypeEnum.DEDUCT);
            // 汇总计提规则
            List<DynamicObject> deductRuleList = allRuleList.stream().filter(
                    d -> d.getDynamicObject("deducttype").getString("number").startsWith("VAT_JXDK_BQDK")
                            // 排除下游抵扣的部分
                            && !DeductionService.DOWN_DEDUCTION
                            .contains(d.getDynamicObject("deducttype").getString("number")))
                    .collect(Collectors.toList());
            if (null == deductRuleList || deductRuleList.size() <= 0) {
                continue;
            }
            // 按抵扣类型分组
            Map<String, List<DynamicObject>> deductRuleMap = deductRuleList.stream()
                    .collect(Collectors.groupingBy(d -> d.getDynamicObject("deducttype").getString("number")));
            // One summary row per deduction type. All rules of that type share one uuid, which is
            // set on the summary and passed to every task, so the detail rows carry it too.
            for (List<DynamicObject> ruleList : deductRuleMap.values()) {
                String uuid = UUID.randomUUID();
                DynamicObject deductionSummary = new DynamicObject(
                        EntityMetadataCache.getDataEntityType(deductionMetaData.getAccountMetaDataName()));
                BigDecimal countSum = BigDecimal.ZERO;
                BigDecimal amountSum =BigDecimal.ZERO;
                BigDecimal taxSum = BigDecimal.ZERO;
                // Each rule is run three times over different entry collections: entryentity11
                // feeds the count, entryentity the amount and entryentity1 the tax. Every call
                // returns the sum of the amount field of the detail rows it produced, e.g. two
                // count rows with amounts 3 and 2 give a count of 5.
                for (DynamicObject deductRule : ruleList) {
                    countSum = countSum.add(getExecuteCalculateTask(model, detailList, invoiceDataMap, dataMap,
                            errorMap, uuid, deductRule, "entryentity11", "11", "count", suborg, suborgDeclarationMap));
                    amountSum = amountSum.add(getExecuteCalculateTask(model, detailList, invoiceDataMap, dataMap,
                            errorMap, uuid, deductRule, "entryentity", "", "amount", suborg, suborgDeclarationMap));
                    taxSum = taxSum.add(getExecuteCalculateTask(model, detailList, invoiceDataMap, dataMap, errorMap,
                            uuid, deductRule, "entryentity1", "1", "taxamount", suborg,suborgDeclarationMap));
                }
                // Uses only the group's first rule, together with the run-wide income sums and the
                // same uuid. It receives inputPTServicesList, whose rows are saved along with the
                // rest.
                BigDecimal inputtaxamount = deductEngineService.getBuildHZJzjtAmount(model, declareTypeMap, inputPTServicesList,invoiceJzjtSum, taxAmountSum,
                        ruleList.get(0), uuid,suborg);
                // The count sum is passed as longValue, so a fractional sum such as 4.6 is stored
                // as 4.
                setCommon(model, ruleList.get(0), uuid, deductionSummary, countSum.longValue(), amountSum, taxSum,
                        inputtaxamount, suborg, orgToLeveMap);
                deductionSummaryList.add(deductionSummary);
            }
        }

        // The old deduction data is deleted before the new rows are queued, so both sets do not
        // sit side by side for the period. Any failure marks the transaction for rollback and is
        // rethrown.
        try (TXHandle h = TX.required()) {
            try {
                // 清除进项抵扣规则执行明细信息
                DraftEngineEnum.YBHZ.deleteDeduction(model);
                // 保存进项抵扣汇总信息
                ThreadPoolsService.getInstance().submit(new PartitionSaveTask(deductionSummaryList));
                ThreadPoolsService.getInstance().submit(new PartitionSaveTask(inputPTServicesList));
                // 保存进项抵扣明细数据
                ThreadPoolsService.getInstance().submit(new PartitionSaveTask(detailList));
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        logger.info("结束执行进项抵扣引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }

    /**
     * Builds one rule-setting task for a single entry collection of one rule, submits it to the
     * pool and gathers its result rows through getFutureList. The rows are appended to the
     * caller's detailList and their amount fields summed; an empty result yields zero.
     */
    private BigDecimal getExecuteCalculateTask(TcvatEngineModel model, List<DynamicObject> detailList,
                                          Map<String, String> invoiceDataMap, Map<String, String> dataMap,
                                          Map<String, Map<String, Object>> errorMap, String uuid,
                                          DynamicObject deductRule, String entryentity,String suffix,String type,Long suborg,Map<String,String> suborgDeclarationMap) throws Exception {
        // 规则设置任务
        NewHzRuleSettingTask amountSettingTask = new NewHzRuleSettingTask(invoiceDataMap, suborg, dataMap, errorMap,
                deductRule, model,
                deductRule.getDynamicObjectCollection(entryentity), uuid,
                model.getDraftMetaDataDTO().getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBHZ_DEDUCT_DETAIL), null,suffix,type,suborgDeclarationMap);
        List<Future<Object>> futureList = ThreadPoolsService.getInstance().submitReturnFuture(amountSettingTask);
        List<DynamicObject> draftDetailList = getFutureList(futureList);
        detailList.addAll(draftDetailList);
        BigDecimal resultSum = draftDetailList.stream().map(s -> s.getBigDecimal("amount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return resultSum;
    }

    /**
     * Copies the period, totals, rule name and deduction type id onto the summary row. The model's
     * organization goes into org and the processed organization into suborg.
     */
    private void setCommon(EngineModel engineModel, DynamicObject deductRule, String uuid,
                           DynamicObject dynamicObject, Long summaryCount, BigDecimal totalAmount,
                           BigDecimal totalTaxAmount, BigDecimal inputtaxamount,Long suborg,Map<String,String> orgToLeveMap) {
        dynamicObject.set("serialno", uuid);
        dynamicObject.set("description", deductRule.getString("name"));
        dynamicObject.set("org", engineModel.getOrgId());
        dynamicObject.set("suborg", suborg);
        // Looks up the level by the suborg id string; an organization absent from the policy's
        // plan gets a null level.
        String level = orgToLeveMap.get(suborg.toString());
        dynamicObject.set("levelname", level);

        // Level "1" maps to declare type "2"; every other level, including null, maps to "1".
        dynamicObject.set("declaretype", "1".equals(level) ? "2" : "1");
        dynamicObject.set("startdate", DateUtils.stringToDate(engineModel.getStartDate()));
        dynamicObject.set("enddate", DateUtils.stringToDate(engineModel.getEndDate()));
        dynamicObject.set("count", summaryCount);
        dynamicObject.set("amount", totalAmount);
        dynamicObject.set("taxAmount", totalTaxAmount);
        dynamicObject.set("inputtaxamount",inputtaxamount);

        dynamicObject.set("deductiontype", deductRule.getDynamicObject("deducttype").getLong("id"));
        dynamicObject.set("taxpayertype", engineModel.getCustom().get("taxPayerType"));
    }

}
