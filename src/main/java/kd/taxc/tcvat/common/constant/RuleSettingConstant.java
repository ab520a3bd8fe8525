/*
 * Constants of the rule settings: the fetch types written into a detail row's "type", the data
 * source id of the prepayment declaration bill and the data types of a setting row.
 */
package kd.taxc.tcvat.common.constant;

import java.util.Arrays;
import java.util.List;

public class RuleSettingConstant {

    /** 专用发票收入 */
    public static final String GET_DATE_TYPE_ZYSR = "zysr";
    /** 专用发票税额 */
    public static final String GET_DATE_TYPE_ZYSE = "zyse";
    /** 其他发票收入 */
    public static final String GET_DATE_TYPE_QTSR = "qtsr";
    /** 其他发票税额 */
    public static final String GET_DATE_TYPE_QTSE = "qtse";
    /** 未开票收入 */
    public static final String GET_DATE_TYPE_WKPSR = "wkpsr";
    /** 未开票收入税额 */
    public static final String GET_DATE_TYPE_WKPSE = "wkpse";

    /** Id of the custom data source (tctb_custom_datasource) of table tcvat_prepay_declare_bill. */
    public static final String TCVAT_PREPAY_DECLARE_BILL = "1201";

    /** 直接取数: the fetched total as it is. */
    public static final String DATA_TYPE_ZJQS = "zjqs";
    /** 价税分离: a tax-inclusive total turned into its tax-exclusive amount, total / (1 + rate). */
    public static final String DATA_TYPE_JSBHS = "jsbhs";
    /** 含税计税: the tax inside a tax-inclusive total, total / (1 + rate) * rate. */
    public static final String DATA_TYPE_HSJSSE = "hsjsse";
    /** 不含税计税: the tax on a tax-exclusive total, total * rate. */
    public static final String DATA_TYPE_BHSJSSE = "bhsjsse";
    /** The data types computed with a tax rate. */
    public static final List<String> RATE_DATA_TYPES = Arrays.asList(DATA_TYPE_JSBHS, DATA_TYPE_HSJSSE, DATA_TYPE_BHSJSSE);
}
