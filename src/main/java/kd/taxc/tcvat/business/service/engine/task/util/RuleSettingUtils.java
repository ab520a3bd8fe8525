/*
 * Shared steps of the rule-setting tasks: the organisation, period and partial-prepayment filters
 * of a source table, the copy of a setting onto its detail row, the amount a setting yields (its
 * data type and direction applied to the fetched total at the effective tax rate), exchange rates
 * and tax-rate text. Tax rates travel as percent text ("13%" or "13"). NewRuleSettingUtils adds
 * the suffixed settings and the fetch itself.
 */
package kd.taxc.tcvat.business.service.engine.task.util;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;

import org.apache.commons.lang.StringUtils;

public class RuleSettingUtils {

    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    private static final String PREPAY_DECLARE_BILL = "tcvat_prepay_declare_bill";

    private static final String SIGN_BILL = "tcvat_invoice_sign_bill";

    /**
     * Exchange rates: excval is the rate, valid from effectdate through expirydate. A setting's
     * exratejson holds further fields of this entity and their values, e.g. {"exctable":1,"cur":2,"orgcur":3}.
     */
    private static final String EXRATE_ENTITY = "bd_exrate_tree";

    private static final Pattern RATE = Pattern.compile("\\d+(\\.\\d+)?%?");

    /**
     * The first rate in the text, e.g. "9%（简易计税）" gives "9%"; text without one (null, "免税")
     * gives "0".
     */
    public static String trimTaxRate(String taxRate) {
        Matcher matcher = RATE.matcher(taxRate == null ? "" : taxRate);
        return matcher.find() ? matcher.group() : "0";
    }

    /** Percent text as a fraction: "13%" and "13" give 0.13. */
    private static BigDecimal toRate(String taxRate) {
        return new BigDecimal(trimTaxRate(taxRate).replace("%", "")).divide(ONE_HUNDRED);
    }

    /** Each rate written at every scale up to six decimals: "0.13" gives 0.13, 0.130 ... 0.130000. */
    public List<String> getRateScaleList(List<String> rates) {
        List<String> list = new ArrayList<>();
        for (String rate : rates) {
            BigDecimal value = new BigDecimal(rate).stripTrailingZeros();
            for (int scale = Math.max(value.scale(), 0); scale <= 6; scale++) {
                list.add(value.setScale(scale).toPlainString());
            }
        }
        return list;
    }

    /**
     * Widens each "=" or "in" condition on a tax rate, alone or joined with others, to every scale
     * of its rates ("13%" counts as 0.13), so that it matches however the invoice stores the rate.
     * Other conditions are kept as they are.
     */
    public static QFilter dealRate(QFilter filter) {
        QFilter dealt = dealOneRate(new QFilter(filter.getProperty(), filter.getCP(), filter.getValue()));
        for (Object[] nest : filter.getNests()) {
            QFilter next = dealRate((QFilter) nest[1]);
            dealt = "or".equals(nest[0]) ? dealt.or(next) : dealt.and(next);
        }
        return dealt;
    }

    private static QFilter dealOneRate(QFilter filter) {
        String cp = filter.getCP();
        if (!filter.getProperty().endsWith("taxrate") || !(QCP.equals.equals(cp) || QCP.in.equals(cp))) {
            return filter;
        }
        Object value = filter.getValue();
        Collection<?> values = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
        List<String> rates = values.stream().map(String::valueOf)
                .map(v -> v.endsWith("%") ? toRate(v).toPlainString() : v.trim())
                .collect(Collectors.toList());
        return new QFilter(filter.getProperty(), QCP.in, new RuleSettingUtils().getRateScaleList(rates));
    }

    protected static BigDecimal getAbsAmount(boolean absolute, String field, DynamicObject row) {
        BigDecimal amount = row.getBigDecimal(field);
        return absolute ? amount.abs() : amount;
    }

    /**
     * The sign bill rows of the tax organisation within the model's period, by the organisation
     * and date fields of the bill's data source, narrowed by the rule condition.
     */
    protected static DynamicObjectCollection getReportData(long taxorg, EngineModel model, QFilter condition) {
        List<QFilter> filters = new ArrayList<>();
        DynamicObject source = QueryServiceHelper.queryOne("tctb_custom_datasource", "id",
                new QFilter[]{new QFilter("name", QCP.equals, SIGN_BILL)});
        Map<String, String> fieldMap = source == null ? Collections.emptyMap() : RuleConfigUtils.get(source.getLong("id"));
        if (fieldMap.get("orgstate") != null) {
            filters.add(new QFilter(fieldMap.get("orgstate"), QCP.equals, taxorg));
        }
        if (fieldMap.get("datastate") != null) {
            filters.add(new QFilter(fieldMap.get("datastate"), QCP.large_equals,
                    DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(model.getStartDate()))));
            filters.add(new QFilter(fieldMap.get("datastate"), QCP.less_equals,
                    DateUtils.getLastDateOfMonth(DateUtils.stringToDate(model.getEndDate()))));
        }
        if (condition != null) {
            filters.add(condition);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Arrays.asList(BusinessDataServiceHelper.load(SIGN_BILL, "id", filters.toArray(new QFilter[0]))));
        return rows;
    }

    /**
     * Organisation and period filters of the source table for the model's organisation, then the
     * rule's partial-prepayment filter. rule may be null.
     */
    public static void setFilter(DynamicObject rule, Map<String, String> fieldMap, EngineModel model, List<QFilter> filterList,
                                 String taxperiod, String entryName) {
        setFilter(fieldMap, entryName, model, filterList, taxperiod, Long.parseLong(model.getOrgId()));
        setPartialPrepayDefaultFilter(rule, entryName, filterList);
    }

    /**
     * The organisation filter through the model's organisation relations (custom "OrgRelationMap")
     * and the period filter, for the given organisation.
     */
    public static void setFilter(Map<String, String> fieldMap, String entryName, EngineModel model, List<QFilter> filterList,
                                 String taxperiod, Long orgid) {
        InvoiceTaskUtils.setOrgFilter(filterList, model, fieldMap, entryName, orgid);
        setPeriodFilter(fieldMap, filterList, taxperiod);
    }

    /** A plain equality filter on the table's organisation field, and the period filter. */
    public static void setFilter(Map<String, String> fieldMap, List<QFilter> filterList, String orgid, String taxperiod) {
        if (fieldMap.get("orgstate") != null) {
            filterList.add(new QFilter(fieldMap.get("orgstate"), QCP.equals, Long.parseLong(orgid)));
        }
        setPeriodFilter(fieldMap, filterList, taxperiod);
    }

    /** Year and month of the period ("yyyy-MM..."), on the table's year and month fields if it has them. */
    private static void setPeriodFilter(Map<String, String> fieldMap, List<QFilter> filterList, String taxperiod) {
        if (taxperiod == null) {
            return;
        }
        if (fieldMap.get("yearstate") != null) {
            filterList.add(new QFilter(fieldMap.get("yearstate"), QCP.equals, Integer.parseInt(taxperiod.substring(0, 4))));
        }
        if (fieldMap.get("monthstate") != null) {
            filterList.add(new QFilter(fieldMap.get("monthstate"), QCP.equals, Integer.parseInt(taxperiod.substring(5, 7))));
        }
    }

    /**
     * A partial-prepayment rule (one with a prepayment project, perpreproduct) reads the
     * prepayment declaration bill of its project only.
     */
    public static void setPartialPrepayDefaultFilter(DynamicObject rule, String entryName, List<QFilter> filterList) {
        if (rule != null && rule.containsProperty("perpreproduct") && PREPAY_DECLARE_BILL.equals(entryName)) {
            addPartialPerpayDefaultFilter(filterList, rule.getString("perpreproduct.number"));
        }
    }

    /** Limits prepayment declaration bills to the project number, when one is given. */
    public static void addPartialPerpayDefaultFilter(List<QFilter> filterList, String perpreprojectnumber) {
        if (StringUtils.isNotBlank(perpreprojectnumber)) {
            filterList.add(new QFilter("projectnumber", QCP.equals, perpreprojectnumber));
        }
    }

    /**
     * Copies an unsuffixed setting onto its detail row and starts the setting's filter list
     * afresh, so that no filter of the previous setting reaches this one.
     */
    public static void setDynamicObject(DynamicObject object, String taxaccountserialno, EngineModel model, DynamicObject setting,
                                        List<QFilter> filterList) {
        filterList.clear();
        NewRuleSettingUtils.setDynamicObject(object, taxaccountserialno, model, setting, "", null);
    }

    /**
     * Fetches and computes an unsuffixed setting (no exchange rate) into object and list; see
     * NewRuleSettingUtils.calAmount.
     */
    public static void calAmount(Long orgid, DynamicObject setting, String entryName, List<QFilter> filterList, String entityType,
                                 DynamicObject rule, EngineModel model, Map<String, String> dataMap,
                                 Map<String, Map<String, Object>> errorMap, DynamicObject object, String taxRate,
                                 List<DynamicObject> list, String rolloutEntity, String taxperiod) {
        RuleCalcDetailParam param = new RuleCalcDetailParam(entryName, "", entityType, taxRate, rolloutEntity, BigDecimal.ZERO);
        NewRuleSettingUtils.calAmount(new HashMap<>(), orgid, setting, filterList, rule, model, dataMap, errorMap, object, list,
                param, taxperiod);
    }

    /**
     * The rate a setting is computed with: the setting row's own nonzero vatrate (a percentage),
     * else the rule's plain taxrate text, else the given rate.
     */
    public static String getCalculateTaxRate(DynamicObject setting, DynamicObject rule, DynamicObject object, String taxRate,
                                             String suffix) {
        String field = "vatrate" + suffix;
        if (setting.containsProperty(field) && BigDecimal.ZERO.compareTo(setting.getBigDecimal(field)) != 0) {
            return setting.getBigDecimal(field).stripTrailingZeros().toPlainString();
        }
        Object ruleRate = rule.containsProperty("taxrate") ? rule.get("taxrate") : null;
        if (ruleRate != null && !(ruleRate instanceof DynamicObject) && StringUtils.isNotBlank(ruleRate.toString())) {
            return trimTaxRate(ruleRate.toString());
        }
        return taxRate;
    }

    /**
     * The amount for the data type: the total itself, its tax-exclusive part, the tax inside it or
     * the tax on it (at 2 decimals), negated for the "reverse" direction.
     */
    public static BigDecimal getAmount(String taxRate, String dataType, BigDecimal total, String datadirection) {
        BigDecimal rate = toRate(taxRate);
        BigDecimal amount = total;
        if (RuleSettingConstant.DATA_TYPE_JSBHS.equals(dataType)) {
            amount = total.divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP);
        } else if (RuleSettingConstant.DATA_TYPE_HSJSSE.equals(dataType)) {
            amount = total.multiply(rate).divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP);
        } else if (RuleSettingConstant.DATA_TYPE_BHSJSSE.equals(dataType)) {
            amount = total.multiply(rate).setScale(2, RoundingMode.HALF_UP);
        }
        return "reverse".equals(datadirection) ? amount.negate() : amount;
    }

    /**
     * The exchange rate of each distinct exratejson of the settings: the latest rate valid in the
     * period whose fields equal the JSON's values. A JSON without such a rate is left out.
     */
    public static Map<String, BigDecimal> getExrateMap(String suffix, List<DynamicObject> settings, Date startDate, Date endDate) {
        Map<String, BigDecimal> exrateMap = new HashMap<>();
        for (DynamicObject setting : settings) {
            String json = setting.containsProperty("exratejson" + suffix) ? setting.getString("exratejson" + suffix) : null;
            if (StringUtils.isBlank(json) || exrateMap.containsKey(json)) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>();
            JSONObject.parseObject(json).forEach((field, value) -> filters.add(new QFilter(field, QCP.equals, value)));
            filters.add(new QFilter("effectdate", QCP.less_equals, endDate));
            filters.add(new QFilter("expirydate", QCP.large_equals, startDate));
            DynamicObjectCollection rates = QueryServiceHelper.query(EXRATE_ENTITY, "excval",
                    filters.toArray(new QFilter[0]), "effectdate desc");
            if (!rates.isEmpty()) {
                exrateMap.put(json, rates.get(0).getBigDecimal("excval"));
            }
        }
        return exrateMap;
    }
}
