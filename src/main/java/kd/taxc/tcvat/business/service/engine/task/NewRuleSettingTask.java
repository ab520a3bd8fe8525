/*
 * Runs the configured data-fetch settings for one rule entry collection in batches on the shared
 * thread-pool task framework. getValue splits the settings into batches of five. For each setting,
 * executor builds a detail row of entityType and collects query filters: a date range for the tax
 * period, the rule's own filters and an optional org mapping filter. It then hands these to
 * NewRuleSettingUtils.calAmount, which fills the batch result list and the shared dataMap and
 * errorMap. The suffix and type select which suffixed setting properties are read and what kind of
 * value is calculated.
 */
package kd.taxc.tcvat.business.service.engine.task;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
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
import kd.taxc.tcvat.common.constant.DraftConstant;

import org.apache.commons.lang.StringUtils;

public class NewRuleSettingTask
        extends Task<List<DynamicObject>> {

    private static Log logger = LogFactory.getLog(NewRuleSettingTask.class);

    /**
     * Settings per batch; for example, 12 settings become batches of 5, 5 and 2.
     */
    private int batchSize = 5;

    private Map<String, String> invoiceMap;

    private Map<String, String> dataMap;

    private Map<String, Map<String, Object>> errorMap;

    private DynamicObject rule;

    private EngineModel model;

    private DynamicObjectCollection collection;

    private String taxaccountserialno;

    private String entityType;

    private String taxRate;

    /**
     * Appended to "table" and "exratejson" so one task class can read the differently suffixed
     * properties of each entry collection.
     */
    private String suffix = "";

    private String type;

    // 税款所属期
    private String taxperiod;


    public NewRuleSettingTask(Map<String, String> invoiceMap, Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap, DynamicObject rule, EngineModel model,
                              DynamicObjectCollection collection, String taxaccountserialno, String entityType, String taxRate, String suffix, String type,String taxperiod){
        this.invoiceMap = invoiceMap;
        this.dataMap = dataMap;
        this.errorMap=errorMap;
        this.rule=rule;
        this.model=model;
        this.collection=collection;
        this.taxaccountserialno=taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.suffix = suffix;
        this.type = type;
        this.taxperiod = taxperiod;
    }

    /**
     * Guava's partition returns consecutive views of the collection, so the collection must not be
     * structurally changed while batches run.
     */
    public List<List<DynamicObject>> getValue() {
        return Lists.partition(collection,this.batchSize);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {
        logger.info("{}取数配置计算开始执行",RequestContext.get().getRequestId());
        long start = System.currentTimeMillis();
        List<DynamicObject> list = new ArrayList<>(settings.size());
        List<QFilter> filterList = new ArrayList<>();

        // A null period falls back to the model start date and is written back to the field, so
        // later batches of this task reuse it. Either value must parse with the "yyyy-MM" pattern,
        // from which the first and last day of that month are taken.
        taxperiod = taxperiod == null?model.getStartDate():taxperiod;
        Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Date endDate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));

        Map<String, BigDecimal> exrateMap = RuleSettingUtils.getExrateMap(suffix, settings, startDate, endDate);
        for (DynamicObject setting : settings) {
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityType));
            NewRuleSettingUtils.setDynamicObject(object, taxaccountserialno, model, setting, suffix, type);
            // Rows of the income-invoice detail entity store the period as its "yyyy-MM" string.
            // All other entities store the month's start and end dates in skssqq and skssqz.
            boolean isZyfp = DraftConstant.YBNSR_INCOME_INVOICE_DETAIL.equals(entityType);
            if (isZyfp) {
                object.set("taxperiod", taxperiod);
            }else {
                object.set("skssqq", startDate);
                object.set("skssqz", endDate);
            }
            DynamicObject table = setting.getDynamicObject("table"+ suffix);
            String entryName = table.getString("name");
            Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
            String dataField = fieldMap.get("datastate");
            if (null != dataField) {
                // Other source tables get an inclusive range from the first to the last date of
                // the month. Tables with no "datastate" field mapped get no date filter at all.
                if (StringUtils.equals("til_in_transfer_out_bill",entryName)){
                    // 转入抵扣单据按所属期首日精确比较等于
                    QFilter startFilter = new QFilter(dataField,"=", DateUtils.stringToDate(DateUtils.format(startDate, "yyyy-MM-dd HH:mm:ss")));
                    filterList.add(startFilter);
                }else {
                    QFilter startFilter = new QFilter(dataField,">=",startDate);
                    QFilter endFilter = new QFilter(dataField,"<=",endDate);
                    filterList.add(startFilter);
                    filterList.add(endFilter);
                }
            }
            NewRuleSettingUtils.setFilter(rule, fieldMap, model, filterList,taxperiod,entryName);
            // The org mapping filter is scoped to the VAT base tax, this source table and the
            // model's org over the period. It is added only when the service returns one.
            // model.getOrgId() must be a numeric string, because it is parsed to long.
            QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(DeclareTaxType.ZZS.getBaseTaxId(), table.getLong("id") , Collections.singletonList(Long.valueOf(model.getOrgId())),startDate, endDate);
            if(mappingQfilter!=null){
                filterList.add(mappingQfilter);
            }

            // The exchange rate stays zero when the setting has no suffixed exratejson property or
            // when RuleSettingUtils.getExrateMap holds no rate for its value.
            BigDecimal exrate = BigDecimal.ZERO;
            if (setting.containsProperty("exratejson" + suffix)) {
                String exratejson = setting.getString("exratejson" + suffix);
                exrate = exrateMap.getOrDefault(exratejson, BigDecimal.ZERO);
            }
            RuleCalcDetailParam detailParam = new RuleCalcDetailParam(entryName, suffix, entityType, taxRate, "tcvat_accdetail_rollout", exrate);
            NewRuleSettingUtils.calAmount(invoiceMap,Long.valueOf(model.getOrgId()), setting, filterList, rule, model, dataMap, errorMap, object, list, detailParam,taxperiod);
        }
        logger.info("{}取数配置计算数结束执行，耗时："+(System.currentTimeMillis()-start)+":"+list.size(), RequestContext.get().getRequestId());
        return list;
    }
}
