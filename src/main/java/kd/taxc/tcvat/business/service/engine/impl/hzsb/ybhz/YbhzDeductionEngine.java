/*
 * Builds the input-tax deduction summary for a VAT draft and replaces the stored deduction data
 * with it. execute first settles which orgs are in scope and reads the period's input-ledger
 * totals once. For each deduction type and each org it runs the matching rules through
 * getExecuteCalculateTask three times (count, amount, tax) and asks DeductEngineService for the
 * adjusted tax. setCommon then turns those totals into one summary row per type. Summary,
 * service-list and detail rows gather in three lists and are saved only after every type is done,
 * inside one transaction that first deletes the old deduction data.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.DeductEngineService;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.NewHzRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections4.CollectionUtils;

public class YbhzDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    private static Log logger = LogFactory.getLog(YbhzDeductionEngine.class);

    private DeductEngineService deductEngineService = new DeductEngineService();

    @Override
    protected DynamicObject execute() throws Exception {
        //进项抵扣引擎
        logger.info("开始执行进项抵扣引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        // 草稿用途为sjjt时不执行
        if ("sjjt".equals(model.getDraftMetaDataDTO().getDraftPurpose())) {
            return null;
        }
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        DraftMetaDataInfo deduction = draftMetaDataDTO.getDeduction();
        // These three maps are handed to every rule task, and those tasks run on pool threads, so
        // concurrent maps are used.
        Map<String, String> invoiceDataMap = new ConcurrentHashMap<>();
        Map<String, String> dataMap = new ConcurrentHashMap<>();
        Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();
        // 进项抵扣表台账数据
        List<DynamicObject> deductionSummaryList = new ArrayList<>(16);
        // 服务清单表台账数据
        List<DynamicObject> inputPTServicesList = new ArrayList<>();
        // 处理组织列表
        List<Long> orglist = new ArrayList<>();
        Map<String, String> declareTypeMap = new HashMap<>();
        // 汇总纳税时取汇总组织列表，否则只取当前组织
        if ("zzsybnsr_ybhz".equals(model.getCustom().get("taxPayerType")) || "zzsybnsr_hz_zjg".equals(model.getCustom().get("taxPayerType"))
                || "zzsybnsr_yz_zjg".equals(model.getCustom().get("taxPayerType"))) {
            String orglistStr;
            Object hzsbOrgList = model.getCustom().get("hzsbOrgList");
            // CollectionUtils.isEmpty treats null as empty, so a missing hzsbOrgList also falls
            // back to the orglist setting.
            if (!CollectionUtils.isEmpty((Collection<?>)hzsbOrgList)) {
                orglistStr = hzsbOrgList.toString();
            } else {
                orglistStr = model.getCustom().get("orglist").toString();
            }
            // The collection's text form is parsed as a JSON array of ids and duplicates are
            // dropped, e.g. [101, 102, 101] becomes [101, 102], so no org's rules are counted
            // twice.
            orglist = JSON.parseArray(orglistStr, Long.class).stream().distinct().collect(Collectors.toList());
            declareTypeMap = (Map<String, String>) model.getCustom().get("declaremap");
        } else {
            // For any other taxpayer type, only the model's own org is processed.
            orglist.add(Long.parseLong(model.getOrgId()));
        }
        // With no orgs, the method returns before the transaction, so no old data is deleted and
        // no rows are saved.
        if (orglist.isEmpty()) {
            return null;
        }
        // 处理规则明细
        List<DynamicObject> detailList = new ArrayList<>();
        // The ledger query filters on the model's org only, not on each sub-org, and matches the
        // period by exact start and end dates.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        QFilter dateFilter = new QFilter("startdate", "=", startDate).and(new QFilter("enddate", "=", endDate));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", model.getCustom().get("taxpayertype"));
        // 进项台账
        DynamicObjectCollection incomeAccountCollection = QueryServiceHelper.query(model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(), "startdate,taxamount, jzjt", new QFilter[]{orgFilter.and(dateFilter), taxpayertypeFilter});
        // The start date string must be at least seven characters long, because its first seven
        // characters (the year-month part) are passed as the period key.
        Map<String, BigDecimal> resultMap = deductEngineService.incomeJzjtAmount(incomeAccountCollection, model.getStartDate().substring(0, 7), "startdate");
        BigDecimal invoiceJzjtSum = resultMap.get("invoiceJzjtSum");
        BigDecimal taxAmountSum = resultMap.get("taxAmountSum");
        logger.info("resultMap===={}==={}", resultMap.get("invoiceJzjtSum").toString(), resultMap.get("taxAmountSum").toString());
        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        // 子组织对应的申报主体
        Map<String, String> suborgDeclarationMap = (Map<String, String>) model.getCustom().get("declaremap");
        // 按业务类型遍历
        LinkedHashMap<String, String> deductTypeMap = deductEngineService.getDeductTypeMap();
        // deductTypeMap is a LinkedHashMap, so summary rows are produced in the order of its
        // entries.
        for (Map.Entry<String, String> entry : deductTypeMap.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();
            // A summary row is created for every type, even when no org has a rule for it; such a
            // row keeps zero totals and an empty description.
            DynamicObject deductionSummary = new DynamicObject(EntityMetadataCache.getDataEntityType(deduction.getAccountMetaDataName()));
            // 当前扣除类型下所有组织的合计值
            BigDecimal countSum = BigDecimal.ZERO;
            BigDecimal amountSum = BigDecimal.ZERO;
            BigDecimal taxSum = BigDecimal.ZERO;
            BigDecimal inputtaxamount = BigDecimal.ZERO;

            String ruleName = "";
            // One serial number per deduction type is shared by the summary row and by every
            // detail and service row built for that type, which links them together.
            String uuid = UUID.randomUUID();
            // 按子组织查询共享规则及组织规则
            for (Long suborg : orglist) {
                Map<RuleTypeEnum, List<DynamicObject>> sharingAndOrgRulesMap = RuleUtils.getSharingAndOrgRules(suborg, RuleTypeEnum.DEDUCT, "ybnsr", rulePurpose);
                List<DynamicObject> allRuleList = sharingAndOrgRulesMap.get(RuleTypeEnum.DEDUCT);
                // 过滤出本期抵扣类规则，排除DOWN_DEDUCTION中的类型
                List<DynamicObject> deductRuleList = allRuleList.stream()
                        .filter(d -> d.getDynamicObject("deducttype").getString("number").startsWith("VAT_JXDK_BQDK") && !DeductionService.DOWN_DEDUCTION.contains(d.getDynamicObject("deducttype").getString("number")))
                        .collect(Collectors.toList());
                // Rules are grouped by deduct-type number, so the lookup below returns null when
                // this org has no rule of the current type.
                Map<String, List<DynamicObject>> deductRuleMap = deductRuleList.stream().collect(Collectors.groupingBy(d -> d.getDynamicObject("deducttype").getString("number")));
                List<DynamicObject> ruleList = deductRuleMap.get(key);
                if (CollectionUtils.isNotEmpty(ruleList)) {
                    // ruleName is overwritten by each org that has rules, so the summary
                    // description comes from the last such org in orglist.
                    ruleName = ruleList.get(0).getString("name");
                    for (DynamicObject deductRule : ruleList) {
                        // 计算公式定义行最后一级明细发票份数的合计值
                        countSum = countSum.add(getExecuteCalculateTask(model, detailList, invoiceDataMap, dataMap, errorMap, uuid, deductRule, "entryentity11", "11", "count", suborg, suborgDeclarationMap, val));
                        // 计算公式定义行最后一级明细的合计值
                        amountSum = amountSum.add(getExecuteCalculateTask(model, detailList, invoiceDataMap, dataMap, errorMap, uuid, deductRule, "entryentity", "", "amount", suborg, suborgDeclarationMap, val));
                        // 计算公式定义行最后一级明细的合计值
                        taxSum = taxSum.add(getExecuteCalculateTask(model, detailList, invoiceDataMap, dataMap, errorMap, uuid, deductRule, "entryentity1", "1", "taxamount", suborg, suborgDeclarationMap, val));
                    }
                    // 计算本期调整抵扣税额
                    inputtaxamount = inputtaxamount.add(deductEngineService.getBuildHZJzjtAmount(
                            model, declareTypeMap, inputPTServicesList, invoiceJzjtSum, taxAmountSum, ruleList.get(0), uuid, suborg));
                }
            }
            // 设置汇总行字段
            setCommon(model, ruleName, val, uuid, deductionSummary, countSum.longValue(), amountSum, taxSum, inputtaxamount);
            // Only the summary row is added here; detail rows were already appended to detailList
            // inside getExecuteCalculateTask.
            deductionSummaryList.add(deductionSummary);
        }
        // 使用事务，保存数据
        try (TXHandle h = TX.required()) {
            // The old YBHZ deduction data is deleted before the new rows are submitted; the three
            // saves are handed to the thread pool as separate PartitionSaveTask jobs.
            try {
                // 删除旧数据
                DraftEngineEnum.YBHZ.deleteDeduction(model);
                // 保存数据
                ThreadPoolsService.getInstance().submit(new PartitionSaveTask(deductionSummaryList));
                ThreadPoolsService.getInstance().submit(new PartitionSaveTask(inputPTServicesList));
                ThreadPoolsService.getInstance().submit(new PartitionSaveTask(detailList));
            } catch (Throwable e) {
                // Any failure in the delete or the submissions marks the transaction for rollback
                // and is rethrown to the engine.
                h.markRollback();
                throw e;
            }
        }
        logger.info("结束执行进项抵扣引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }

    /**
     * Runs one rule's entry collection as a NewHzRuleSettingTask on the pool and waits for its
     * detail rows through getFutureList. The rows are tagged with the deduction type and appended
     * to the caller's detailList, and their amount values are summed. The amount field is summed
     * for every type, including count and tax. For example, rows with amounts 3 and 2 return 5,
     * and an empty result returns zero.
     */
    private BigDecimal getExecuteCalculateTask(TcvatEngineModel model, List<DynamicObject> detailList, Map<String, String> invoiceDataMap, Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap, String uuid,
                                               DynamicObject deductRule, String entryentity, String suffix, String type, Long suborg, Map<String, String> suborgDeclarationMap, String deductiontype) throws Exception {
        // entryentity and suffix pick which part of the rule is evaluated ("entryentity11"/"11"
        // for count, "entryentity"/"" for amount, "entryentity1"/"1" for tax). The detail rows use
        // the metadata registered under YBHZ_DEDUCT_DETAIL.
        NewHzRuleSettingTask amountSettingTask = new NewHzRuleSettingTask(invoiceDataMap, suborg, dataMap, errorMap, deductRule, model, deductRule.getDynamicObjectCollection(entryentity), uuid,
                model.getDraftMetaDataDTO().getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBHZ_DEDUCT_DETAIL), null, suffix, type, suborgDeclarationMap);
        // 异步执行
        List<Future<Object>> futureList = ThreadPoolsService.getInstance().submitReturnFuture(amountSettingTask);
        List<DynamicObject> draftDetailList = getFutureList(futureList);
        // 扣除类型
        draftDetailList.forEach(d -> d.set("deductiontype", deductiontype));
        // detailList is an ArrayList, but it is only appended to here on the calling thread after
        // the futures complete.
        detailList.addAll(draftDetailList);
        // 字段为amount
        BigDecimal resultSum = draftDetailList.stream()
                .map(s -> s.getBigDecimal("amount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return resultSum;
    }


    /**
     * Fills a summary row with the period, type, serial number and the totals added up across all
     * orgs. org is the model's org rather than any sub-org, so in summary filing every row belongs
     * to the filing org.
     */
    private void setCommon(EngineModel engineModel, String ruleName, String deductionType, String uuid, DynamicObject dynamicObject, Long summaryCount, BigDecimal totalAmount, BigDecimal totalTaxAmount,BigDecimal inputtaxamount) {
        // 流水号
        dynamicObject.set("serialno", uuid);
        // 描述：规则名称
        dynamicObject.set("description", ruleName);
        // 组织
        dynamicObject.set("org", engineModel.getOrgId());
        // 开始日期
        dynamicObject.set("startdate", DateUtils.stringToDate(engineModel.getStartDate()));
        // 结束日期
        dynamicObject.set("enddate", DateUtils.stringToDate(engineModel.getEndDate()));
        // summaryCount comes from countSum.longValue(), so any fractional part of the summed count
        // is dropped.
        dynamicObject.set("count", summaryCount);
        // 本期申报金额
        dynamicObject.set("amount", totalAmount);
        // 本期申报税额
        dynamicObject.set("taxAmount", totalTaxAmount);
        // 本期调整抵扣税额
        dynamicObject.set("inputtaxamount", inputtaxamount);
        // 扣除类型
        dynamicObject.set("deductiontype", deductionType);
        // 纳税人类型
        dynamicObject.set("taxpayertype", engineModel.getCustom().get("taxPayerType"));
    }
}
