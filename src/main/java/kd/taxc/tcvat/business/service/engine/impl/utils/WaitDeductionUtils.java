/*
 * Finds a wait-deduction rule by primary key and starts that rule's three calculations: amount,
 * count and tax amount. calResult builds a NewRuleSettingTask for each of the rule's entry
 * collections, submits it to the shared ThreadPoolsService pool, and returns the futures keyed by
 * calculation type without waiting on them. All three tasks share the same invoiceMap, dataMap and
 * errorMap. They write their detail rows into the entity that the model maps from the
 * wait-deduction detail page key.
 */
package kd.taxc.tcvat.business.service.engine.impl.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;

public class WaitDeductionUtils {

    /**
     * Lookup key into the model's detail metadata name map; the mapped value becomes the entity
     * type of every detail row the three tasks build.
     */
    private static final String PAGE_WAIT_DEDUCTION_DETAIL = "tcvat_wait_deduction_det";

    /**
     * Returns the first rule whose primary key equals waitDeductionId, or null when the list is
     * empty or nothing matches. The comparison uses equals on the rule's key, so a key of a
     * different boxed type never matches.
     */
    public static DynamicObject getWaitDeductionRule(Long waitDeductionId, List<DynamicObject> rules) {
        if (rules.isEmpty()){
            return null;
        }
        for (DynamicObject rule : rules) {
            if (rule.getPkValue().equals(waitDeductionId)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * The three submissions are not ordered against each other. Callers must read the "amount",
     * "count" and "taxamount" futures to get results, and must not assume errorMap or dataMap are
     * complete until every future is done.
     */
    public static Map<String, List<Future<Object>>> calResult(Map<String, String> invoiceMap, Map<String, String> dataMap,
                                                              Map<String, Map<String, Object>> errorMap, DynamicObject rule,
                                                              TcvatEngineModel model, String taxaccountserialno, String taxperiod) {
        Map<String, String> detailMetaDataNameMap = model.getDraftMetaDataDTO().getWaitDeduction().getDetailMetaDataNameMap();
        Map<String, List<Future<Object>>> futuresMap = new HashMap<>();

        DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
        rule.set("entryentity", entryentity);
        // Each entry collection has a suffix: "" for entryentity, "11" for entryentity11 and "1"
        // for entryentity1. The task appends that suffix to setting property names such as "table"
        // and "exratejson". No tax rate is passed, so taxRate stays null here.
        NewRuleSettingTask amountRuleTask = new NewRuleSettingTask(invoiceMap, dataMap, errorMap, rule, model, entryentity, taxaccountserialno, detailMetaDataNameMap.get(PAGE_WAIT_DEDUCTION_DETAIL), null, "", "amount",taxperiod);
        List<Future<Object>> amountFutures = ThreadPoolsService.getInstance().submitReturnFuture(amountRuleTask);
        futuresMap.put("amount",amountFutures);

        DynamicObjectCollection entryentity11 = rule.getDynamicObjectCollection("entryentity11");
        rule.set("entryentity11", entryentity11);
        NewRuleSettingTask countRuleTask = new NewRuleSettingTask(invoiceMap, dataMap, errorMap, rule, model, entryentity11, taxaccountserialno, detailMetaDataNameMap.get(PAGE_WAIT_DEDUCTION_DETAIL), null, "11", "count",taxperiod);
        List<Future<Object>> countFutures= ThreadPoolsService.getInstance().submitReturnFuture(countRuleTask);
        futuresMap.put("count",countFutures);

        DynamicObjectCollection entryentity1 = rule.getDynamicObjectCollection("entryentity1");
        rule.set("entryentity1", entryentity1);
        NewRuleSettingTask taxRuleTask = new NewRuleSettingTask(invoiceMap, dataMap, errorMap, rule, model, entryentity1, taxaccountserialno, detailMetaDataNameMap.get(PAGE_WAIT_DEDUCTION_DETAIL), null, "1", "taxamount",taxperiod);
        List<Future<Object>> taxFutures= ThreadPoolsService.getInstance().submitReturnFuture(taxRuleTask);
        futuresMap.put("taxamount",taxFutures);

        return futuresMap;
    }



}
