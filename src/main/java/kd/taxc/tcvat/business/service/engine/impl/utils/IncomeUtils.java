/*
 * Sums and lookups shared by the draft engines: totals of a field over detail rows, a rule by id,
 * the rate of each difference-deduction type (rows 1 to 8 of the general taxpayer's schedule of
 * deducted service items) and the grouping of summaries per tax period.
 */
package kd.taxc.tcvat.business.service.engine.impl.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DecimalProp;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

public class IncomeUtils {

    /** The fields whose values keep income summaries apart when they are grouped. */
    private static final String[] INCOME_GROUP_KEYS = {"org", "taxperiod", "taxmethodtype", "taxrate", "jzjt"};

    public static BigDecimal getAccountingAmount(List<DynamicObject> accountingList) {
        return getInvoiceTotalAmount(accountingList, "amount");
    }

    public static BigDecimal getAccountingTaxAmount(List<DynamicObject> accountingList) {
        return getInvoiceTotalAmount(accountingList, "taxamount");
    }

    /** The total of the field over the rows; a missing value counts as zero. */
    public static BigDecimal getInvoiceTotalAmount(List<DynamicObject> list, String field) {
        BigDecimal total = BigDecimal.ZERO;
        if (list != null) {
            for (DynamicObject row : list) {
                total = total.add(row.getBigDecimal(field));
            }
        }
        return total;
    }

    public static DynamicObject getIncomeRule(Long id, List<DynamicObject> rules) {
        for (DynamicObject rule : rules) {
            if (id.equals(rule.getLong("id"))) {
                return rule;
            }
        }
        return null;
    }

    /** The rate of each difference-deduction type number. */
    private static final Map<String, String> DIFF_RATES = new HashMap<>(16);

    static {
        DIFF_RATES.put("1", "13%");
        DIFF_RATES.put("2", "9%");
        DIFF_RATES.put("3", "6%");
        DIFF_RATES.put("4", "6%");
        DIFF_RATES.put("5", "5%");
        DIFF_RATES.put("6", "3%");
        DIFF_RATES.put("7", "0%");
        DIFF_RATES.put("8", "0%");
    }

    public static Map<String, String> getDiffRates() {
        return Collections.unmodifiableMap(DIFF_RATES);
    }

    /** The income summaries merged per organisation, period, taxation method, rate and accrual. */
    public static List<DynamicObject> groupSummaryData(String engineName, TcvatEngineModel model, List<DynamicObject> summaries) {
        return group(summaries, INCOME_GROUP_KEYS);
    }

    /**
     * Merges the summaries that agree on the key fields into one row of the summary entity's
     * group entity ("<entity>_group"): the first row's other fields, the decimal fields summed and
     * no serial number, since a group row has no detail rows of its own.
     */
    static List<DynamicObject> group(List<DynamicObject> summaries, String... keys) {
        Map<List<String>, DynamicObject> groups = new LinkedHashMap<>();
        for (DynamicObject summary : summaries) {
            List<String> key = new ArrayList<>();
            Arrays.stream(keys).forEach(k -> key.add(summary.getString(k)));
            DynamicObject group = groups.get(key);
            if (group == null) {
                group = new DynamicObject(EntityMetadataCache.getDataEntityType(summary.getDataEntityType().getName() + "_group"));
                for (IDataEntityProperty property : summary.getDataEntityType().getProperties()) {
                    group.set(property.getName(), summary.get(property.getName()));
                }
                group.set("serialno", null);
                groups.put(key, group);
            } else {
                for (IDataEntityProperty property : summary.getDataEntityType().getProperties()) {
                    if (property instanceof DecimalProp) {
                        group.set(property.getName(), group.getBigDecimal(property.getName()).add(summary.getBigDecimal(property.getName())));
                    }
                }
            }
        }
        return new ArrayList<>(groups.values());
    }
}
