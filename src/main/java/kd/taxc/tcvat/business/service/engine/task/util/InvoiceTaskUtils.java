/*
 * Builds query filters for invoice tax-engine tasks, queries output invoices through a strategy
 * chosen by the rule setting, and records invoice items that more than one rule matched. Callers
 * pass one list of QFilter objects, and several methods rewrite that list in place.
 * queryInvoiceOutPutList renames orgid to taxorg before handing the list to the chosen strategy,
 * and that strategy may rename the rate property again, so a list reused after a call carries the
 * new names. setRateFilter produces the rate condition for that list. jzjtStrategy is the shared
 * step that keeps or removes invoices flagged by jzjtsign.
 */
package kd.taxc.tcvat.business.service.engine.task.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.InvoiceContext;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.SimVatInvoiceStrategy;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.SimVatInvoiceVehiclesStrategy;

public class InvoiceTaskUtils {
    /**
     * Single shared instance; only its rate-scale lookup is used, and only by setRateFilter.
     */
    private static RuleSettingUtils ruleSettingUtils = new RuleSettingUtils();

    /**
     * Adds an organization filter only when fieldMap maps orgstate; otherwise the list is left
     * unchanged. The entity key is the part of the orgstate path before its first dot, so
     * "entry.org" gives "entry", while a path without a dot falls back to entryName. The relation
     * map is read from the model's custom data under OrgRelationMap and passed through together
     * with orgid.
     */
    public static void setOrgFilter(List<QFilter> filterList, EngineModel model, Map<String, String> fieldMap, String entryName, Long orgid) {
        String org = fieldMap.get("orgstate");
        if (null != org) {
            Map<String, List<Long>> orgRelationMap = (Map<String, List<Long>>) model.getCustom().get("OrgRelationMap");
            String entityKey = entryName;
            if (org.contains(".")) {
                String[] split = org.split("\\.");
                entityKey = split[0];
            }
            QFilter qfilter = EngineCalcFilterService.getOrgQfilterByRelation(orgRelationMap, orgid, entryName, entityKey, org);
            filterList.add(qfilter);
        }
    }

    /**
     * Overload that appends to filterList the rate filter built by the QFilter-returning version
     * below.
     */
    public static void setRateFilter(List<QFilter> filterList, String property, BigDecimal rate, Boolean differenceinvoice, String entryName) {
        filterList.add(setRateFilter(property, rate, differenceinvoice, entryName));
    }

    /**
     * Builds an "in" filter on property whose values are the scale forms that getRateScaleList
     * returns for the rate, plus those for the older rates tied to it. The old-rate branches
     * compare doubles, so a rate written as 0.130 still takes the 0.13 branch. A zero rate on a
     * sim_vatinvoice difference query adds the zero list twice, which only repeats values in the
     * in-list. Example: rate 0.09 gives the lists for 0.09, 0.1 and 0.11.
     */
    public static QFilter setRateFilter(String property, BigDecimal rate, Boolean differenceinvoice, String tableNumber) {
        List<String> currentRuleRate = new ArrayList<>(10);
        currentRuleRate.addAll(ruleSettingUtils.getRateScaleList(Collections.singletonList(rate.toString())));
        if (tableNumber.equals("sim_vatinvoice") && differenceinvoice) {// 只有销项差额发票生效
            currentRuleRate.addAll(ruleSettingUtils.getRateScaleList(Collections.singletonList("0")));
        }
        // 兼容旧税率：0.13 增加 0.16、0.17；0.1 增加 0.11；0.09 增加 0.1、0.11
        if (0 == Double.compare(0.13, rate.doubleValue())) {
            currentRuleRate.addAll(ruleSettingUtils.getRateScaleList(Arrays.asList("0.16", "0.17")));
        } else if (0 == Double.compare(0.1, rate.doubleValue())) {
            currentRuleRate.addAll(ruleSettingUtils.getRateScaleList(Collections.singletonList("0.11")));
        } else if (0 == Double.compare(0.09, rate.doubleValue())) {
            currentRuleRate.addAll(ruleSettingUtils.getRateScaleList(Arrays.asList("0.1", "0.11")));
        } else if (0 == Double.compare(0.0, rate.doubleValue())) {
            currentRuleRate.addAll(ruleSettingUtils.getRateScaleList(Collections.singletonList("0")));
        }
        return new QFilter(property, "in", currentRuleRate);
    }

    /**
     * 查询销项发票-增值税空白报告单规则上增值税发票
     *
     * @param filterList 过滤条件
     * @param taxPayerType 纳税人类型
     * @param setting 规则设置
     * @param jzjtTag 集中建筑标识
     * @return 发票集合
     */
    public static DynamicObjectCollection queryInvoiceOutPutList(List<QFilter> filterList, String taxPayerType, DynamicObject setting, String jzjtTag) {
        /*
         * 组织字段转为报税组织进行过滤
         * */
        for (QFilter qFilter : filterList) {
            // Only the property name changes on the caller's own filter objects, so from here on a
            // filter on orgid queries taxorg, whichever strategy runs.
            if ("orgid".equals(qFilter.getProperty())) {
                qFilter.__setProperty("taxorg");
            }
        }
        // table12 names the source invoice entity and decides the strategy; the two names checked
        // exclude each other, so at most one strategy is set.
        DynamicObject table = setting.getDynamicObject("table12");
        String entryName = table.getString("name");
        InvoiceContext context = null;
        // sim_vatinvoice 增值税销项发票
        if ("sim_vatinvoice".equals(entryName)) {
            context = new InvoiceContext(new SimVatInvoiceStrategy());
        }
        // sim_vatinvoice_vehicles 机动车销售统一发票
        if ("sim_vatinvoice_vehicles".equals(entryName)) {
            context = new InvoiceContext(new SimVatInvoiceVehiclesStrategy());
        }

        // Any other entity name yields an empty collection, and no query is run.
        if (null == context) {
            return new DynamicObjectCollection();
        }
        DynamicObjectCollection detail = context.executeStrategy(setting, filterList, jzjtTag, taxPayerType);
        return detail;
    }

    /**
     * Detects an invoice item row claimed by more than one rule. dataMap maps an item id (read
     * from itemid) to the last rule name that matched it. When the id is already present, the
     * item's details go into errorMap under that id, and both the earlier and the current rule
     * names join its rulelist set. dataMap is then overwritten with the current rule. Example:
     * item 7 matched by rule A, then B, then C ends with dataMap {7: C} and rulelist {A, B, C};
     * the detail fields are rewritten on each repeat.
     */
    public static void setDataMapAndErrorMap(DynamicObject invoice, Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap, DynamicObject rule, Map<String, String> invoiceTypeIdMap) {
        String entryId = invoice.getString("itemid");
        String entryIdData = dataMap.get(entryId);
        if (null != entryIdData) {
            Map<String, Object> map = errorMap.computeIfAbsent(entryId, k -> new HashMap<>());
            map.put("type", rule.getDataEntityType().getName());
            map.put("field", "invoice");
            map.put("goodsname", invoice.getString("goodsname"));
            map.put("goodscode", invoice.getString("goodscode"));
            map.put("invoicetype", invoiceTypeIdMap.get(invoice.getString("baseinvoicetype")));
            map.put("baseinvoicetype", invoice.getString("baseinvoicetype"));
            map.put("invoicedate", invoice.getDate("invoicedate"));
            map.put("invoicecode", invoice.get("invoicecode"));
            map.put("invoiceno", invoice.get("invoiceno"));
            map.put("taxrate", invoice.get("taxrate"));
            map.put("amount", invoice.getBigDecimal("amount"));
            map.put("taxamount", invoice.getBigDecimal("taxamount1"));
            // Total is amount plus the tax read from taxamount1, so both must be non-null on the
            // row.
            map.put("total", ((BigDecimal) map.get("amount")).add((BigDecimal) map.get("taxamount")));
            map.put("org", invoice.getString("org"));
            Set<String> set = (Set<String>) (map.computeIfAbsent("rulelist", k -> new HashSet<>()));
            set.add(entryIdData);
            set.add(rule.getString("name"));
        }
        dataMap.put(entryId, rule.getString("name"));
    }
    /**
     * Same bookkeeping as setDataMapAndErrorMap, except that the item id is read from the itemsid
     * field instead of itemid.
     */
    public static void setInvoicedataMapAndErrorMap(DynamicObject invoice, Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap, DynamicObject rule, Map<String, String> invoiceTypeIdMap) {
        String entryId = invoice.getString("itemsid");
        String entryIdData = dataMap.get(entryId);
        if (null != entryIdData) {
            Map<String, Object> map = errorMap.computeIfAbsent(entryId, k -> new HashMap<>());
            map.put("type", rule.getDataEntityType().getName());
            map.put("field", "invoice");
            map.put("goodsname", invoice.getString("goodsname"));
            map.put("goodscode", invoice.getString("goodscode"));
            map.put("invoicetype", invoiceTypeIdMap.get(invoice.getString("baseinvoicetype")));
            map.put("baseinvoicetype", invoice.getString("baseinvoicetype"));
            map.put("invoicedate", invoice.getDate("invoicedate"));
            map.put("invoicecode", invoice.get("invoicecode"));
            map.put("invoiceno", invoice.get("invoiceno"));
            map.put("taxrate", invoice.get("taxrate"));
            map.put("amount", invoice.getBigDecimal("amount"));
            map.put("taxamount", invoice.getBigDecimal("taxamount1"));
            map.put("total", ((BigDecimal) map.get("amount")).add((BigDecimal) map.get("taxamount")));
            map.put("org", invoice.getString("org"));
            Set<String> set = (Set<String>) (map.computeIfAbsent("rulelist", k -> new HashSet<>()));
            set.add(entryIdData);
            set.add(rule.getString("name"));
        }
        dataMap.put(entryId, rule.getString("name"));
    }

    /**
     * 加载集中建筑的数据
     * @param simInvoiceCollection 调取的数据
     * @param invoicePkIdFieldName 发票主键id字段
     * @param invoiceIdFieldName 发票签收表中对应发票的字段
     * @param jzjtTag 1-只保留集中建筑发票，其他-排除集中建筑发票
     * @return 处理后的集合
     */
    public static DynamicObjectCollection jzjtStrategy(DynamicObjectCollection simInvoiceCollection, String invoicePkIdFieldName, String invoiceIdFieldName, String jzjtTag){
        // The primary key is read as a Long for the query, but membership below is tested with its
        // String form, matching the string keys of the sign map.
        List<Long> simInvoiceIdList = simInvoiceCollection.stream().map(s -> s.getLong(invoicePkIdFieldName)).collect(Collectors.toList());
        // 查询当前id为主票的集合建筑发票的id
        DynamicObjectCollection simInvoiceSignCollection = QueryServiceHelper.query("tcvat_output_invoice_sign", invoiceIdFieldName, new QFilter[]{new QFilter(invoiceIdFieldName, "in", simInvoiceIdList), new QFilter("jzjtsign", "=", "1")});
        // Only the keys matter here: the map acts as a set of flagged invoice ids. The merge
        // function keeps the first entry when the sign table holds several rows for one invoice.
        Map<String, String> mainInvoiceIdMap = simInvoiceSignCollection.stream().collect(Collectors.toMap(k -> k.getString(invoiceIdFieldName), v -> v.getString(invoiceIdFieldName), (k1, k2) -> k1));
        // Example: ids 1, 2 and 3 with only 2 flagged give [2] when jzjtTag is "1", and [1, 3] for
        // any other tag, including null.
        DynamicObjectCollection newSimInvoiceCollection = simInvoiceCollection.stream().filter(d ->
                "1".equals(jzjtTag) ?
                        mainInvoiceIdMap.containsKey(d.getString(invoicePkIdFieldName)) :
                        !mainInvoiceIdMap.containsKey(d.getString(invoicePkIdFieldName))
        ).collect(Collectors.toCollection(DynamicObjectCollection::new));
        return newSimInvoiceCollection;
    }
}
