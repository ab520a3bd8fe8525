/* Replacement for the sibling module kd.taxc.bdtaxr: VAT taxation methods, label to taxation number. */
package kd.taxc.bdtaxr.common.constant;

import java.util.HashMap;
import java.util.Map;

public class TaxRateConstant {

    private static final String EXCLUDE_TAX_CN = "免税";

    private static final Map<String, String> TAXMETHODS = new HashMap<>();

    static {
        TAXMETHODS.put("一般计税", "1");
        TAXMETHODS.put("简易计税", "2");
        TAXMETHODS.put(EXCLUDE_TAX_CN, "3");
    }

    public static Map<String, String> getTaxmethodMap() {
        return TAXMETHODS;
    }

    /** The label of the tax-exempt method. */
    public static String getExcludeTaxCN() {
        return EXCLUDE_TAX_CN;
    }
}
