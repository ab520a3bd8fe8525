/*
 * Builds the input-tax roll-out draft for one org and period. It loads the roll-out rules in
 * sorted order and totals the income ledger's tax amounts, once for jzjt-flagged rows and once for
 * all rows. Then, for every date from getRealQuarter and every rule, it runs a RuleSettingTask on
 * the thread pool, collects the detail rows and apportions their jzjt roll-out amount. Each
 * rule-and-date pair also gets one summary row, built by setCommon. All tasks share dataMap and
 * errorMap, and old roll-out data is deleted before the new detail and summary rows are submitted
 * for saving.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.RuleSettingTask;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

public class RollOutEngine extends EngineTask<TcvatEngineModel, DynamicObject> {


    private static Log logger = LogFactory.getLog(RollOutEngine.class);

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行进项转出引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataInfo rolloutMetaData = model.getDraftMetaDataDTO().getRollOut();
        // The payer type is stripped of "zzs" before it is used in the rule lookup, so a missing
        // taxPayerType in the custom map throws a NullPointerException here.
        String taxpayertype = ((String) model.getCustom().get("taxPayerType")).replace("zzs", "");
        //本企业本期间过滤条件
        QFilter orgFilter = new QFilter("org" , "=" , Long.parseLong(model.getOrgId()));
        QFilter periodFilter = new QFilter("taxperiod" , "=" , model.getCustom().get("taxperiod"));

        //查询进项转出规则

        Map<RuleTypeEnum, List<DynamicObject>> sharingRules = RuleUtils.getSharingAndOrgRules(Long.valueOf(model.getOrgId()), RuleTypeEnum.ROLL_OUT, taxpayertype, model.getDraftMetaDataDTO().getDraftPurpose());
        // Only the ROLL_OUT list of the shared-plus-org rule map is used. sortRolloutRules fixes
        // the processing order, which is also the order in which summaries are appended.
        List<DynamicObject> rules = sharingRules.get(RuleTypeEnum.ROLL_OUT);
        List<DynamicObject> sortedRules = RuleUtils.sortRolloutRules(rules);
        //查询该期间内的进项账簿中即征即退的进项税合计值
        QFilter jzjtFlag = new QFilter("jzjt", "=", "1");
        DynamicObjectCollection jzjtResult = QueryServiceHelper.query(
                model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(),
                "sum(taxamount) as taxamount",
                new QFilter[]{orgFilter, periodFilter, jzjtFlag});
        // The result falls back to zero only when the query returns no rows. This jzjt sum becomes
        // the numerator of the ratio in handleJzjtRolloutAmount.
        BigDecimal jzjtSum = jzjtResult.size() > 0 ? jzjtResult.get(0).getBigDecimal(0) : new BigDecimal(0);
        //查询该期间内的进项账簿中所有的进项税合计值
        DynamicObjectCollection totalResult = QueryServiceHelper.query(
                model.getDraftMetaDataDTO().getIncome().getAccountMetaDataName(),
                "sum(taxamount) as taxamount",
                new QFilter[]{orgFilter, periodFilter});
        // This total over all rows is the denominator of that ratio; when it is zero, the ratio is
        // forced to zero.
        BigDecimal totalSum = totalResult.size() > 0 ? totalResult.get(0).getBigDecimal(0) : new BigDecimal(0);
        List<DynamicObject> summaryList = new ArrayList<>(10);
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        // With no rules, nothing is deleted or written, so earlier roll-out data for the period
        // stays as it is.
        if (sortedRules != null && sortedRules.size() > 0) {
            //查询匹配账簿数据完整数据
            Map<String, String> dataMap = new ConcurrentHashMap<>();
            Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();

            // Each returned date produces one summary per rule; for example, 3 dates and 2 rules
            // give 6 summaries.
            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));

            for (String date : dateList) {
                for (DynamicObject rule : sortedRules) {

                    String jzjtflag = rule.getString("jzjt");

                    // A fresh serial number per rule and date links the detail rows produced by
                    // the task to the summary stamped in setCommon.
                    String serialno = UUID.randomUUID();
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(rolloutMetaData.getAccountMetaDataName());
                    DynamicObject summary = new DynamicObject(entityType);
                    String rollouttype = rule.getDynamicObject("rollouttype").getString("number");
                    RuleSettingTask ruleSettingTask = new RuleSettingTask(dataMap, errorMap, rule, model,
                            rule.getDynamicObjectCollection("entryentity"), serialno,
                            rolloutMetaData.getDetailMetaDataNameMap().get("tcvat_accdetail_rollout"), null, date);
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                    List<DynamicObject> accountingList = getFutureList(futures);

                    // This call must run before setCommon, because setCommon totals the
                    // jzjtrolloutamount values that it writes.
                    handleJzjtRolloutAmount(jzjtflag, accountingList, jzjtSum, totalSum);

                    summaryAccountingList.addAll(accountingList);

                    setCommon(model, accountingList, rule, serialno, rollouttype, summary, date);
                    summaryList.add(summary);

                }
            }
            // Errors from all rules and dates are handed to the model once, after the loops.
            model.addErrorMap(errorMap);
            //删除旧数据
            DraftEngineEnum.YBNSR.deleteRollOut(model);
            //写入
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        }
        logger.info("结束执行进项转出引擎，耗时：" + (System.currentTimeMillis() - start));
        // The results are persisted through the save tasks rather than returned.
        return null;
    }

    /**
     * 根据规则和核算数据为汇总数据赋值
     *
     * @param model          存储公共数据
     * @param accountingList 该条规则查询出的核算数据
     * @param rule           税金转出规则实体
     * @param serialno       流水号
     * @param rollouttype    转出类型，映射到规则实体的rollouttype
     * @param dynamicObject  实例
     * @param taxperiod      所属期间
     */
    private void setCommon(EngineModel model, List<DynamicObject> accountingList, DynamicObject rule,
                           String serialno, String rollouttype, DynamicObject dynamicObject, String taxperiod) {
        // The taxperiod stored here is the loop date passed in, not the model's taxperiod filter
        // value.
        dynamicObject.set("serialno", serialno);
        dynamicObject.set("org", model.getOrgId());
        dynamicObject.set("taxperiod", taxperiod);
        dynamicObject.set("ruleid", rule.get("id"));
        dynamicObject.set("rollouttype", rollouttype);
        dynamicObject.set("description", rule.getString("name"));
        dynamicObject.set("jzjt", rule.getString("jzjt"));
        // An empty detail list gives zero for both totals.
        BigDecimal accountingamount = getTotalAmount(accountingList, "amount");
        BigDecimal jzjtRolloutAmount = getTotalAmount(accountingList, "jzjtrolloutamount");
        dynamicObject.set("accountingamount", accountingamount);
        dynamicObject.set("jzjtrolloutamount", jzjtRolloutAmount);
        Object deadLine = model.getCustom().get("deadLine");
        dynamicObject.set("deadline", deadLine);
    }

    private BigDecimal getTotalAmount(List<DynamicObject> list, String fieldName) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        // A null list yields zero instead of failing.
        if (list != null) {
            for (DynamicObject invoice : list) {
                totalAmount = totalAmount.add(invoice.getBigDecimal(fieldName));
            }
        }
        return totalAmount;
    }

    private void handleJzjtRolloutAmount(String jzjt, List<DynamicObject> accountingList,
                                         BigDecimal jzjtIncomeAccountSum, BigDecimal incomeAccountSum) {
        // The rule's jzjt flag selects the mode: "2" apportions by ratio, "1" takes the whole
        // amount and "0" takes nothing. Any other value leaves the rows unchanged.
        for (DynamicObject accounting : accountingList) {
            if(StringUtils.equals("2", jzjt)){
                accounting.set("jzjtxse", jzjtIncomeAccountSum);
                accounting.set("xsehe", incomeAccountSum);
                // A zero total would make divide throw an ArithmeticException, so the ratio and
                // the roll-out amount are set to zero instead.
                if(incomeAccountSum.compareTo(BigDecimal.ZERO) == 0){
                    accounting.set("hfbl", 0);
                    accounting.set("jzjtrolloutamount", 0);
                } else{
                    // The ratio is rounded half-up to 6 places. For example, jzjt 300 and total
                    // 900 give 0.333333, and an amount of 1200 then yields 1200 × 0.333333 =
                    // 399.9996, which is not rounded further. The next line reads hfbl back from
                    // the row, so it depends on the value just stored.
                    accounting.set("hfbl", jzjtIncomeAccountSum.divide(incomeAccountSum, 6, BigDecimal.ROUND_HALF_UP));
                    accounting.set("jzjtrolloutamount", accounting.getBigDecimal("amount").multiply(accounting.getBigDecimal("hfbl")));
                }
            }
            else if(StringUtils.equals("1", jzjt)){
                // The whole amount counts as the jzjt roll-out, and the ratio fields are zeroed.
                accounting.set("jzjtxse", 0);
                accounting.set("xsehe", 0);
                accounting.set("hfbl", 0);
                accounting.set("jzjtrolloutamount", accounting.getBigDecimal("amount"));
            }
            else if(StringUtils.equals("0", jzjt)){
                accounting.set("jzjtxse", 0);
                accounting.set("xsehe", 0);
                accounting.set("hfbl", 0);
                accounting.set("jzjtrolloutamount", 0);
            }
        }
    }

}
