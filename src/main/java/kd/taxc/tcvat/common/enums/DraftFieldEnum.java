/*
 * The row code under which an adjustment record (tcvat_draft_edit) keeps an edited field of a
 * draft. The roll-out ledgers are lists whose rows are told apart by column, so an edit of one of
 * their amount fields is recorded under that field's key.
 */
package kd.taxc.tcvat.common.enums;

public enum DraftFieldEnum {
    ROLL_OUT_ACCOUNTING("tcvat_roll_out_summary", "accountingamount", "accountingamount"),
    ROLL_OUT_JZJT("tcvat_roll_out_summary", "jzjtrolloutamount", "jzjtrolloutamount"),
    HZ_ROLL_OUT_ACCOUNTING("tcvat_hz_roll_out_sum", "accountingamount", "accountingamount"),
    HZ_ROLL_OUT_JZJT("tcvat_hz_roll_out_sum", "jzjtrolloutamount", "jzjtrolloutamount"),
    ROLL_OUT_SJJT_ACCOUNTING("tcvat_roll_out_sum_sjjt", "accountingamount", "accountingamount"),
    ROLL_OUT_SJJT_JZJT("tcvat_roll_out_sum_sjjt", "jzjtrolloutamount", "jzjtrolloutamount"),
    HZ_ROLL_OUT_SJJT_ACCOUNTING("tcvat_hz_rollout_sum_sjjt", "accountingamount", "accountingamount"),
    HZ_ROLL_OUT_SJJT_JZJT("tcvat_hz_rollout_sum_sjjt", "jzjtrolloutamount", "jzjtrolloutamount");

    private final String draftType;

    private final String field;

    private final String rowCode;

    DraftFieldEnum(String draftType, String field, String rowCode) {
        this.draftType = draftType;
        this.field = field;
        this.rowCode = rowCode;
    }

    /** The row code of field in a draft of draftType; a field not listed keeps its own key. */
    public static String mapping(String draftType, String field) {
        for (DraftFieldEnum one : values()) {
            if (one.draftType.equals(draftType) && one.field.equals(field)) {
                return one.rowCode;
            }
        }
        return field;
    }
}
