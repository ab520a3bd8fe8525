/* Replacement for the sibling module kd.taxc.bdtaxr: the declared tax types and the id of each one's base tax record. */
package kd.taxc.bdtaxr.common.mq;

public enum DeclareTaxType {

    ZZS(1L);

    private final Long baseTaxId;

    DeclareTaxType(Long baseTaxId) {
        this.baseTaxId = baseTaxId;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }
}
