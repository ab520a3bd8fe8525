/* Replacement for the sibling module kd.taxc.bdtaxr: tax constants (names of the tax period lengths). */
package kd.taxc.bdtaxr.common.constant;

import java.util.HashMap;
import java.util.Map;

public class TaxConstant {

    private static final Map<String, String> TAX_LIMIT_NAMES = new HashMap<>();

    static {
        TAX_LIMIT_NAMES.put("month", "月");
        TAX_LIMIT_NAMES.put("quarter", "季");
        TAX_LIMIT_NAMES.put("year", "年");
    }

    /** Tax period length (as DateUtils.getTaxLimit gives it) to its display name. */
    public static Map<String, String> getTaxLimitNameMap() {
        return TAX_LIMIT_NAMES;
    }
}
