/*
 * Replacement for the sibling module kd.taxc.bdtaxr: a rule entry whose rows carry a VAT rate, with
 * the row fields holding the data type and the rate, and the entry's display name.
 */
package kd.taxc.bdtaxr.common.impt;

public enum TcvatEntryEntityVatRateEnum {

    PERPRE_ENTRY("entryentity", "datatype", "vatrate", "取数设置");

    private final String entryEntity;

    private final String dataTypeField;

    private final String vatRateField;

    private final String description;

    TcvatEntryEntityVatRateEnum(String entryEntity, String dataTypeField, String vatRateField, String description) {
        this.entryEntity = entryEntity;
        this.dataTypeField = dataTypeField;
        this.vatRateField = vatRateField;
        this.description = description;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public String getDataTypeField() {
        return dataTypeField;
    }

    public String getVatRateField() {
        return vatRateField;
    }

    /** The entry's name; its getDescription() is the text shown in messages. */
    public TcvatEntryEntityVatRateEnum getEntryEntityName() {
        return this;
    }

    public String getDescription() {
        return description;
    }
}
