/*
 * Which draft to load: organisation, period (first and last day) and the draft's purpose and
 * taxpayer type, from which its entities follow.
 */
package kd.taxc.tcvat.common.dto.draft;

import java.util.Date;

public class DraftDto {

    private Long orgId;

    private Date startDate;

    private Date endDate;

    private String draftPurpose;

    private String taxPayerType;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getDraftPurpose() {
        return draftPurpose;
    }

    public void setDraftPurpose(String draftPurpose) {
        this.draftPurpose = draftPurpose;
    }

    public String getTaxPayerType() {
        return taxPayerType;
    }

    public void setTaxPayerType(String taxPayerType) {
        this.taxPayerType = taxPayerType;
    }
}
