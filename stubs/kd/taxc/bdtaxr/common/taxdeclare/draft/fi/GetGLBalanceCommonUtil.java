/*
 * Replacement for the sibling module kd.taxc.bdtaxr: reads the general ledger balance table
 * gl_balance (account, period with begindate, opening amounts begin*, closing amounts end*) and
 * tells which amount fields are balances, whose rows are summed with their sign.
 */
package kd.taxc.bdtaxr.common.taxdeclare.draft.fi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang.StringUtils;

public class GetGLBalanceCommonUtil {

    private static final String GL_BALANCE = "gl_balance";

    /**
     * A rule names parent accounts, while balances are kept on the leaf accounts below them: a
     * single "=" or "in" condition on account.number becomes a match of the account numbers and
     * every number below them ("2221" also matches "222101"). Other conditions stay as they are.
     */
    public static QFilter reBuildAccountFilter(QFilter filter) {
        if (filter == null || filter.getProperties().size() != 1 || !"account.number".equals(filter.getProperty())
                || !(QCP.equals.equals(filter.getCP()) || QCP.in.equals(filter.getCP()))) {
            return filter;
        }
        Object value = filter.getValue();
        Collection<?> numbers = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
        QFilter rebuilt = null;
        for (Object number : numbers) {
            QFilter like = new QFilter("account.number", QCP.like, number + "%");
            rebuilt = rebuilt == null ? like : rebuilt.or(like);
        }
        return rebuilt == null ? filter : rebuilt;
    }

    /** Whether the amount is an opening or closing balance of the ledger balance table. */
    public static boolean conditionCheck(String fieldsubname, String amountField) {
        return GL_BALANCE.equals(fieldsubname) && isBalanceField(amountField);
    }

    /** Whether the amount is an opening or closing balance of a tax data balance table (tdm_*balance*). */
    public static boolean tdmBalanceNew(String fieldsubname, String amountField) {
        return StringUtils.startsWith(fieldsubname, "tdm_") && StringUtils.contains(fieldsubname, "balance")
                && isBalanceField(amountField);
    }

    /**
     * The balance rows of the month from startDate to endDate ("yyyy-MM-dd"; the period whose
     * begin date falls in it) that satisfy filterList, with the selected fields.
     */
    public static DynamicObjectCollection queryAccountingList(String entryName, String selectFields, String amountField,
                                                              String startDate, String endDate, List<QFilter> filterList) {
        List<QFilter> filters = new ArrayList<>(filterList);
        filters.add(new QFilter("period.begindate", QCP.large_equals, DateUtils.stringToDate(startDate)));
        filters.add(new QFilter("period.begindate", QCP.less_equals, DateUtils.stringToDate(endDate)));
        return QueryServiceHelper.query(entryName, selectFields, filters.toArray(new QFilter[0]));
    }

    private static boolean isBalanceField(String amountField) {
        return StringUtils.startsWith(amountField, "begin") || StringUtils.startsWith(amountField, "end");
    }
}
