/*
 * Small-scale taxpayer version of the batched data-fetch task. getValue splits settings into
 * batches of five. For each setting, executor builds a detail row, a date range from the
 * "datastate" mapping, rule filters and an optional org mapping filter. RuleSettingUtils.calAmount
 * then writes against "tcvat_hz_accdetail_rout" into the batch list and the shared dataMap and
 * errorMap. The tax period always comes from the constructor, with no fallback to the model.
 */
package kd.taxc.tcvat.business.service.engine.task;

import com.google.common.collect.Lists;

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
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;

public class SmallScaleRuleSettingTask extends Task<List<DynamicObject>> {

    private static Log logger = LogFactory.getLog(SmallScaleRuleSettingTask.class);

    private int batchSize = 5;

    private Map<String, String> dataMap;

    private Map<String, Map<String, Object>> errorMap;

    private DynamicObject rule;

    private EngineModel model;

    private DynamicObjectCollection collection;

    private String taxaccountserialno;

    private String entityType;

    private String taxRate;

    private String taxperiod;

    /**
     * taxPeriod must be a "yyyy-MM" string. executor parses it directly and has no null fallback.
     */
    public SmallScaleRuleSettingTask(Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap,
                                     DynamicObject rule, EngineModel model, DynamicObjectCollection collection, String taxaccountserialno, String entityType, String taxRate,String taxPeriod) {
        this.dataMap = dataMap;
        this.errorMap = errorMap;
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.taxperiod = taxPeriod;
    }

    public List<List<DynamicObject>> getValue() {
        return Lists.partition(collection,this.batchSize);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {
        logger.info("取数配置计算开始执行");
        long start = System.currentTimeMillis();
        List<DynamicObject> list = new ArrayList<>(settings.size());
        List<QFilter> filterList = new ArrayList<>();

        // The month bounds are computed once per batch, because every setting in this task uses
        // the same period.
        Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Date endDate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        for (DynamicObject setting : settings) {
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityType));
            RuleSettingUtils.setDynamicObject(object, taxaccountserialno, model, setting, filterList);
            // The period start is the parsed "yyyy-MM" value itself rather than the startDate used
            // in the filters.
            object.set("skssqq", DateUtils.stringToDate(taxperiod, "yyyy-MM"));
            // The end date is formatted as "yyyy-MM-dd" and parsed back, so only its calendar date
            // is carried into the row.
            object.set("skssqz", DateUtils.stringToDate(DateUtils.format(endDate, "yyyy-MM-dd")));

            DynamicObject table = setting.getDynamicObject("table");
            String entryName = table.getString("name");
            Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
            String dataField = fieldMap.get("datastate");
            if (null != dataField) {
                // An inclusive month range on the source table's "datastate" field. Tables without
                // that mapping are queried with no date bound.
                QFilter startFilter = new QFilter(dataField,">=", startDate);
                QFilter endFilter = new QFilter(dataField,"<=", endDate);
                filterList.add(startFilter);
                filterList.add(endFilter);
            }

            RuleSettingUtils.setFilter(rule, fieldMap, model, filterList,taxperiod,entryName);

            QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(DeclareTaxType.ZZS.getBaseTaxId(), table.getLong("id") ,Collections.singletonList(Long.valueOf(model.getOrgId())),startDate, endDate);
            if(mappingQfilter!=null){
                filterList.add(mappingQfilter);
            }

            // model.getOrgId() must be a numeric string, because it is parsed to long both here
            // and for the mapping filter.
            RuleSettingUtils.calAmount(Long.valueOf(model.getOrgId()), setting, entryName, filterList, entityType, rule, model, dataMap, errorMap, object, taxRate, list, "tcvat_hz_accdetail_rout",taxperiod);
        }
        logger.info("取数配置计算数结束执行，耗时："+(System.currentTimeMillis()-start)+":"+list.size());
        return list;
    }

}
