/*
 * Runs data-fetch settings in batches of five, each setting producing one detail row of the given
 * entity type for a monthly tax period. executor resolves the period, fills the row through
 * RuleSettingUtils.setDynamicObject, and builds query filters. These are a date range on the
 * source table's "datastate" field, an optional project filter for prepayment invoices, the rule's
 * filters and an optional org mapping filter. RuleSettingUtils.calAmount then computes the amount
 * into the batch result list, dataMap and errorMap. Results are written against
 * "tcvat_accdetail_rollout".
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
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;

import org.apache.commons.lang.StringUtils;

public class RuleSettingTask extends Task<List<DynamicObject>> {

    private static Log logger = LogFactory.getLog(RuleSettingTask.class);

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
     * Reads the period from the model's custom map under "taxperiod". That value must be a String,
     * because it is cast.
     */
    public RuleSettingTask(Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap,
                           DynamicObject rule, EngineModel model, DynamicObjectCollection collection, String taxaccountserialno, String entityType, String taxRate) {
        this.dataMap = dataMap;
        this.errorMap = errorMap;
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        // 判断是否传递了税款所属期，未传递时按开始日期取所属期
        this.taxperiod = null == model.getCustom().get("taxperiod") ? PeriodService.getTaxPeriod(model.getStartDate()) : (String) model.getCustom().get("taxperiod");
    }

    /**
     * Uses the given period as is. If it is null, executor derives it from the model start date at
     * run time.
     */
    public RuleSettingTask(Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap,
                           DynamicObject rule, EngineModel model, DynamicObjectCollection collection, String taxaccountserialno, String entityType, String taxRate, String taxperiod) {
        this.dataMap = dataMap;
        this.errorMap = errorMap;
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.taxperiod = taxperiod;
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
        for (DynamicObject setting : settings) {
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityType));
            // 如果是预缴流转额明细表，设置默认的税率
            if ("tcvat_prepay_account_deta".equals(entityType)) {
                object.set("taxrate", taxRate);
            }

            // The fallback result is stored in the field, so later settings and batches of this
            // task reuse it rather than recomputing it.
            taxperiod = taxperiod==null ? PeriodService.getTaxPeriod(model.getStartDate()) : taxperiod;
            Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
            Date endDate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
            // This call also receives filterList, so it may add filters before the date and rule
            // filters below are appended.
            RuleSettingUtils.setDynamicObject(object, taxaccountserialno, model, setting, filterList);
            object.set("skssqq", startDate);
            object.set("skssqz", endDate);

            DynamicObject table = setting.getDynamicObject("table");
            String entryName = table.getString("name");
            Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
            String dataField = fieldMap.get("datastate");
            if (null != dataField) {
                // The range runs from the first day of the month to the last day of endDate's
                // month, both inclusive. No date filter is added when the source table has no
                // "datastate" mapping.
                QFilter startFilter = new QFilter(dataField,">=", DateUtils.getDayFirst(startDate));
                QFilter endFilter = new QFilter(dataField,"<=", DateUtils.getLastDateOfMonth(endDate));
                filterList.add(startFilter);
                filterList.add(endFilter);
            }

            // 预缴流转额明细表取发票数据时，如果有选择项目，按项目过滤
            if (StringUtils.equals("tcvat_prepay_account_deta", entityType)
                    && StringUtils.equals("rim_invoice", entryName) && null != model.getCustom().get("projectid")) {
                // The project id in the custom map is parsed with Long.parseLong, so it must be a
                // numeric value.
                QFilter projectFilter = new QFilter("project", "=", Long.parseLong(model.getCustom().get("projectid").toString()));
                filterList.add(projectFilter);
            }

            RuleSettingUtils.setFilter(rule, fieldMap, model, filterList,taxperiod,entryName);

            // The org mapping filter is added only when one exists for the VAT base tax, this
            // table and the model's org in the period.
            QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(DeclareTaxType.ZZS.getBaseTaxId(), table.getLong("id") ,Collections.singletonList(Long.valueOf(model.getOrgId())),startDate, endDate);
            if(mappingQfilter!=null){
                filterList.add(mappingQfilter);
            }

            // model.getOrgId() must be numeric because it is parsed to long. The taxRate passed
            // here is the same value the prepayment entity row received above.
            RuleSettingUtils.calAmount(Long.valueOf(model.getOrgId()),setting, entryName, filterList, entityType, rule, model, dataMap, errorMap, object, taxRate, list, "tcvat_accdetail_rollout",taxperiod);
        }
        logger.info("取数配置计算数结束执行，耗时："+(System.currentTimeMillis()-start)+":"+list.size());
        return list;
    }

}
