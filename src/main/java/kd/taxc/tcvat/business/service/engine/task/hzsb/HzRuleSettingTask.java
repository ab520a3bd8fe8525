/*
 * Computes fetched-data results for one rule in batches of settings. getValue splits the settings
 * collection into batches of five, and executor turns each batch into new records of entityType.
 * For each setting, executor fills in period dates, taxpayer type and optional sub-organization
 * fields. It then builds date, organization and mapping filters for the setting's source table and
 * passes everything to RuleSettingUtils.calAmount together with the result list it returns. One
 * filterList is created per executor call and shared by all settings in the batch, so filters
 * added for one setting remain when the next setting is processed. dataMap and errorMap come from
 * the caller and are passed on to calAmount.
 */
package kd.taxc.tcvat.business.service.engine.task.hzsb;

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

import org.apache.commons.lang.StringUtils;

public class HzRuleSettingTask extends Task<List<DynamicObject>> {

    private static Log logger = LogFactory.getLog(HzRuleSettingTask.class);

    /**
     * Batch size used by getValue; twelve settings give batches of 5, 5 and 2.
     */
    private int batchSize = 5;
    private Map<String, String> dataMap;
    private Map<String, String> suborgDeclarationMap;
    private Map<String, Map<String,Object>> errorMap;
    private DynamicObject rule;
    private EngineModel model;
    private DynamicObjectCollection collection;
    private String taxaccountserialno;
    private String entityType;
    private String taxRate;
    private Long orgid;
    /**
     * Defaults to true; only the second and third constructors can turn off writing suborg and
     * declaretype.
     */
    private boolean includingSubOrg =true;

    /**
     * 汇总计算
     *
     * @param dataMap         源数据集合<流水号， json数据>
     * @param errorMap        异常集合
     * @param collection      源数据
     * @param taxaccountserialno 科目流水号
     */
    public HzRuleSettingTask(Long orgid,Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap, DynamicObject rule, EngineModel model,
                        DynamicObjectCollection collection, String taxaccountserialno,
                        String entityType ,String taxRate  ) {
        super();
        this.dataMap = dataMap;
        this.errorMap = errorMap;
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.orgid = orgid;
    }

    /**
     * Same as the first constructor, plus a flag that controls whether suborg and declaretype are
     * set on each record.
     */
    public HzRuleSettingTask(Long orgid,Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap, DynamicObject rule, EngineModel model,
                        DynamicObjectCollection collection, String taxaccountserialno,
                        String entityType ,String taxRate, boolean includingSubOrg ) {
        super();
        this.dataMap = dataMap;
        this.errorMap = errorMap;
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.includingSubOrg = includingSubOrg;
        this.orgid = orgid;
    }

    /**
     * Also takes suborgDeclarationMap, keyed by org id string, which executor uses to derive
     * declaretype and levelname.
     */
    public HzRuleSettingTask( Long orgid,Map<String, String> suborgDeclarationMap,Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap, DynamicObject rule, EngineModel model,
                        DynamicObjectCollection collection, String taxaccountserialno,
                        String entityType ,String taxRate, boolean includingSubOrg ) {
        super();
        this.dataMap = dataMap;
        this.errorMap = errorMap;
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.includingSubOrg = includingSubOrg;
        this.suborgDeclarationMap = suborgDeclarationMap;
        this.orgid = orgid;
    }

    public List<List<DynamicObject>> getValue() {
        // Guava partition returns consecutive sublist views of collection, so the collection must
        // not be changed while the batches are in use.
        return Lists.partition(collection, batchSize);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {
        logger.info("取数配置计算开始执行");
        long start = System.currentTimeMillis();
        // Sized to the batch; calAmount adds the computed records to it, and executor returns it.
        List<DynamicObject> list = new ArrayList<>(settings.size());
        // 缓存取数过滤条件,后续的取数规则使用
        List<QFilter> filterList = new ArrayList<>();
        for (DynamicObject setting : settings) {
            // Each setting gets a fresh record of the target entity type, which setDynamicObject
            // fills before dates are added.
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityType));
            RuleSettingUtils.setDynamicObject(object, taxaccountserialno, model, setting, filterList);
            Date startDate = DateUtils.stringToDate(model.getStartDate());
            Date endDate = DateUtils.stringToDate(model.getEndDate());
            object.set("startdate", startDate);
            object.set("enddate", endDate);
            object.set("taxpayertype", model.getCustom().get("taxPayerType"));
            if (this.includingSubOrg){
                // suborg comes from the rule's org, not from this.orgid, which is used for
                // filtering.
                object.set("suborg", this.rule.getDynamicObject("org").getLong("id"));
                if (null != this.suborgDeclarationMap){
                    String levelName = this.suborgDeclarationMap.get(this.rule.getDynamicObject("org").getString("id"));
                    // Level "1" maps to declaretype "2"; any other level, including a missing key
                    // that returns null, maps to "3".
                    object.set("declaretype", "1".equals(levelName) ? "2" :"3" );
                    object.set("levelname", levelName);
                }


            }
            DynamicObject table = setting.getDynamicObject("table");
            // Takes the first seven characters of the start date string, so a yyyy-MM-dd start
            // gives yyyy-MM; a shorter string would throw.
            String taxperiod = model.getStartDate().substring(0, 7);// 找出取数时间期间
            String entryName = table.getString("name");
            // 组装过滤条件
            Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
            String dataField = fieldMap.get("datastate");
            // Tables with no datastate field get no date filter from this block.
            if (null != dataField) {
                if (StringUtils.equals("tcvat_hz_accdetail_rout", entityType) && StringUtils.equals("tcvat_input_invoice_sign", entryName)
                ) {
                    // 对于 进项维度的取数，进项发票签名 那张表 比较特殊。取数时需要按照期间取。
                    QFilter periodFilter = new QFilter(dataField, "=", taxperiod);
                    filterList.add(periodFilter);
                } else if  ( StringUtils.equals("til_in_transfer_out_bill", entryName) ) {
                    // 对于 进项出项维度，进项转出单。按开票日期取数
                    QFilter periodFilter = new QFilter(dataField, "=", startDate);
                    filterList.add(periodFilter);

                }
                else {
                    //取数时间为业务日期
                    QFilter startFilter = new QFilter(dataField, ">=", startDate);
                    // The upper bound is the last day of the end date's month, so an end date in
                    // the middle of a month is widened to cover the whole month.
                    QFilter endFilter = new QFilter(dataField, "<=",DateUtils.getLastDateOfMonth(endDate));
                    filterList.add(startFilter);
                    filterList.add(endFilter);
                }
            }
            // Adds the organization filter and other filters derived from the table's field map.
            RuleSettingUtils.setFilter(fieldMap, entryName, model, filterList, taxperiod, this.orgid);

            QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(DeclareTaxType.ZZS.getBaseTaxId(), table.getLong("id"),
                    Collections.singletonList(this.orgid), startDate, endDate);
            // 少量数据表的映射关系
            if(mappingQfilter != null){
                // The mapping filter is added only when a mapping exists for this table, org and
                // period.
                filterList.add(mappingQfilter);
            }

            // filterList holds every filter added so far in this batch, not only this setting's
            // filters.
            RuleSettingUtils.calAmount(this.orgid, setting, entryName, filterList, entityType, rule, model, dataMap, errorMap, object, this.taxRate, list,  "tcvat_hz_accdetail_rout",taxperiod);
        }
        // Logs the elapsed milliseconds and the number of result records.
        logger.info("取数配置计算数结束执行，耗时：" + (System.currentTimeMillis() - start) + ":" + list.size());
        return list;
    }

}
