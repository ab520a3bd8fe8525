/*
 * Turns configured rule settings into tax-calculation process detail records. The main calAmount
 * overload reads a setting's source table, amount field and condition JSON for a given suffix,
 * builds query filters from them, and fetches rows through one of several branches: rollout sums,
 * sign bill report, ledger opening or closing balances, VAT invoices, financial report entries, or
 * a generic query. It sums the matching numeric values, records rows claimed by more than one rule
 * in errorMap, and writes fetched and computed amounts onto the detail object before appending it
 * to list. setDynamicObject copies the rule configuration onto a detail object, buildTaxDetail
 * derives tax-amount details from income details, and getResultByRule runs a single rule query.
 * calAmount shares filterList with its caller, adds to it, and clears it before returning
 * normally.
 */
package kd.taxc.tcvat.business.service.engine.task.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.mservice.api.ruleEngine.RuleFilterService;
import kd.taxc.bdtaxr.mservice.ruleEngine.RuleFilterServiceImpl;
import kd.taxc.tcvat.business.service.sql.SqlBuilder;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * @Descipriton : 解析生成单据的策略，计算相关金额，生成过程数据明细
 */
public class NewRuleSettingUtils extends RuleSettingUtils {

    private static Log logger = LogFactory.getLog(NewRuleSettingUtils.class);
    /**
     * Constant minus one, used to negate the occurrence count when a deduction detail's data
     * direction is "reverse".
     */
    private static BigDecimal reverse = new BigDecimal(-1);
    //一般纳税人模板
    private static Set<String> TEMPLATETYPE= Sets.newHashSet("zzsybnsr","zzsybnsr_hz_zjg","zzsybnsr_ybhz","zzsybnsr_yz_zjg");

    //其他发票收入规则计算版本
    public static Set<String> qtfpIncomeRuleList = Sets.newHashSet("tcvat_accdetail_income", "tcvat_hz_accdetail_income");
    /**
     * 增加专用发票明细
     */
    public static Set<String> zyfpIncomeRuleList = Sets.newHashSet("tcvat_income_invoice","tcvat_hz_income_invoice");

    /**
     * 按税期所在月度范围取数
     * @param invoiceMap 发票Map
     * @param orgid
     * @param setting
     * @param filterList
     * @param rule
     * @param model
     * @param dataMap
     * @param errorMap
     * @param object
     * @param list
     */
    public static void calAmount(Map<String,String> invoiceMap, Long orgid, DynamicObject setting, List<QFilter> filterList, DynamicObject rule
            , EngineModel model, Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap, DynamicObject object,
                                 List<DynamicObject> list, RuleCalcDetailParam detailParam, String taxperiod) {

        // taxperiod must be in yyyy-MM form; it is parsed twice to get the first and last calendar
        // day of that month, which become the query range.
        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        // dateList holds the yyyy-MM prefixes of the model's start and end dates. The main
        // overload uses them to fetch opening balances only in the first period and closing
        // balances only in the last.
        calAmount(invoiceMap, orgid, setting, filterList, rule
                , model, dataMap, errorMap, object,
                list, DateUtils.format(firstDayOfMonth), DateUtils.format(lastDayOfMonth), taxperiod,
                Arrays.asList(model.getStartDate().substring(0,7), model.getEndDate().substring(0,7)), detailParam);
    }

    /**
     * 获取字段数据保存到过程数据表
     *  @param invoiceMap 发票Map
     * @param orgid
     * @param setting
     * @param filterList
     * @param rule
     * @param model
     * @param dataMap
     * @param errorMap
     * @param object
     * @param list
     * @param startDate
     * @param endDate
     */
    public static void calAmount(Map<String,String> invoiceMap, Long orgid, DynamicObject setting,List<QFilter> filterList,DynamicObject rule
            , EngineModel model, Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap, DynamicObject object,
                                 List<DynamicObject> list, String startDate, String endDate, String taxperiod, List<String> dateList, RuleCalcDetailParam detailParam) {
        // Reads the source table, target entity, tax rate, rollout entity and property suffix from
        // detailParam. The suffix picks which numbered set of setting properties (amountfield,
        // conditionjson, datatype and so on) applies.
        String entryName = detailParam.getSettingTable();
        String entityType = detailParam.getSaveEntity();
        String taxRate = detailParam.getTaxRate();
        String rollout = detailParam.getRolloutEntity();
        String settingSuffix = detailParam.getSettingSuffix();
        // A missing exchange rate becomes zero, and zero skips the currency multiplication further
        // down.
        BigDecimal exrate = detailParam.getExrate() == null ? BigDecimal.ZERO : detailParam.getExrate();

        //----------开票数据\签收数据--------发票植入(分票模式)----------begin
        boolean isZyfpqsSim = zyfpIncomeRuleList.contains(entityType) && Arrays.asList("12","2").contains(settingSuffix)
                && Objects.equals(entryName,"sim_vatinvoice");
        // Four split-mode flags depend on target entity, suffix and source table: special-invoice
        // targets use suffix "12" or "2", other-invoice income targets use "1" or "11", and each
        // is split by plain or vehicle invoice source. They control the extra select columns, the
        // rate filters and the per-row invoice mapping.
        boolean isZyfpqsSimVeh = zyfpIncomeRuleList.contains(entityType) && Arrays.asList("12","2").contains(settingSuffix)
                && Objects.equals(entryName,"sim_vatinvoice_vehicles");
        boolean isQtfpqsSim = qtfpIncomeRuleList.contains(entityType) && Arrays.asList("1","11").contains(settingSuffix)
                && Objects.equals(entryName,"sim_vatinvoice");
        boolean isQtfpqsSimVeh = qtfpIncomeRuleList.contains(entityType) && Arrays.asList("1","11").contains(settingSuffix)
                && Objects.equals(entryName,"sim_vatinvoice_vehicles");
        // For special-invoice targets the computed amount is written to "invoiceamount" instead of
        // "amount".
        boolean isZyfp = "tcvat_income_invoice".equals(entityType) || "tcvat_hz_income_invoice".equals(entityType);
        //----------开票数据\签收数据--------发票植入(分票模式)----------end
        //获取基础-发票类型映射
        Map<String,String> invoiceTypeIdMap = (Map<String, String>) model.getCustom().get("invoiceTypeIdMap");
        // When the engine model carries no cached invoice type map, system invoice types are
        // loaded and mapped from id to number. The result is only held locally.
        if (invoiceTypeIdMap == null) {
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", new QFilter[]{new QFilter("issystem", "=", "1")});
            invoiceTypeIdMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(o3 -> o3.getString("id"), o3->o3.getString("number")));
        }
        //根据本规则查询对应规则数据
        String amountField = setting.getDynamicObject("amountfield"+settingSuffix).getString("fieldname");
        // fieldsubname equals entryName for a header field; any other value names a sub-entry,
        // which changes the select list and the duplicate key below. The setting must have an
        // amount field configured for this suffix.
        String fieldsubname = setting.getDynamicObject("amountfield"+settingSuffix).getString("fieldsubname");
        //发票规则的条件取 "invoiceconditionjson"
        String conditionjson = "invoiceentity".equals(setting.getDynamicObjectType().getName()) ?  setting.getString("invoiceconditionjson") : setting.getString("conditionjson"+settingSuffix);

        taxRate = trimTaxRate(taxRate);
        QFilter conditionFilters = null;
        if (StringUtils.isNotBlank(conditionjson)) {
            // Ledger voucher and balance conditions that refer to assgrp are first rewritten by
            // the bdtaxr RuleFilterService through a dispatched call, and only then turned into a
            // filter.
            if ((entryName.equals("gl_voucher") || entryName.equals("gl_balance")) && conditionjson.contains("assgrp")) {//总账辅助核算转换
                conditionjson = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr",
                        "RuleFilterService", "setAssgrpConditionJson", conditionjson);
            }
            // Conditions for the financial report main table are built against tdm_finance_lrb
            // metadata rather than the source table itself.
            conditionFilters = FilterBuilderUtils.buildFilter(conditionjson,
                    "tdm_finance_main".equalsIgnoreCase(entryName) ? "tdm_finance_lrb" : entryName);
            if (conditionFilters != null) {
                // Invoice conditions on taxrate go through dealRate, and balance conditions are
                // rebuilt by GetGLBalanceCommonUtil. Other sources use the filter unchanged.
                if ((entryName.equals("sim_vatinvoice") || entryName.equals("sim_vatinvoice_vehicles")) && conditionjson.contains("taxrate")) {
                   conditionFilters = dealRate(conditionFilters);
                }else if (entryName.equals("gl_balance")) {
                    conditionFilters = GetGLBalanceCommonUtil.reBuildAccountFilter(conditionFilters);
                }
                logger.info("0 规则配置条件" + JsonUtil.toJson(conditionFilters.toString()));
                // conditionFilters is also kept separately, because the rollout sums and the sign
                // bill report take it directly instead of filterList.
                filterList.add(conditionFilters);
            }
        }

        List<QFilter> noDetailFilters = new ArrayList<>();
        //有商品编码或指定开具类型的发票
        if (entryName.equals("sim_vatinvoice")) {
            // Limits VAT invoices to those matching the goods-code checks (not null, not a single
            // space, not empty) or having issuetype 1.
            filterList.add(QFilter.isNotNull("items.goodscode")
                    .and("items.goodscode", "!=", " ")
                    .and("items.goodscode", "!=", "")
                    .or(new QFilter("issuetype", "=", "1")));
        }

        // 国税
        if (entryName.equals("tdm_invoice_output")) {
            // Output invoices are limited to status "0" or "3".
            filterList.add(new QFilter("invoicestatus","in",Lists.newArrayList("0","3")));
        }
        boolean isEntityField = false;
        String selectField = amountField;
        String selectFieldwithid;
        // Sub-entry fields are selected with an id alias. For example, fieldsubname "items" and
        // amountField "amount" give "items.id as id,items.amount". Trip reimbursement entries sit
        // one level deeper, under tripentry.
        if (!entryName.equals(fieldsubname)) { //子表字段
            isEntityField=true;
            selectField = fieldsubname + "." + amountField;
            if ("er_tripreimbursebill".equals(entryName) && "entryentity".equals(fieldsubname)) {
                selectFieldwithid = "tripentry." + fieldsubname + ".id as id," + "tripentry." + fieldsubname + "." + amountField;
            }else {
                selectFieldwithid = fieldsubname + ".id as id," + fieldsubname + "." + amountField;
            }
        } else {
            // Header fields select the row id and the amount field directly.
            selectFieldwithid = "id," + amountField;
        }
        //一般纳税人申报收入, 同时取税额
        boolean ybnsrIncomeNew = entryName.equals("sim_vatinvoice") && qtfpIncomeRuleList.contains(entityType) && !Objects.equals(amountField, "tax");
        // For other-invoice income read from sim_vatinvoice, the entry's tax column is selected
        // too, so its tax can be summed into taxamount. When the amount field is itself tax, that
        // extra column is skipped.
        if (ybnsrIncomeNew) {
            selectFieldwithid += "," + fieldsubname + ".tax";
        }
        Boolean differenceinvoice = Boolean.FALSE;//默认非差额征税
        // Difference taxation defaults to false when the setting has no such property for this
        // suffix. It is passed on to the rate filters.
        if (setting.containsProperty("differenceinvoice" + settingSuffix)) {
            //取状态
            differenceinvoice = setting.getBoolean("differenceinvoice" + settingSuffix);
        }

        //----------开票数据\签收数据--------发票植入(分票模式)----------begin
        if(isQtfpqsSim || isZyfpqsSim){
            // Adds aliased header and item columns (org, invoicedate, invoicecode, itemid,
            // taxamount1 and so on), which InvoiceTaskUtils reads per row and the special-invoice
            // tax sum uses.
            String selectFields = "orgid as org, issuetime as invoicedate,invoicecode,invoiceno,baseinvoicetype,items.id as itemsid "
                    + ",items.id as itemid ,items.taxrate as taxrate,items.amount as amount,items.tax as taxamount1,items.goodsname as goodsname, items.goodscode as goodscode";
            selectFieldwithid += "," + selectFields;
            // The configured rate such as "13%" becomes 13 / 100 = 0.13, and "1.5%" 0.015. Dividing
            // by one hundred always terminates, so no rounding mode is needed. taxRate must be a
            // number with an optional percent sign.
            BigDecimal rate = new BigDecimal(taxRate.replaceAll("%", "")).divide(ONE_HUNDRED);
            InvoiceTaskUtils.setRateFilter(filterList, "items.taxrate", rate, differenceinvoice, entryName);
            InvoiceTaskUtils.setRateFilter(noDetailFilters, "items.taxrate", rate, differenceinvoice, entryName);
            logger.info("1 税率配置条件" + JsonUtil.toJson(filterList.toString()));
        }
        if (isQtfpqsSimVeh || isZyfpqsSimVeh) {
            // Vehicle invoices have no item rows, so header columns are aliased to the same names
            // as the item columns, with a fixed baseinvoicetype and an empty goodsname.
            String selectFields = "orgid as org, issuetime as invoicedate,invoicecode,invoiceno, '961641829533496320' as baseinvoicetype, id as itemsid"
                    + " ,id as itemid , taxrate, invoiceamount as amount,totaltax as taxamount1,'' as goodsname, goodscode";
            selectFieldwithid += "," + selectFields;
            BigDecimal rate = new BigDecimal(taxRate.replaceAll("%", "")).divide(ONE_HUNDRED);
            // The vehicle rate filter goes on the header taxrate column and only into filterList.
            InvoiceTaskUtils.setRateFilter(filterList, "taxrate", rate, differenceinvoice, entryName);
            logger.info("2 税率配置条件" + JsonUtil.toJson(filterList.toString()));
        }
        //----------开票数据\签收数据--------发票植入(分票模式)----------end

        //预扣预缴需带出taxcode用于按税率代码计数
        if ("tdm_withholding_tax".equals(entryName) && !"taxcode".equals(amountField)) {
            // Withholding rows need taxcode so the count can be taken per distinct code. It is not
            // added when it is already the amount field.
            selectFieldwithid += ",taxcode";
        }
        //转出规则取签收单据时，只取签收的数据
        if (StringUtils.equals(rollout, entityType) && StringUtils.equals("tcvat_input_invoice_sign",entryName)) {
            // A rollout rule that reads the sign table keeps only rows with signtype 3, signstatus
            // 1 and type 1.
            QFilter signTypeFilter = new QFilter("signtype", "=", "3");
            QFilter signStatusFilter = new QFilter("signstatus", "=", "1");
            QFilter dataTypeFilter = new QFilter("type", "=", "1");
            filterList.add(signTypeFilter);
            filterList.add(signStatusFilter);
            filterList.add(dataTypeFilter);
        }
        logger.info("{} 数据源:"+entryName+" 过滤条件:"+JsonUtil.toJson(filterList.toString())
                , RequestContext.get().getRequestId());

        DynamicObjectCollection accountingList;//过程数据表
        BigDecimal detailTotalAmount = BigDecimal.ZERO; //统计金额
        BigDecimal detailTotalTaxAmount = BigDecimal.ZERO;
        // When this is true, rows are summed with their sign, and the absolute flag is applied
        // once to the total instead of to each row.
        boolean isBeginOrEnd = GetGLBalanceCommonUtil.conditionCheck(fieldsubname,amountField);//期初或期末判断
        int dataCount = 0; //用于处理次数
        if(StringUtils.equals(rollout,entityType) && StringUtils.equals("tcvat_input_invoice_sign",entryName)
                && selectFieldwithid.contains("avaliabletaxamount")){
            // The rollout-with-available-tax case skips the row query entirely. The total is the
            // rollout register sum minus the signed sum at scale 2, for example 100.00 − 30.00 =
            // 70.00, and dataCount stays zero.
            BigDecimal sumRolloutTaxAmount = SqlBuilder.querySumTaxAmount(orgid, "rollouttaxamount", "tcvat_rollout_register", model,
                    conditionFilters);
            BigDecimal sumSignedTaxAmount = SqlBuilder.querySumTaxAmount(orgid, "currentsigntaxamount", entryName, model,
                    conditionFilters);

            // 转出税额减去已签收税额
            detailTotalAmount = BigDecimalUtil.subtractObject(sumRolloutTaxAmount, sumSignedTaxAmount, 2);
        } else {
            if ("tcvat_invoice_sign_bill".equals(entryName)) {
                // The sign bill comes from the inherited report query for the tax organisation
                // stored in the model's custom map, which must hold a numeric string.
                accountingList = getReportData(Long.parseLong((String) model.getCustom().get("taxorg")), model, conditionFilters);
            }else if (isBeginOrEnd){//期初期末判断
                 // Opening-balance fields are fetched only when taxperiod equals the first period,
                 // and closing-balance fields only on the last. Any other month gets an empty
                 // collection and a zero total. Over a three-month model, a begin field counts
                 // once, in month one.
                 if (taxperiod.equals(dateList.get(0)) && StringUtil.startsWith(amountField, "begin")) {
                     accountingList = GetGLBalanceCommonUtil.queryAccountingList(entryName,selectFieldwithid,amountField,startDate,endDate,filterList);
                 } else if (taxperiod.equals(dateList.get(dateList.size()-1)) && StringUtil.startsWith(amountField, "end")) {
                     accountingList = GetGLBalanceCommonUtil.queryAccountingList(entryName,selectFieldwithid,amountField,startDate,endDate,filterList);
                 } else {
                     accountingList = new DynamicObjectCollection();
                 }
            } else if ("sim_vatinvoice".equals(entryName)) {
                // 一般纳税人申报收入取分录表，分录id使用的是subinvoiceid
                DataSet dataSet = QueryServiceHelper.queryDataSet("NewRuleSettingUtils.sim_vatinvoice", entryName, selectFieldwithid, filterList.toArray(new QFilter[0]),null);
                // The data set is turned into plain objects so the fieldsubname-prefixed columns
                // and aliases can be read by name.
                DynamicObjectCollection detail = ORM.create().toPlainDynamicObjectCollection(dataSet);
                String incomeRuleName = ((DynamicObject) setting.getParent()).getDynamicObjectType().getName();
                String taxPayerType = (String) model.getCustom().get("taxpayertype");
                // The jzjt strategy runs only when the setting's parent rule is tcvat_rule_income,
                // the taxpayer type is one of the general-taxpayer templates, and the table id
                // equals the fixed id. It reprocesses the rows keyed by id and subinvoiceid, using
                // the rule's jzjt value.
                if("tcvat_rule_income".equals(incomeRuleName) && TEMPLATETYPE.contains(taxPayerType)
                        && ObjectUtils.isNotEmpty(setting.getDynamicObject("table"+settingSuffix))
                        && "1835580761286481920".equals(setting.getDynamicObject("table"+settingSuffix).getString("id"))){
                    detail = InvoiceTaskUtils.jzjtStrategy(detail,"id","subinvoiceid",rule.getString("jzjt"));
                }
                accountingList = detail;
            } else if("tdm_finance_main".equals(entryName)){
                String datatype = setting.getString("datatype"+settingSuffix);
                DynamicObject table = setting.getDynamicObject("table"+settingSuffix);
                Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
                String entryentityconf = setting.getString("entryentityconfjson"+settingSuffix);
                // The time window runs from startDate to the model's end date. For datatype "zjqs"
                // the dto is passed to setQueryDateByAdvanceConf, and the dates read back from it
                // below bound the report lookup.
                RuleTimeFilterDto ruleTimeFilterDto = new RuleTimeFilterDto(entryentityconf, DateUtils.stringToDate(startDate), DateUtils.stringToDate(model.getEndDate()), filterList, fieldsubname, fieldMap, entryName);
                if ("zjqs".equals(datatype)) {
                    RuleFilterService rulefilterservice = new RuleFilterServiceImpl();
                    rulefilterservice.setQueryDateByAdvanceConf(ruleTimeFilterDto);
                }

                // Finds the report header ids for this organisation whose period field falls
                // within the window.
                List<String> sbbids = getSbbIds(Collections.singletonList(orgid), ruleTimeFilterDto.getStartdate(),
                        ruleTimeFilterDto.getEnddate(),
                        setting.getDynamicObject("table" + settingSuffix), entryName);

                QFilter filter = new QFilter("sbbid", "in", sbbids);

                // The query runs on the sub-entity, so the condition is rebuilt against
                // fieldsubname. The filters already added to filterList are not applied on this
                // path.
                if (StringUtils.isNotBlank(conditionjson) && StringUtils.isNotBlank(fieldsubname)) {
                    QFilter q = FilterBuilderUtils.buildFilter(conditionjson, fieldsubname);
                    if (q != null) {
                        filter = filter.and(q);
                    }
                }
                accountingList = QueryServiceHelper.query(fieldsubname, selectFieldwithid, new QFilter[]{filter});
                // Rows come straight from the sub-entity, so the amount is read by its bare field
                // name, without the fieldsubname prefix.
                selectField = amountField;
            } else { //其他
                accountingList = QueryServiceHelper.query(entryName, selectFieldwithid,filterList.toArray(new QFilter[0]));
                // For the generic query the balance check is recomputed with tdmBalanceNew, which
                // replaces the earlier conditionCheck result.
                isBeginOrEnd = GetGLBalanceCommonUtil.tdmBalanceNew(fieldsubname,amountField);//余额表字段判断

            }
            // The count includes rows that the numeric check below later skips.
            dataCount = accountingList.size();
            // 国税预扣预缴计算次数按税率代码去重
            if ("tdm_withholding_tax".equals(entryName)) {
                // Withholding counts distinct tax codes rather than rows. Codes A, A, B, C, C give
                // 3, and a null code counts as one distinct value.
                long taxcode = accountingList.stream().map(s -> s.getString("taxcode")).distinct().count();
                dataCount = (int)taxcode;
            }

            for (DynamicObject dynamicObject : accountingList) {
                String entryId =  dynamicObject.getString("id");

                //校验规则跟引用表是否存在相同数据
                String ruletype = rule.getDataEntityType().getName();
                // The key is rule entity name + source table + row id, with fieldsubname inserted
                // for sub-entry rows, so a header id and an entry id with the same value do not
                // collide.
                String key = ruletype + entryName + entryId;

                if(isEntityField){key = ruletype + entryName + fieldsubname +  entryId;}
                String entryIdData = dataMap.get(key);
                if (null != entryIdData) {
                    // When another rule already claimed this row, its name and the current rule's
                    // name are collected under the key, along with type, field and org.
                    Map<String, Object> map = errorMap.computeIfAbsent(key, k -> new HashMap<>());
                    map.put("type", rule.getDataEntityType().getName());
                    map.put("field", rule.getDataEntityType().getName());
                    map.put("org", orgid);
                    Set<String> set = (Set<String>) map.computeIfAbsent("rulelist", k -> new HashSet<>());
                    set.add(entryIdData);
                    set.add(rule.getString("name"));
                }
                // The current rule then takes the key, so any later rule claiming the same row is
                // compared against this one.
                dataMap.put(key, rule.getString("name"));
                if(ybnsrIncomeNew){
                    detailTotalTaxAmount = detailTotalTaxAmount.add(dynamicObject.getBigDecimal(fieldsubname + ".tax"));
                }
                //----------开票数据\签收数据--------发票植入(分票模式)----------begin
                if ((isQtfpqsSim && Objects.equals(settingSuffix, "1")) || isQtfpqsSimVeh) {
                    // Other-invoice rows are mapped per invoice only for suffix "1" on plain
                    // invoices, and for any matching suffix on vehicle invoices.
                    InvoiceTaskUtils.setInvoicedataMapAndErrorMap(dynamicObject, invoiceMap, errorMap, rule,invoiceTypeIdMap);
                }
                //专用发票明细
                else if (isZyfpqsSim || isZyfpqsSimVeh) {
                    // Special-invoice tax is summed from the taxamount1 alias added to the select
                    // list.
                    detailTotalTaxAmount = detailTotalTaxAmount.add(dynamicObject.getBigDecimal("taxamount1"));
                    InvoiceTaskUtils.setInvoicedataMapAndErrorMap(dynamicObject, invoiceMap, errorMap, rule,invoiceTypeIdMap);
                }
                //----------开票数据\签收数据--------发票植入(分票模式)----------end

                // 差旅行程表只累计数值型的金额
                if ("er_tripreimbursebill".equals(entryName) && "entryentity".equals(fieldsubname)) {
                    // selectField keeps its value between rows, so the prefix check stops
                    // tripentry. from being added twice.
                    selectField = (selectField.startsWith("tripentry.")) ? selectField : "tripentry." + selectField;
                    Object o1 = dynamicObject.get(selectField);
                    // Only BigDecimal or Integer trip values are summed. Text or null values are
                    // skipped.
                    Boolean flag = Objects.nonNull(o1) && StringUtil.isNoneBlank(o1.toString())
                            && (o1 instanceof BigDecimal || o1 instanceof Integer);
                    if (!flag) {
                        continue;
                    }
                }
                else if (null == dynamicObject.getString(selectField)
                        || !dynamicObject.getString(selectField).matches("-?\\d+(\\.\\d+)?")){
                    //非数据（count的不用管）
                    continue;
                }
                // The generic check above skips values that are not plain decimals: "-12.50"
                // passes, while "1e3" or blank does not. Balance fields add their raw signed
                // value; other fields go through the inherited getAbsAmount with the absolute
                // flag.
                detailTotalAmount = detailTotalAmount.add(
                        isBeginOrEnd ? dynamicObject.getBigDecimal(selectField) :
                                getAbsAmount(setting.getBoolean("absolute"+settingSuffix), selectField, dynamicObject));
            }
        }
        // For balance fields the absolute flag acts on the net total. Rows −50 and 20 sum to −30,
        // which becomes 30 when the flag is set.
        detailTotalAmount = isBeginOrEnd ? (setting.getBoolean("absolute"+settingSuffix) ? detailTotalAmount.abs() : detailTotalAmount) : detailTotalAmount;
        // A "count" detail stores the row or tax-code count as its fetched amount. Any other type
        // stores the summed total.
        if (StringUtils.equals("count",object.getString("type"))) {
            object.set("fetchamount", dataCount);
        }else {
            object.set("fetchamount", detailTotalAmount);
        }
        String datadirection = setting.getString("datadirection"+settingSuffix);
        String dataType = setting.getString("datatype"+settingSuffix);
        taxRate = RuleSettingUtils.getCalculateTaxRate(setting, rule, object, taxRate,settingSuffix);
        // The effective rate comes from the inherited getCalculateTaxRate, and the inherited
        // getAmount combines it with the data type, the total and the direction.
        BigDecimal amount = RuleSettingUtils.getAmount(taxRate,dataType,detailTotalAmount,datadirection);
        if(object.containsProperty("exrate")){
            object.set("exrate", exrate);
            // The exchange rate is stored whenever the detail has that property, but it only
            // multiplies the amount (at scale 10, half-up) when it is positive.
            if(BigDecimal.ZERO.compareTo(exrate) < 0){
                amount = amount.multiply(exrate).setScale(10, BigDecimal.ROUND_HALF_UP);
            }
        }
        object.set(isZyfp ? "invoiceamount" : "amount", amount);

        // 待抵扣明细计算次数特殊处理
        if ("tcvat_wait_deduction_det".equals(entityType)
                || "tcvat_hz_wait_deduct_det".equals(entityType)) {
            // Wait-deduction details overwrite amount with the count for type "count". For other
            // types, fetchamount is replaced by the computed amount.
            if (StringUtils.equals("count", object.getString("type"))) {
                object.set("amount", dataCount);
            } else {
                object.set("fetchamount", amount);
            }
        }

        // 预缴抵减税额明细
        if (DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL.equals(entityType)
                || DraftConstant.YBHZ_DEDUCT_DETAIL.equals(entityType)) {
            // Prepaid deduction details always take the computed amount, unless datatype is
            // "zjjs". In that case the count is stored, negated for "reverse": 4 becomes −4.
            object.set("amount", amount);
            // 计算方式为zjjs 则是计算次数
            if ("zjjs".equals(dataType)) {
                if("reverse".equals(datadirection)){
                    dataCount = new BigDecimal(dataCount).multiply(reverse).intValue();
                }
                object.set("amount", dataCount);
            }
        }
        //------特殊处理-明细中保存税额-begin----------
        if (ybnsrIncomeNew || isZyfpqsSim || isZyfpqsSimVeh) {
            // Only these three modes store the summed tax; other details keep whatever taxamount
            // they already had.
            object.set("taxamount", detailTotalTaxAmount);
        }
        //------特殊处理-明细中保存税额-end------------
        list.add(object);
        //---------begin----置空filterList
        //防止之前表的记录的到下张表记录中
        filterList.clear();
        //---------end-----
    }



    /**
     * 按照规则配置的字段保存到过程数据明细表
     * @param object
     * @param taxaccountserialno
     * @param model
     * @param setting
     */
    public static void setDynamicObject(DynamicObject object, String taxaccountserialno, EngineModel model, DynamicObject setting, String suffix, String type) {
        // Copies the rule configuration onto a detail object. Settings whose type is invoiceentity
        // use the unsuffixed invoice-specific names for business name, filter text and condition
        // JSON; every other setting uses suffixed names. bizname and differenceinvoice are written
        // only when the target entity defines them.
        object.set("taxaccountserialno", taxaccountserialno);
        // The model's org id must be a numeric string.
        object.set("org", Long.parseLong(model.getOrgId()));
        //发票规则的业务名称取 "invoicebizname"
        boolean isZyfp = "invoiceentity".equalsIgnoreCase(setting.getDynamicObjectType().getName());
        if(null != object.getDataEntityType().getProperties().get("bizname")){
            object.set("bizname", isZyfp ? setting.get("invoicebizname") : setting.get("bizname"+suffix));
        }
        //差额征税
        if (null != object.getDataEntityType().getProperties().get("differenceinvoice")) {
            if (setting.containsProperty("differenceinvoice"+suffix)) {
                object.set("differenceinvoice", setting.get("differenceinvoice"+suffix));
            }
        }
        // The setting must have a table and an amount field for this suffix; both are stored by
        // id.
        DynamicObject table = setting.getDynamicObject("table"+suffix);
        object.set("table", table.getLong("id"));
        object.set("amountfield", setting.getDynamicObject("amountfield"+suffix).getLong("id"));
        object.set("datatype", setting.get("datatype"+suffix));
        object.set("datadirection", setting.get("datadirection"+suffix));
        //发票规则存储的条件取 "invoicefiltercondition"
        object.set("filtercondition", isZyfp ? setting.get("invoicefiltercondition") : setting.get("filtercondition"+suffix));
        //发票规则存储的条件取 "invoiceconditionjson"
        object.set("conditionjson", isZyfp ? setting.get("invoiceconditionjson") : setting.get("conditionjson"+suffix));
        object.set("absolute", setting.getBoolean("absolute"+suffix));
        object.set("type", type);
    }

    /**
     * 构造税额计算明细
     *
     * @param accountingList 表记录集合
     * @param taxrateBig     税率
     * @param entityNumber   税额计算过程-数据明细表
     * @param type           取数类型
     * @return 税额计算明细
     */
    public static List<DynamicObject> buildTaxDetail(List<DynamicObject> accountingList, BigDecimal taxrateBig, String entityNumber, String type) {
        // Each input detail yields one new object of entityNumber's type, so the list is sized to
        // the input.
        ArrayList<DynamicObject> list = new ArrayList<>(accountingList.size());
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        for (DynamicObject income : accountingList) {
            DynamicObject taxDetail = new DynamicObject(entityType);
            taxDetail.set("taxaccountserialno", income.get("taxaccountserialno"));
            taxDetail.set("org", income.get("org"));
            String amountField = "amount";
            // Period fields depend on the target: summary tables copy startdate, enddate and
            // suborg, tcvat_income_invoice copies taxperiod, and every other target copies skssqq
            // and skssqz. Both invoice targets read their amount from invoiceamount.
            if ("tcvat_hz_accdetail_income".equals(entityNumber)) {
                taxDetail.set("startdate", income.get("startdate"));
                taxDetail.set("enddate", income.get("enddate"));
                taxDetail.set("suborg", income.get("suborg"));
            } else if ("tcvat_hz_income_invoice".equals(entityNumber)) {
                taxDetail.set("startdate", income.get("startdate"));
                taxDetail.set("enddate", income.get("enddate"));
                taxDetail.set("suborg", income.get("suborg"));
                amountField = "invoiceamount";
            } else if ("tcvat_income_invoice".equals(entityNumber)) {
                taxDetail.set("taxperiod", income.get("taxperiod"));
                amountField = "invoiceamount";
            } else {
                taxDetail.set("skssqq", income.get("skssqq"));
                taxDetail.set("skssqz", income.get("skssqz"));
            }
            taxDetail.set("table", income.get("table"));
            taxDetail.set("amountfield", income.get("amountfield"));
            taxDetail.set("datatype", income.get("datatype"));
            taxDetail.set("datadirection", income.get("datadirection"));
            taxDetail.set("filtercondition", income.get("filtercondition"));
            taxDetail.set("conditionjson", income.get("conditionjson"));
            taxDetail.set("absolute", income.get("absolute"));
            // A missing amount is treated as zero, so the rate branches below never multiply a
            // null.
            BigDecimal amount = income.get(amountField) == null ? BigDecimal.ZERO : income.getBigDecimal(amountField);
            taxDetail.set("fetchamount", income.get("fetchamount"));
            taxDetail.set(amountField, amount);
            taxDetail.set("differenceinvoice", income.get("differenceinvoice"));
            //-----begin---------- 计算其他收入税额
            if (qtfpIncomeRuleList.contains(entityNumber)
                    && Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_QTSE)
                    && Arrays.asList("1163062995127970816", "1835580761286481920")
                    .contains(String.valueOf(income.get("table")))){
                // Other-tax details for the two listed tables keep the tax already stored on the
                // income detail. It is converted at scale 2 only when both objects define exrate
                // and the rate is positive.
                BigDecimal taxamount = income.getBigDecimal("taxamount");
                // 均有汇率信息才处理
                if (taxDetail.containsProperty("exrate") && income.containsProperty("exrate")) {
                    BigDecimal exrate = income.getBigDecimal("exrate");
                    if (BigDecimal.ZERO.compareTo(exrate) < 0) {
                        taxamount = taxamount.multiply(exrate).setScale(2, BigDecimal.ROUND_HALF_UP);
                    }
                }
                taxDetail.set("taxamount", taxamount);
            } else if(qtfpIncomeRuleList.contains(entityNumber)
                    && Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_WKPSE)){
                // Uninvoiced tax is amount × rate at scale 4, half-up: 1000 × 0.13 = 130.0000.
                BigDecimal taxamount = amount.multiply(taxrateBig).setScale(4, BigDecimal.ROUND_HALF_UP);
                taxDetail.set("taxamount", taxamount);
            }else if(zyfpIncomeRuleList.contains(entityNumber) && Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_ZYSE)){
                // Special-invoice tax is copied as stored, without rate or currency conversion.
                BigDecimal taxamount = income.getBigDecimal("taxamount");
                taxDetail.set("taxamount", taxamount);
            } else {
                // Default tax is amount × rate at scale 2, half-up: 333.33 × 0.06 = 19.9998, which
                // rounds to 20.00.
                BigDecimal taxamount = amount.multiply(taxrateBig).setScale(2, BigDecimal.ROUND_HALF_UP);
                taxDetail.set("taxamount", taxamount);
            }
            //-----end---------- 计算其他收入税额

            // 均有汇率信息才处理
            if (taxDetail.containsProperty("exrate") && income.containsProperty("exrate")) {
                // The exchange rate is carried over only when both objects define it.
                taxDetail.set("exrate", income.get("exrate"));
            }
            taxDetail.set("type", type);
            taxDetail.set("taxrate", taxrateBig);

            list.add(taxDetail);
        }
        return list;
    }


    private static List<String> getSbbIds(List<Long> orgIds, Date startDate, Date endDate, DynamicObject table,
                                   String entryName) {
        // Reads the custom data source entries for the table, whose flags name the organisation
        // field and the period field used to find report headers.
        List<String> sbbIds = new ArrayList<>();
        //-------获取数据源配置
        QFilter tableid = new QFilter("id", "=", table.getLong("id"));
        QFilter[] filters = new QFilter[1];
        filters[0] = tableid;
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_custom_datasource",
                "name,subname,ischild,entryentity.id,entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate",
                filters);

        //-------获取组织及权属期字段名称
        DynamicObject orgstate = collection.stream()
                .filter(s -> "true".equals(s.getString("entryentity.orgstate")))
                .findFirst()
                .orElseGet(() -> new DynamicObject());
        // Flags are compared as the string "true", and the first entry flagged wins. When none is
        // flagged, an empty object stands in.
        DynamicObject datastate = collection.stream()
                .filter(s -> "true".equals(s.getString("entryentity.datastate")))
                .findFirst()
                .orElseGet(() -> new DynamicObject());

        // Headers must belong to one of the organisations and have a period value from
        // getDayFirst(startDate) through getDayLast(endDate).
        QFilter orgFilter = new QFilter(orgstate.getString("entryentity.fieldname"), "in", orgIds);
        QFilter skssqqFilter = new QFilter(datastate.getString("entryentity.fieldname"), ">=",
                DateUtils.getDayFirst(startDate));
        QFilter skssqzFilter = new QFilter(datastate.getString("entryentity.fieldname"), "<=", DateUtils.getDayLast(endDate));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entryName,
                "id",
                new QFilter[]{orgFilter, skssqqFilter, skssqzFilter});
        // Ids are returned as strings, and the list is empty when nothing matches.
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            sbbIds = dynamicObjects.stream().map(s -> s.getString("id")).collect(Collectors.toList());
        }

        return sbbIds;
    }

    /**
     * Runs one rule query on the setting's unsuffixed table. The caller's filter is combined with
     * an organisation filter and the rule condition, and the requested fields are returned.
     */
    public static DynamicObjectCollection getResultByRule(Long orgid, DynamicObject setting, QFilter filter, String fields) {
        List<QFilter> filterList = new ArrayList<>();
        DynamicObject table = setting.getDynamicObject("table");
        String entryName = table.getString("name");
        filterList.add(filter);

        Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));

        // The inherited setFilter adds the organisation restriction based on the table's field
        // map. The organisation id is passed as a string.
        RuleSettingUtils.setFilter(fieldMap, filterList ,String.valueOf(orgid),null);

        String conditionjson = setting.getString("conditionjson");
        if (StringUtils.isNotBlank(conditionjson)) {
            // The condition JSON is built against the table name and added to the caller's filter.
            QFilter invoiceSettingFilter = FilterBuilderUtils.buildFilter(conditionjson, entryName);
            filterList.add(invoiceSettingFilter);
        }

        DynamicObjectCollection collection = QueryServiceHelper.query(entryName, fields, filterList.toArray(new QFilter[0]));
        return collection;
    }

}
