/*
 * Tax periods of dates.
 */
package kd.taxc.tcvat.business.service.draft;

import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class PeriodService {

    /** The tax period ("yyyy-MM") of a "yyyy-MM-dd" date, e.g. "2024-04-15" gives "2024-04". */
    public static String getTaxPeriod(String date) {
        return DateUtils.format(DateUtils.stringToDate(date), "yyyy-MM");
    }
}
