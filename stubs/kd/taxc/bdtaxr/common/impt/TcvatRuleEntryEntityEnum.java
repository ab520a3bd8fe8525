/*
 * Replacement for the sibling module kd.taxc.bdtaxr: for each validated rule entity, its entries
 * that carry a VAT rate and whether a zero rate on them is an error.
 */
package kd.taxc.bdtaxr.common.impt;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum TcvatRuleEntryEntityEnum {

    INCOME("tcvat_rule_income", false),
    NCP("tcvat_ncp_rule", false),
    NCP_PRODUCT("tcvat_ncp_product_rule", false),
    PERPRE("tcvat_rule_perpre", true, TcvatEntryEntityVatRateEnum.PERPRE_ENTRY),
    REFUND("tcvat_rule_refund", false),
    MDTS("tcvat_rule_mdts", false);

    private final String entity;

    private final boolean needCheckVatRateNot0;

    private final List<TcvatEntryEntityVatRateEnum> entryList;

    TcvatRuleEntryEntityEnum(String entity, boolean needCheckVatRateNot0, TcvatEntryEntityVatRateEnum... entries) {
        this.entity = entity;
        this.needCheckVatRateNot0 = needCheckVatRateNot0;
        this.entryList = Collections.unmodifiableList(Arrays.asList(entries));
    }

    public List<TcvatEntryEntityVatRateEnum> getEntryList() {
        return entryList;
    }

    /** The constant of that rule entity, or null. */
    public static TcvatRuleEntryEntityEnum match(String entity) {
        for (TcvatRuleEntryEntityEnum value : values()) {
            if (value.entity.equals(entity)) {
                return value;
            }
        }
        return null;
    }

    public static boolean isNeedCheckVatRateNot0(String entity) {
        TcvatRuleEntryEntityEnum value = match(entity);
        return value != null && value.needCheckVatRateNot0;
    }
}
