/*
 * The row code under which an adjustment record (tcvat_draft_edit) keeps an edited field of a
 * draft. The roll-out ledgers are lists whose rows are told apart by column, so an edit of one of
 * their amount fields is recorded under that field's key.
 */
package kd.taxc.tcvat.common.enums;

public enum DraftFieldEnum {
    ;

    /** The row code of field in a draft of draftType: the field's own key. */
    public static String mapping(String draftType, String field) {
        return field;
    }
}
