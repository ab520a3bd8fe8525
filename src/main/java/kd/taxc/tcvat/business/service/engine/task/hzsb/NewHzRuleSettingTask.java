/*
 * Newer variant of the batched fetch-and-calculate task for one rule, split into batches of five
 * by getValue. Setting property names carry a suffix, so "table" + suffix and "exratejson" +
 * suffix choose which table and exchange-rate fields are read. executor parses the period dates
 * once and looks up exchange rates once per batch. It then builds each setting's record and
 * filters the same way as the older task and adds a partial-prepay default filter. The per-setting
 * values are bundled into a RuleCalcDetailParam for NewRuleSettingUtils.calAmount, which also
 * receives invoiceMap. As in the older task, one filterList is shared across the settings of a
 * batch.
 */
package kd.taxc.tcvat.business.service.engine.task.hzsb;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.RuleCalcDetailParam;
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;

import org.apache.commons.lang.StringUtils;

public class NewHzRuleSettingTask extends Task<List<DynamicObject>> {

    private static Log logger = LogFactory.getLog(NewHzRuleSettingTask.class);

    /**
     * Each getValue batch holds at most this many settings.
     */
    private int batchSize = 5;
    private Map<String, String> invoiceMap;
    private Map<String, String> dataMap;
    private Map<String, String> suborgDeclarationMap;
    private Map<String, Map<String, Object>> errorMap;
    private DynamicObject rule;
    private EngineModel model;
    private DynamicObjectCollection collection;
    private String taxaccountserialno;
    private String entityType;
    private String taxRate;
    private Long orgid;
    /**
     * Neither constructor assigns this field, so suborg is always set here.
     */
    private boolean includingSubOrg = true;
    /**
     * Appended to setting property names; the empty default reads the plain "table" and
     * "exratejson" properties.
     */
    private String suffix = "";
    private String type;

    public NewHzRuleSettingTask(Map<String, String> invoiceMap, Long orgid, Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap, DynamicObject rule, EngineModel model,
                                DynamicObjectCollection collection, String taxaccountserialno,
                                String entityType, String taxRate, String suffix, String type) {
        super();
        this.invoiceMap = invoiceMap;
        this.dataMap = dataMap;
        this.errorMap = errorMap;
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.orgid = orgid;
        this.suffix = suffix;
        this.type = type;
    }

    /**
     * Adds suborgDeclarationMap, which lets executor set declaretype on each record.
     */
    public NewHzRuleSettingTask(Map<String, String> invoiceMap, Long orgid, Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap, DynamicObject rule, EngineModel model,
                                DynamicObjectCollection collection, String taxaccountserialno,
                                String entityType, String taxRate, String suffix, String type, Map<String, String> suborgDeclarationMap) {
        super();
        this.invoiceMap = invoiceMap;
        this.dataMap = dataMap;
        this.errorMap = errorMap;
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.orgid = orgid;
        this.suffix = suffix;
        this.type = type;
        this.suborgDeclarationMap = suborgDeclarationMap;
    }

    public List<List<DynamicObject>> getValue() {
        // Consecutive sublist views of collection; the collection must stay unchanged while
        // batches are processed.
        return Lists.partition(collection, batchSize);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {
        logger.info("取数配置计算开始执行");
        long start = System.currentTimeMillis();
        List<DynamicObject> list = new ArrayList<>(settings.size());
        // 缓存取数过滤条件,后续的取数规则使用
        List<QFilter> filterList = new ArrayList<>();
        // Parsed once per batch, because every setting shares the model's period.
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // Exchange rates for the whole batch, keyed by each setting's exratejson string, so each
        // setting needs only a map lookup.
        Map<String, BigDecimal> exrateMap = RuleSettingUtils.getExrateMap(suffix,settings,startDate,endDate);
        for (DynamicObject setting : settings) {
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityType));
            NewRuleSettingUtils.setDynamicObject(object, taxaccountserialno, model, setting, suffix,type);
            object.set("startdate", startDate);
            object.set("enddate", endDate);
            object.set("taxpayertype", model.getCustom().get("taxPayerType"));
            if (this.includingSubOrg) {
                // Unlike the older task, suborg is this.orgid rather than the rule's org.
                object.set("suborg", this.orgid);
                if (null != this.suborgDeclarationMap) {
                    // The map is keyed by the org id as a string; level "1" gives "2", and any
                    // other value or a missing entry gives "3".
                    object.set("declaretype", "1".equals(this.suborgDeclarationMap.get(String.valueOf(this.orgid))) ? "2" : "3");
                }
            }
            DynamicObject table = setting.getDynamicObject("table" + suffix);
            // First seven characters of the yyyy-MM-dd start date, giving yyyy-MM for period-based
            // tables.
            String taxperiod = model.getStartDate().substring(0, 7);// 找出取数时间期间
            String entryName = table.getString("name");
            // 组装过滤条件
            Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
            String dataField = fieldMap.get("datastate");
            // No date filter is added when the table's field map has no datastate entry.
            if (null != dataField) {
                if (StringUtils.equals("tcvat_hz_accdetail_rout", entityType) && StringUtils.equals("tcvat_input_invoice_sign", entryName)
                ) {
                    // 对于 进项维度的取数，进项发票签名 那张表 比较特殊。取数时需要按照期间取。
                    QFilter periodFilter = new QFilter(dataField, "=", taxperiod);
                    filterList.add(periodFilter);
                } else if (StringUtils.equals("til_in_transfer_out_bill", entryName)) {
                    // 对于 进项出项维度，进项转出单。按开票日期取数
                    QFilter periodFilter = new QFilter(dataField, "=", startDate);
                    filterList.add(periodFilter);

                } else {
                    //取数时间为业务日期
                    QFilter startFilter = new QFilter(dataField, ">=", startDate);
                    // Extends the bound to the last day of the end date's month.
                    QFilter endFilter = new QFilter(dataField, "<=", DateUtils.getLastDateOfMonth(endDate));
                    filterList.add(startFilter);
                    filterList.add(endFilter);
                }
            }
            NewRuleSettingUtils.setFilter(fieldMap, entryName, model, filterList, taxperiod, this.orgid);
            // Adds the rule's partial-prepay default filter for this table, after the org filters.
            RuleSettingUtils.setPartialPrepayDefaultFilter(rule, entryName, filterList);
            QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(DeclareTaxType.ZZS.getBaseTaxId(), table.getLong("id"),
                    Collections.singletonList(this.orgid), startDate, endDate);
            // 少量数据表的映射关系
            if (mappingQfilter != null) {
                // Added only when a mapping filter exists for this table, org and period.
                filterList.add(mappingQfilter);
            }
            //汇率
            BigDecimal exrate = BigDecimal.ZERO;
            if (setting.containsProperty("exratejson"+suffix)){
                String exratejson = setting.getString("exratejson"+suffix);
                exrate = exrateMap.getOrDefault(exratejson,BigDecimal.ZERO);
            }
            // Bundles the table name, suffix, target entity, tax rate, route entity and exchange
            // rate for calAmount.
            RuleCalcDetailParam detailParam = new RuleCalcDetailParam(entryName,suffix,entityType,taxRate,"tcvat_hz_accdetail_rout",exrate);

            // Appends results to list; filterList still holds the filters added for earlier
            // settings in the batch.
            NewRuleSettingUtils.calAmount(invoiceMap, this.orgid, setting, filterList, rule, model, dataMap, errorMap, object, list, detailParam,  taxperiod);
        }
        // Logs the elapsed milliseconds and the result count.
        logger.info("取数配置计算数结束执行，耗时：" + (System.currentTimeMillis() - start) + ":" + list.size());
        return list;
    }

}
