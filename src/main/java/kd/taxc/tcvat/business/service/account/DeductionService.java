/*
 * Input-tax deduction ledger: which deduction types are carried down to the pending-deduction
 * ledger, loading a period's deduction rows, and the check of an amount edited on one of them.
 */
package kd.taxc.tcvat.business.service.account;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

public class DeductionService {

    /**
     * Deduction types (tpo_tcvat_bizdef numbers) of the current-period group that are declared
     * through the pending-deduction ledger instead of the current-period deduction summary.
     */
    public static final List<String> DOWN_DEDUCTION = Collections.unmodifiableList(Arrays.asList(
            "VAT_JXDK_BQDK_11", "VAT_JXDK_BQDK_15", "VAT_JXDK_BQDK_16", "VAT_JXDK_BQDK_17", "VAT_JXDK_BQDK_18"));

    /**
     * The deduction ledger rows of the draft's organisation whose tax period ("yyyy-MM") lies
     * between the months of its start and end dates.
     */
    public DynamicObject[] loadYbnsrDeductionDraftData(DraftDto draftDto) {
        String entity = DraftMetaDataDTO.getMetaData(draftDto.getDraftPurpose(), draftDto.getTaxPayerType())
                .getDeduction().getAccountMetaDataName();
        QFilter filter = new QFilter("org", "=", draftDto.getOrgId())
                .and("taxperiod", ">=", DateUtils.format(draftDto.getStartDate(), "yyyy-MM"))
                .and("taxperiod", "<=", DateUtils.format(draftDto.getEndDate(), "yyyy-MM"));
        return BusinessDataServiceHelper.load(entity, "id,serialno,taxperiod,inputtaxamount", new QFilter[]{filter});
    }

    /**
     * The value of field on the draft row being edited: customParams name its entity
     * ("updateDraft") and id ("id"). Zero when the row is not found.
     */
    public BigDecimal queryUpdateDraft(Map<String, Object> customParams, String field) {
        DynamicObject row = QueryServiceHelper.queryOne((String) customParams.get("updateDraft"), field,
                new QFilter[]{new QFilter("id", "=", customParams.get("id"))});
        return row == null ? BigDecimal.ZERO : row.getBigDecimal(field);
    }

    /**
     * True when the edited field ("fieldName" of customParams) is field and the entered amount
     * exceeds the limit, e.g. an input tax for immediate refund above the row's tax amount.
     */
    public boolean check(Map<String, Object> customParams, String field, BigDecimal amount, BigDecimal limit) {
        if (!field.equals(customParams.get("fieldName")) || amount == null) {
            return false;
        }
        return amount.compareTo(limit == null ? BigDecimal.ZERO : limit) > 0;
    }
}
