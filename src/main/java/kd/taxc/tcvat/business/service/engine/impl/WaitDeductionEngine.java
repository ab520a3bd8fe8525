/*
 * Builds the pending input-deduction ledger for one organisation. It reads the DEDUCT rule
 * references stored as JSON in the reporting period's policy-confirmation record and resolves each
 * against the organisation's active DEDUCT rules. For each period from getRealQuarter it adds
 * count, amount and tax amount into one summary per deduction type prepared by initMap. Detail
 * rows from the calculation futures are kept to be saved with the summaries, and the shared
 * errorMap is added to the model. Existing pending records are removed through deleteWait before
 * the detail and summary saves are submitted.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.impl.utils.WaitDeductionUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

/**
 * description: 待进项抵扣引擎
 */
public class WaitDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(WaitDeductionEngine.class);

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行待进项抵扣引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        // The query window is widened to whole months: from the first day of the start date's
        // month to the last day of the end date's month.
        Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(model.getStartDate()));
        Date endDate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(model.getEndDate()));

        //政策适用台账
        QFilter orgidFilter = new QFilter("orgid", "=", Long.parseLong(model.getOrgId()));
        QFilter reportPeriodFilter = new QFilter("reportperiod", ">=", startDate)
                .and(new QFilter("reportperiod", "<=", endDate));
        // The payer qualification is fixed to "zzsybnsr", and the four filters together are
        // expected to find this declaration's single confirmation record, since queryOne returns
        // one row.
        QFilter taxPayerTypeFilter = new QFilter("taxplayeraptitude", "=", "zzsybnsr");
        QFilter draftPurposeFilter = new QFilter("draftpurpose", "=", model.getDraftMetaDataDTO().getDraftPurpose());
        //查询政策适用台账主信息，保存了本次申报关联的规则
        DynamicObject confirm = QueryServiceHelper.queryOne(draftMetaDataDTO.getPolicyConfirm().getAccountMetaDataName(),
                "id", new QFilter[]{orgidFilter, reportPeriodFilter, taxPayerTypeFilter, draftPurposeFilter});

        // The full record is loaded by id to read ruledata_tag, a JSON object whose DEDUCT key
        // holds the rules tied to this declaration, each carrying an id.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(confirm.getLong("id"), "tcvat_policy_confirm");
        String ruledata_tag = dynamicObject.getString("ruledata_tag");
        JSONObject object = JSONObject.parseObject(ruledata_tag);
        JSONArray deductionRules = new JSONArray();
        // When the tag does not parse to an object or has no DEDUCT entry, nothing is
        // calculated, deleted or saved.
        if(object != null){
            deductionRules = object.getJSONArray(RuleTypeEnum.DEDUCT.name());

        }
        //获取该组织下所有待抵扣的规则
        String taxPayerType = (String) model.getCustom().get("taxPayerType");
        Map<RuleTypeEnum, List<DynamicObject>> ruleMap = RuleUtils.getSharingAndOrgRules(Long.valueOf(model.getOrgId()), RuleTypeEnum.DEDUCT, taxPayerType.replace("zzs",""), rulePurpose);
        List<DynamicObject> deductRuleList = ruleMap.get(RuleTypeEnum.DEDUCT);
        //规则为空则不进行算账
        if (deductionRules != null && !deductionRules.isEmpty()){
            List<DynamicObject> summaryList = new ArrayList<>(10);
            List<DynamicObject> summaryAccountingList = new ArrayList<>();
            Map<String, String> invoiceDataMap = new ConcurrentHashMap<>();
            Map<String, String> dataMap = new ConcurrentHashMap<>();
            Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();
            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
            // Fifteen type numbers; their bizdef rows are loaded once and reused in every period
            // to seed the summaries.
            List<String> initList = Arrays.asList("VAT_JXDK_BQDK_11", "VAT_JXDK_DDK_1", "VAT_JXDK_DDK_2", "VAT_JXDK_DDK_3", "VAT_JXDK_DDK_4", "VAT_JXDK_DDK_5", "VAT_JXDK_DDK_6", "VAT_JXDK_DDK_7", "VAT_JXDK_DDK_8", "VAT_JXDK_DDK_9","VAT_JXDK_DDK_00","VAT_JXDK_BQDK_15", "VAT_JXDK_BQDK_16", "VAT_JXDK_BQDK_17", "VAT_JXDK_BQDK_18");
            DynamicObjectCollection query = QueryServiceHelper.query("tpo_tcvat_bizdef", "id,number", new QFilter[]{new QFilter("number", "in", initList)});
            //按所属期循环算账
            for (String date : dateList) {
                //初始化台账容器
                HashMap<Long,DynamicObject> map = new HashMap<>();
                // initMap builds a new set of summaries for each period, so totals never carry
                // over between periods.
                initMap(model,map,date,query);
                //按类型合并结果
                for(int i=0;i<deductionRules.size();i++){
                    // Each JSON entry's id is matched against the active DEDUCT rules, and an
                    // entry with no active match is skipped.
                    JSONObject waitDeductionRule = deductionRules.getJSONObject(i);
                    //找到此待抵扣规则在本期激活规则中的id，已经是几张单据进行累加后的规则
                    DynamicObject rule = WaitDeductionUtils.getWaitDeductionRule(waitDeductionRule.getLong("id"), deductRuleList);
                    if(null == rule){
                        continue;
                    }
                    // The rule's deducttype.id selects the summary seeded from the bizdef row with
                    // that id; a type outside the fifteen seeded numbers has no summary and is
                    // skipped.
                    Long deducttype = rule.getLong("deducttype.id");
                    DynamicObject summary = map.get(deducttype);
                    if(null == summary){
                        continue;
                    }
                    //规则执行
                    Map<String, List<Future<Object>>> calMap = WaitDeductionUtils.calResult(invoiceDataMap, dataMap, errorMap, rule, model, summary.getString("serialno"), date);
                    // calResult returns futures under the keys count, amount and taxamount; every
                    // rule of the same type in one period passes the same summary serialno.
                    List<Future<Object>> countFutures = calMap.get("count");
                    List<Future<Object>> amountFutures = calMap.get("amount");
                    List<Future<Object>> taxFutures = calMap.get("taxamount");
                    //金额累加
                    List<DynamicObject> amountList = getFutureList(amountFutures);
                    // Amount and tax amount add up each detail row's fetchamount, while the count
                    // adds up the rows' amount field.
                    BigDecimal amount = IncomeUtils.getInvoiceTotalAmount(amountList, "fetchamount");
                    summary.set("amount", BigDecimalUtil.addObject(summary.get("amount"), amount));
                    summaryAccountingList.addAll(amountList);
                    //份数累加
                    if(BigDecimal.ZERO.compareTo(BigDecimalUtil.toBigDecimal(summary.get("count"))) > 0){
                        summary.set("count",BigDecimal.ZERO);
                    }
                    List<DynamicObject> countList = getFutureList(countFutures);
                    BigDecimal count = IncomeUtils.getInvoiceTotalAmount(countList, "amount");
                    summary.set("count",  BigDecimalUtil.addObject(summary.get("count"), count));
                    summaryAccountingList.addAll(countList);
                    //税额累加
                    List<DynamicObject> taxList = getFutureList(taxFutures);
                    BigDecimal taxAmount = IncomeUtils.getInvoiceTotalAmount(taxList, "fetchamount");
                    summary.set("taxamount", BigDecimalUtil.addObject(summary.get("taxamount"), taxAmount));
                    summaryAccountingList.addAll(taxList);
                }
                //如果份数小于0，则不保存该待抵扣信息
                for (Map.Entry<Long, DynamicObject> entry : map.entrySet()) {
                    DynamicObject summary = entry.getValue();
                    // A type whose count is still negative, such as a DOWN_DEDUCTION type that no
                    // rule reached and so still holds -1, is left out, while types seeded at zero
                    // are kept even when nothing was added. The loop follows HashMap order, so the
                    // order of summaries is not fixed.
                    if(BigDecimal.ZERO.compareTo(BigDecimalUtil.toBigDecimal(summary.get("count")))>0){
                        continue;
                    }
                    summaryList.add(summary);
                }
            }
            // Errors from all calculations are attached once, after every period has run.
            model.addErrorMap(errorMap);
            // deleteWait runs only when there are rules to apply, and before the two saves are
            // submitted; execute does not read the save results.
            DraftEngineEnum.YBNSR.deleteWait(model);
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        }
        logger.info("结束执行进项待扣除引擎，耗时："+(System.currentTimeMillis() - start));
        return null;
    }

    /**
     * Seeds one zeroed summary per bizdef row. Each is keyed by the bizdef id, which execute looks
     * up with each rule's deducttype.id, and carries its own random serial number, the period, the
     * organisation and the deadLine custom value. Numbers listed in
     * DeductionService.DOWN_DEDUCTION start with count -1, which execute uses to drop types that
     * no rule reached.
     */
    private void initMap(TcvatEngineModel model, HashMap<Long,DynamicObject> map, String taxperiod, DynamicObjectCollection query){
        Object deadLine = model.getCustom().get("deadLine");
        //初始化待抵扣类型，保证每期都有待抵扣数据
        for (DynamicObject dynamicObject : query) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(model.getDraftMetaDataDTO().getWaitDeduction().getAccountMetaDataName());
            DynamicObject summary = new DynamicObject(entityType);
            String serialno = UUID.randomUUID();
            summary.set("org", model.getOrgId());
            summary.set("serialno", serialno);
            summary.set("taxperiod", taxperiod);
            summary.set("count", BigDecimal.ZERO);
            summary.set("amount", BigDecimal.ZERO);
            summary.set("taxamount", BigDecimal.ZERO);
            summary.set("deductiontype", dynamicObject.getLong("id"));
            //如果是需要写-1份数的，则初始化设置为-1
            if(DeductionService.DOWN_DEDUCTION.contains(dynamicObject.getString("number"))){
                summary.set("count", BigDecimal.valueOf(-1));
            }
            summary.set("deadline", deadLine);
            map.put(dynamicObject.getLong("id"), summary);
        }
    }
}
