/*
 * Builds input-tax roll-out summaries, one row per sorted ROLL_OUT rule of each distinct
 * sub-organization. First it queries the income summary entity for the main organization and the
 * exact period, getting two figures: the taxamount sum of rows flagged jzjt "1" and the overall
 * taxamount sum. For each rule an HzRuleSettingTask produces accounting detail rows on the thread
 * pool. handleJzjtRolloutAmount then fills the jzjt ratio fields using those two sums, and
 * setCommon stamps the summary and totals the row amounts. At the end the old roll-out data is
 * deleted and the new detail and summary lists are submitted to PartitionSaveTask.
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
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.HzRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

public class YbhzRollOutEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(YbhzRollOutEngine.class);

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行进项转出引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        String incomeSummary = draftMetaDataDTO.getIncome().getAccountMetaDataName();
        DraftMetaDataInfo rollOut = draftMetaDataDTO.getRollOut();
        String summaryEntity = rollOut.getAccountMetaDataName();
        Map<String,String> detailMap = rollOut.getDetailMetaDataNameMap();
        String rulePurpose = draftMetaDataDTO.getDraftPurpose();

        // The filter uses the main organization, not a sub-organization, so both income sums below
        // are computed once and shared by every sub-organization and rule. getOrgId must be a
        // numeric string for parseLong.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
        Date lastMonthLastDay = DateUtils.stringToDate(model.getEndDate());
        Date lastMonthFirstDay = DateUtils.stringToDate(model.getStartDate());
        // Both dates must match exactly, so only income rows stored for precisely this period are
        // summed.
        QFilter skssqqzFilter = new QFilter("startdate", "=", lastMonthFirstDay)
                .and(new QFilter("enddate", "=", lastMonthLastDay));
        Object hzsbOrgList = model.getCustom().get("hzsbOrgList");
        String orglistStr;
        if(!CollectionUtils.isEmpty((Collection<?>) hzsbOrgList)){
            orglistStr = hzsbOrgList.toString();
        }else {
            orglistStr = model.getCustom().get("orglist").toString();
        }
        List<Long> orglist = JSON.parseArray(orglistStr, Long.class);
        orglist = orglist.stream().distinct().collect(Collectors.toList());

        //申报表
        Map<String,String> suborgDeclarationMap = (Map<String, String>) model.getCustom().get("declaremap");
        QFilter jzjtFlag = new QFilter("jzjt","=","1");
        DynamicObjectCollection jzjtRows = QueryServiceHelper.query(incomeSummary,
                "sum(taxamount) as taxamount",
                new QFilter[]{orgFilter, skssqqzFilter,jzjtFlag});
        // When the query returns no row, the sum falls back to zero.
        BigDecimal jzjtSum = (jzjtRows.size()>0) ? jzjtRows.get(0).getBigDecimal(0):new BigDecimal(0);
        DynamicObjectCollection totalRows = QueryServiceHelper.query(
                incomeSummary, "sum(taxamount) as taxamount", new QFilter[]{orgFilter, skssqqzFilter});
        BigDecimal totalSum = (totalRows.size()>0) ? totalRows.get(0).getBigDecimal(0):new BigDecimal(0);

        List<DynamicObject> summaryList =  new ArrayList<>();
        List<DynamicObject> summaryAccountingList =  new ArrayList<>();
        for (Long suborgid : orglist){
            // 进项转出规则
            Map<RuleTypeEnum, List<DynamicObject>> sharingAndOrgRules = RuleUtils.getSharingAndOrgRules(suborgid, RuleTypeEnum.ROLL_OUT, "ybnsr",rulePurpose);
            List<DynamicObject> rules = sharingAndOrgRules.get(RuleTypeEnum.ROLL_OUT);
            List<DynamicObject> sortedRules = RuleUtils.sortRolloutRules(rules);

            // A null or empty rule list skips the sub-organization, so it contributes no rows.
            if(sortedRules != null && sortedRules.size() > 0){
                Map<String, String> dataMap = new ConcurrentHashMap<>();
                Map<String,Map<String,Object>> errorMap = new ConcurrentHashMap<>();
                for (DynamicObject rule : sortedRules) {
                    String jzjtflag = rule.getString("jzjt");
                    String serialno = UUID.randomUUID();
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(summaryEntity);
                    DynamicObject summary = new DynamicObject(entityType);
                    // Each rule is expected to carry a rollouttype reference, because its number
                    // is read without a null check.
                    String  rollouttype = rule.getDynamicObject("rollouttype").getString("number");
                    // The serial number passed here is also written onto the summary by setCommon,
                    // which ties the detail rows to their summary.
                    HzRuleSettingTask ruleSettingTask = new HzRuleSettingTask(suborgid,suborgDeclarationMap,dataMap,errorMap,rule,model
                            ,rule.getDynamicObjectCollection("entryentity"),serialno,
                            detailMap.get(DraftConstant.YBHZ_ACCOUNTING_DETAIL),
                            null,true);
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                    List<DynamicObject> accountingList = getFutureList(futures);
                    // This has to run before setCommon, because setCommon totals jzjtrolloutamount
                    // from these same rows.
                    handleJzjtRolloutAmount(jzjtflag,accountingList,jzjtSum,totalSum);
                    summaryAccountingList.addAll(accountingList);
                    setCommon(suborgid,suborgDeclarationMap,model,accountingList,rule,serialno,rollouttype,summary);
                    summaryList.add(summary);
                }
                model.addErrorMap(errorMap);
            }
        }
        DraftEngineEnum.YBHZ.deleteRollOut(model);
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));

        logger.info("结束执行进项转出引擎，耗时："+(System.currentTimeMillis()-start));
        return null;
    }

    /**
     * 设置公共字段
     */
    private void setCommon(Long suborgid,Map<String,String> suborgDeclarationMap,EngineModel model,List<DynamicObject> accountingList,DynamicObject rule,String serialno,String rollouttype,DynamicObject dynamicObject) {
        // Unlike the perpre engine, any level other than "1" maps to declare type "3". Level "1",
        // as there, maps to "2".
        String levelName = suborgDeclarationMap.get(String.valueOf(suborgid));
        dynamicObject.set("serialno",serialno);
        dynamicObject.set("org",model.getOrgId());
        dynamicObject.set("suborg",suborgid);
        dynamicObject.set("declaretype","1".equals(levelName) ? "2" : "3");
        dynamicObject.set("levelname",levelName);
        dynamicObject.set("ruleid",rule.get("id"));
        dynamicObject.set("rollouttype",rollouttype);
        dynamicObject.set("description",rule.getString("name"));
        dynamicObject.set("jzjt",rule.getString("jzjt"));
        // accountingamount is the sum of the rows' amount, and jzjtrolloutamount is the sum of the
        // values just set by handleJzjtRolloutAmount.
        BigDecimal accountingamount = getTotalAmount(accountingList,"amount");
        BigDecimal jzjtRolloutAmount = getTotalAmount(accountingList,"jzjtrolloutamount");
        dynamicObject.set("accountingamount",accountingamount);
        dynamicObject.set("jzjtrolloutamount",jzjtRolloutAmount);
        dynamicObject.set("startdate",DateUtils.stringToDate(model.getStartDate()));
        dynamicObject.set("enddate",DateUtils.stringToDate(model.getEndDate()));
        // The taxpayer type is read from the model's custom map, not from the draft metadata.
        dynamicObject.set("taxpayertype",model.getCustom().get("taxPayerType"));
    }

    /**
     * 汇总列表中指定字段的金额
     */
    private BigDecimal getTotalAmount(List<DynamicObject> list,String fieldName) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        // A null list yields zero, and an empty list also yields zero because the loop never runs.
        if (list != null) {
            for (DynamicObject invoice : list) {
                totalAmount = totalAmount.add(invoice.getBigDecimal(fieldName));
            }
        }
        return totalAmount;
    }



    /**
     *  处理集中缴税进项转出字段
     */
    private void handleJzjtRolloutAmount(String jzjt, List<DynamicObject> accountingList,
                                         BigDecimal jzjtIncomeAccountSum, BigDecimal incomeAccountSum) {
        // The rule's jzjt flag picks one of three treatments for every row. For "2", the share
        // ratio hfbl is the flagged income sum divided by the total sum, rounded half-up to 6
        // places, and each row rolls out amount times hfbl. For "1", the full amount rolls out and
        // the ratio fields are zero. For "0", nothing rolls out. Any other flag, including null,
        // leaves the rows unchanged.
        for(DynamicObject t : accountingList){
            if(StringUtils.equals("2",jzjt)){
                t.set("jzjtxse", jzjtIncomeAccountSum);
                t.set("xsehe", incomeAccountSum);
                // 分母为零时，结果保留为零
                if (incomeAccountSum.signum() == 0) {
                    t.set("hfbl", 0);
                    t.set("jzjtrolloutamount", 0);
                    continue;
                }
                // For example, a flagged sum of 300 against a total of 1200 gives hfbl 0.250000,
                // so a row amount of 80 rolls out 20.
                t.set("hfbl", jzjtIncomeAccountSum.divide(incomeAccountSum, 6, BigDecimal.ROUND_HALF_UP));
                // 分摊进项税额
                t.set("jzjtrolloutamount", t.getBigDecimal("amount").multiply(t.getBigDecimal("hfbl")));
            }else if(StringUtils.equals("1",jzjt)){
                t.set("jzjtxse", 0);
                t.set("xsehe",0);
                t.set("hfbl", 0);
                t.set("jzjtrolloutamount", t.getBigDecimal("amount"));
            }else if(StringUtils.equals("0",jzjt)){
                t.set("jzjtxse", 0);
                t.set("xsehe",0);
                t.set("hfbl", 0);
                t.set("jzjtrolloutamount", 0);
            }
        }
    }
}
