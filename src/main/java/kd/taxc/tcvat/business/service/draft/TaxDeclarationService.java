/*
 * The tax periods a draft covers.
 */
package kd.taxc.tcvat.business.service.draft;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TaxDeclarationService {

    /**
     * The months ("yyyy-MM") from the month of skssqq to the month of skssqz, both included: a
     * quarterly filing gives three periods, a monthly one a single period. The draft purpose and
     * organisation do not change the range; without both dates the list is empty.
     */
    public static List<String> getRealQuarter(String draftPurpose, String orgId, String skssqq, String skssqz) {
        List<String> periods = new ArrayList<>();
        if (skssqq == null || skssqz == null) {
            return periods;
        }
        Date end = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(skssqz, "yyyy-MM"));
        Calendar month = Calendar.getInstance();
        month.setTime(DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(skssqq, "yyyy-MM")));
        while (!month.getTime().after(end)) {
            periods.add(DateUtils.format(month.getTime(), "yyyy-MM"));
            month.add(Calendar.MONTH, 1);
        }
        return periods;
    }
}
