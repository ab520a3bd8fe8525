/*
 * Builds the input-tax transfer-out summary for the declaring organizations and saves it together
 * with its detail rows. initMap first creates one summary for each business definition that is in
 * group VAT_JXDK_DDK or listed in DeductionService.DOWN_DEDUCTION, keyed by its id, and every
 * organization shares these summaries. Organizations are processed in order of declaration level.
 * For each one, the DEDUCT rules whose deduct type is in that set are sorted by type code, and
 * each rule runs three NewHzRuleSettingTask jobs, for amount, count and tax amount, whose totals
 * are added into the matching summary. Summaries with a negative count are dropped,
 * DraftEngineEnum.YBHZ.deleteWait runs, and the details and summaries are then queued for saving
 * without waiting.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.NewHzRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 进项转出合计
 */
public class YbhzWaitDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {
    private static Log logger = LogFactory.getLog(YbhzWaitDeductionEngine.class);

    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行进项转出引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        // 获取信息
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        DraftMetaDataInfo waitDeduction = draftMetaDataDTO.getWaitDeduction();
        String summaryEntity = waitDeduction.getAccountMetaDataName();
        Map<String, String> detailMap = waitDeduction.getDetailMetaDataNameMap();
        String rulePurpose = draftMetaDataDTO.getDraftPurpose();
        Object hzsbOrgList = model.getCustom().get("hzsbOrgList");
        String orglistStr;
        // A non-empty hzsbOrgList takes precedence. Otherwise the "orglist" entry is used, and
        // either one must render as a JSON array of ids.
        if (!CollectionUtils.isEmpty((Collection<?>) hzsbOrgList)) {
            orglistStr = hzsbOrgList.toString();
        } else {
            // 应申报组织
            orglistStr = model.getCustom().get("orglist").toString();
        }
        List<Long> orglist = SerializationUtils.fromJsonStringToList(
                orglistStr,
                Long.class);
        // 总机构分支机构
        Map<String, String> suborgDeclarationMap = (Map<String, String>) model.getCustom().get("declaremap");
        // Organizations are sorted by their level string from the declaration map, compared as
        // text with a missing level first, and distinct then keeps the first of any duplicate id.
        // Because the summaries are shared, each one keeps the suborg and declare type of the last
        // organization in this order that has a matching rule. For example, org 7 at level "2" and org 5 at level "1"
        // are processed as [5, 7], so org 7's values remain where both have rules.
        orglist = orglist.stream().sorted(Comparator.comparing(o -> suborgDeclarationMap.get(String.valueOf(o)), Comparator.nullsFirst(Comparator.naturalOrder()))).distinct().collect(Collectors.toList());
        // This uses the same filter as initMap, so these ids match the summary map's keys when
        // both queries see the same data.
        QFilter qFilter = new QFilter("group.number", "=", "VAT_JXDK_DDK").or(new QFilter("number", "in", DeductionService.DOWN_DEDUCTION));
        DynamicObjectCollection bizDef = QueryServiceHelper.query("tpo_tcvat_bizdef","id", new QFilter[]{qFilter});
        Set<Long> waitDeductSet = bizDef.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        HashMap<Long, DynamicObject> map = new HashMap<>(16);
        initMap(model, map,summaryEntity);
        List<DynamicObject> summaryList = new ArrayList<>(16);
        List<DynamicObject> summaryAccountingList = new ArrayList<>(16);
        for (Long suborgid : orglist) {
            List<DynamicObject> rules = RuleUtils.getSharingAndOrgRules(suborgid, RuleTypeEnum.DEDUCT, "ybnsr", rulePurpose).get(RuleTypeEnum.DEDUCT);
            if (rules == null || rules.isEmpty()) {
                continue;
            }
            // Only rules whose deduct type has a prepared summary are kept.
            rules = rules.stream().filter(rule -> waitDeductSet.contains(rule.getLong("deducttype.id"))).collect(Collectors.toList());
            // 按照进项转出类型编码排序
            rules.sort((r1, r2) -> {
                String number1 = r1.getDynamicObject("deducttype").getString("number");
                String number2 = r2.getDynamicObject("deducttype").getString("number");
                return number1.compareTo(number2);
            });
            // The three tasks of every rule of this organization share these maps. They are
            // concurrent because the tasks run on pool threads.
            Map<String, String> invoiceDataMap = new ConcurrentHashMap<>();
            Map<String, String> dataMap = new ConcurrentHashMap<>();
            Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();

            for (DynamicObject rule : rules) {
                Long deducttype = rule.getLong("deducttype.id");
                DynamicObject summary = map.get(deducttype);
                if (null == summary) {
                    continue;
                }
                // Each organization that reaches this type overwrites these fields, and the
                // declare type is stored as the raw level name from the map.
                summary.set("suborg", suborgid);
                summary.set("declaretype", suborgDeclarationMap.get(String.valueOf(suborgid)));
                String serialno = summary.getString("serialno");
                // The amount task reads the "entryentity" rows with an empty suffix, and its total
                // is the sum of "fetchamount" over the detail rows it returns.
                NewHzRuleSettingTask amountTask = new NewHzRuleSettingTask(invoiceDataMap, suborgid, dataMap, errorMap, rule, model,
                        rule.getDynamicObjectCollection("entryentity"), serialno, detailMap.get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET), null, "", "amount", suborgDeclarationMap);
                List<Future<Object>> amountFutures = ThreadPoolsService.getInstance().submitReturnFuture(amountTask);
                // Each future list is read before the next task is built, so the three tasks of a
                // rule run one after another.
                List<DynamicObject> amountList = getFutureList(amountFutures);
                BigDecimal amount = IncomeUtils.getInvoiceTotalAmount(amountList, "fetchamount");
                summary.set("amount", BigDecimalUtil.addObject(summary.get("amount"), amount));
                summaryAccountingList.addAll(amountList);
                // DOWN_DEDUCTION types start with a count of -1 as a marker. The first rule that
                // reaches such a type resets the count to zero before adding to it, so -1 becomes
                // 0 and a count of 3 then gives 3. This lets the summary survive the filter below.
                if (BigDecimal.ZERO.compareTo(BigDecimalUtil.toBigDecimal(summary.get("count"))) > 0) {
                    summary.set("count", BigDecimal.ZERO);
                }
                // The count task reads "entryentity11" with suffix "11", and unlike the other two
                // tasks its total sums the "amount" field.
                NewHzRuleSettingTask countTask = new NewHzRuleSettingTask(invoiceDataMap, suborgid, dataMap, errorMap, rule, model,
                        rule.getDynamicObjectCollection("entryentity11"), serialno, detailMap.get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET), null, "11", "count", suborgDeclarationMap);
                List<Future<Object>> countFutures = ThreadPoolsService.getInstance().submitReturnFuture(countTask);
                List<DynamicObject> countList = getFutureList(countFutures);
                BigDecimal count = IncomeUtils.getInvoiceTotalAmount(countList, "amount");
                summary.set("count", BigDecimalUtil.addObject(summary.get("count"), count));
                summaryAccountingList.addAll(countList);
                // The tax amount task reads "entryentity1" with suffix "1" and adds the sum of
                // "fetchamount" to the summary's tax amount.
                NewHzRuleSettingTask taxAmountTask = new NewHzRuleSettingTask(invoiceDataMap, suborgid, dataMap, errorMap, rule, model,
                        rule.getDynamicObjectCollection("entryentity1"), serialno, detailMap.get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET), null, "1", "taxamount", suborgDeclarationMap);
                List<Future<Object>> taxAmountFutures = ThreadPoolsService.getInstance().submitReturnFuture(taxAmountTask);
                List<DynamicObject> taxList = getFutureList(taxAmountFutures);
                BigDecimal taxAmount = IncomeUtils.getInvoiceTotalAmount(taxList, "fetchamount");
                summary.set("taxamount", BigDecimalUtil.addObject(summary.get("taxamount"), taxAmount));
                summaryAccountingList.addAll(taxList);
            }

            model.addErrorMap(errorMap);
        }
        // Only summaries with a negative count are left out. Every other type is saved even with
        // zero totals, while a DOWN_DEDUCTION type is saved only if some rule reached it.
        for (Map.Entry<Long, DynamicObject> entry : map.entrySet()) {
            DynamicObject summary = entry.getValue();
            if (BigDecimal.ZERO.compareTo(BigDecimalUtil.toBigDecimal(summary.get("count"))) > 0) {
                continue;
            }
            summaryList.add(summary);
        }
        // This runs before the save tasks are queued. The saves themselves run later on the pool,
        // and execute returns null without waiting for them.
        DraftEngineEnum.YBHZ.deleteWait(model);
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        logger.info("结束执行进项转出引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }

    /**
     * Creates a summary for each matching business definition. Each one gets a fresh serial
     * number, the model's organization, period dates parsed from the model's start and end
     * strings, zero totals and the taxpayer type from the custom map. The serial number is later
     * passed to every task for that type, so all detail rows of one type share it.
     */
    private void initMap(TcvatEngineModel model, HashMap<Long, DynamicObject> map,String summaryEntity) {
        QFilter qFilter = new QFilter("group.number", "=", "VAT_JXDK_DDK").or(new QFilter("number", "in", DeductionService.DOWN_DEDUCTION));
        DynamicObjectCollection query = QueryServiceHelper.query("tpo_tcvat_bizdef", "id,number", new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : query) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(summaryEntity);
            DynamicObject summary = new DynamicObject(entityType);
            String serialno = UUID.randomUUID();
            summary.set("org", model.getOrgId());
            summary.set("serialno", serialno);
            summary.set("startdate", DateUtils.stringToDate(model.getStartDate()));
            summary.set("enddate", DateUtils.stringToDate(model.getEndDate()));
            summary.set("count", BigDecimal.ZERO);
            summary.set("amount", BigDecimal.ZERO);
            summary.set("taxamount", BigDecimal.ZERO);
            summary.set("deductiontype", dynamicObject.getLong("id"));
            summary.set("taxpayertype",model.getCustom().get("taxPayerType"));
            // A count of -1 marks a type that must be reached by some rule to be kept at the end.
            if (DeductionService.DOWN_DEDUCTION.contains(dynamicObject.getString("number"))) {
                summary.set("count", BigDecimal.valueOf(-1));
            }
            map.put(dynamicObject.getLong("id"), summary);
        }
    }

}
