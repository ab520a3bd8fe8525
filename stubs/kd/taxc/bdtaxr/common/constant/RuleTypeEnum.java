/* Replacement for the sibling module kd.taxc.bdtaxr: the VAT rule types and the rule entity each is stored in. */
package kd.taxc.bdtaxr.common.constant;

public enum RuleTypeEnum {

    INCOME("tcvat_rule_income"),
    ROLL_OUT("tcvat_rule_rollout"),
    DIFF("tcvat_rule_diff"),
    DEDUCT("tcvat_rule_deduct"),
    REDUCE("tcvat_rule_deduction"),
    PERPRE("tcvat_rule_perpre"),
    NCP("tcvat_ncp_rule"),
    NCP_PRODUCT("tcvat_ncp_product_rule"),
    REFUND("tcvat_rule_refund"),
    MDTS("tcvat_rule_mdts");

    private final String entry;

    RuleTypeEnum(String entry) {
        this.entry = entry;
    }

    /** The name a sharing plan records as a rule's "type". */
    public String getName() {
        return name();
    }

    /** The rule entity. */
    public String getEntry() {
        return entry;
    }

    public static RuleTypeEnum valueOfName(String name) {
        for (RuleTypeEnum type : values()) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return null;
    }

    public static RuleTypeEnum valueOfEntry(String entry) {
        for (RuleTypeEnum type : values()) {
            if (type.entry.equals(entry)) {
                return type;
            }
        }
        return null;
    }
}
