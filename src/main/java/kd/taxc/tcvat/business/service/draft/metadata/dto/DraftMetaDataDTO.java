/*
 * Which entities a draft uses, chosen by draft purpose and taxpayer type. General (ybnsr) and
 * small-scale (xgmnsr) drafts share their detail entities and differ in their summaries; the
 * summary declaration (ybhz) has its own "hz" entities. The actual-accrual purpose "sjjt" keeps
 * its summaries apart from the other purposes ("nssb" ...), its details are shared.
 */
package kd.taxc.tcvat.business.service.draft.metadata.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

/**
 * Holds the entity names of one draft. getMetaData fills every field of a new instance on each
 * call; an instance made with the implicit constructor keeps them all null.
 */
public class DraftMetaDataDTO {

    /**
     * The same policy-confirmation entity serves every kind and purpose, and it is the only info
     * built with no detail entities.
     */
    private static final String POLICY_CONFIRM = "tcvat_policy_confirm";

    private String draftPurpose;

    private String taxPayerType;

    /** The draft kind: "ybnsr", "xgmnsr" or "ybhz". */
    private String templateType;

    private DraftMetaDataInfo income;

    private DraftMetaDataInfo rollOut;

    private DraftMetaDataInfo deduction;

    private DraftMetaDataInfo diff;

    private DraftMetaDataInfo perpre;

    private DraftMetaDataInfo taxReduction;

    private DraftMetaDataInfo waitDeduction;

    private DraftMetaDataInfo policyConfirm;

    /** The entities of a draft with this purpose ("nssb", "sjjt" ...) and taxpayer type ("zzsybnsr", "zzsxgmnsr", "zzsybnsr_ybhz" ...). */
    public static DraftMetaDataDTO getMetaData(String draftPurpose, String taxPayerType) {
        // Only YBHZ and XGMNSR are tested below, so every other kind takes the general branch with
        // the "tcvat_" prefix.
        DraftEngineEnum kind = DraftEngineEnum.getByTaxPayerType(taxPayerType);
        // Only the exact text "sjjt" selects the accrual summaries; null or any other purpose gets
        // the declaration summaries.
        boolean sjjt = "sjjt".equals(draftPurpose);
        DraftMetaDataDTO dto = new DraftMetaDataDTO();
        dto.draftPurpose = draftPurpose;
        dto.taxPayerType = taxPayerType;
        // The template type is the enum constant's name in lower case, e.g. YBHZ gives "ybhz".
        dto.templateType = kind.name().toLowerCase();
        dto.policyConfirm = info(POLICY_CONFIRM);
        if (kind == DraftEngineEnum.YBHZ) {
            // The detail arguments come in (key, entity) pairs. Here the general key
            // "tcvat_accdetail_income" gives "tcvat_hz_accdetail_income", so an engine that asks
            // with the general key gets the summary entity.
            dto.income = info(sjjt ? "tcvat_hz_income_sum_sjjt" : "tcvat_hz_income_sum",
                    "tcvat_accdetail_income", "tcvat_hz_accdetail_income",
                    "tcvat_income_invoice", "tcvat_hz_income_invoice");
            // Two keys, YBHZ_ACCOUNTING_DETAIL and "tcvat_accdetail_rollout", both resolve to the
            // same accounting-detail entity.
            dto.rollOut = info(sjjt ? "tcvat_hz_rollout_sum_sjjt" : "tcvat_hz_roll_out_sum",
                    DraftConstant.YBHZ_ACCOUNTING_DETAIL, DraftConstant.YBHZ_ACCOUNTING_DETAIL,
                    "tcvat_accdetail_rollout", DraftConstant.YBHZ_ACCOUNTING_DETAIL);
            // "tcvat_deduct_input_auth" maps to itself. DeductEngineService looks the detail
            // entity up by this key, so the key must stay in the deduction info of every kind.
            dto.deduction = info(sjjt ? "tcvat_hz_deduct_sum_sjjt" : "tcvat_hz_deduction_sum",
                    DraftConstant.YBHZ_DEDUCT_DETAIL, DraftConstant.YBHZ_DEDUCT_DETAIL,
                    DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL, DraftConstant.YBHZ_DEDUCT_DETAIL,
                    "tcvat_deduct_input_auth", "tcvat_deduct_input_auth");
            dto.diff = info(sjjt ? "tcvat_hz_diff_sum_sjjt" : "tcvat_hz_diff_sum",
                    DraftConstant.YBHZ_DIFF_DETAIL, DraftConstant.YBHZ_DIFF_DETAIL,
                    DraftConstant.YBNSR_DIFF_DETAIL, DraftConstant.YBHZ_DIFF_DETAIL);
            dto.perpre = info(sjjt ? "tcvat_hz_perpre_sum_sjjt" : "tcvat_hz_perpre_sum",
                    DraftConstant.YBHZ_PERPRE_DET, DraftConstant.YBHZ_PERPRE_DET,
                    DraftConstant.YBNSR_PERPRE_DETAIL, DraftConstant.YBHZ_PERPRE_DET);
            dto.taxReduction = info(sjjt ? "tcvat_hz_reduce_sum_sjjt" : "tcvat_hz_taxreduce_sum",
                    DraftConstant.YBHZ_TAX_REDUCTION_DETAIL, DraftConstant.YBHZ_TAX_REDUCTION_DETAIL,
                    "tcvat_taxreduce_detail", DraftConstant.YBHZ_TAX_REDUCTION_DETAIL);
            dto.waitDeduction = info(sjjt ? "tcvat_hz_wait_sum_sjjt" : "tcvat_hz_wait_deduct_sum",
                    DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET, DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET,
                    "tcvat_wait_deduction_det", DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET);
            // The summary kind returns here, so none of the prefix and suffix names below apply to
            // it.
            return dto;
        }
        // General and small-scale drafts: same details, own summaries.
        String prefix = kind == DraftEngineEnum.XGMNSR ? "tcvat_xgm_" : "tcvat_";
        // For example, XGMNSR with "sjjt" gives "tcvat_xgm_income_sum_sjjt", and a general
        // taxpayer with "nssb" gives "tcvat_income_summary".
        String suffix = sjjt ? "_sum_sjjt" : "_summary";
        dto.income = info(prefix + "income" + suffix,
                "tcvat_accdetail_income", DraftConstant.YBNSR_INCOME_DETAIL,
                "tcvat_income_invoice", DraftConstant.YBNSR_INCOME_INVOICE_DETAIL);
        dto.rollOut = info(prefix + "roll_out" + suffix,
                "tcvat_accdetail_rollout", "tcvat_accdetail_rollout");
        // The input-authentication key is kept here as well, so general and small-scale engines
        // also find it.
        dto.deduction = info(prefix + "deduction" + suffix,
                DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL, DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL,
                "tcvat_deduct_input_auth", "tcvat_deduct_input_auth");
        dto.diff = info(prefix + "diff" + suffix,
                DraftConstant.YBNSR_DIFF_DETAIL, DraftConstant.YBNSR_DIFF_DETAIL);
        dto.perpre = info(prefix + "perpre" + suffix,
                DraftConstant.YBNSR_PERPRE_DETAIL, DraftConstant.YBNSR_PERPRE_DETAIL);
        dto.taxReduction = info(prefix + "taxreduce" + suffix,
                "tcvat_taxreduce_detail", "tcvat_taxreduce_detail");
        dto.waitDeduction = info(prefix + "wait_deduct" + suffix,
                "tcvat_wait_deduction_det", "tcvat_wait_deduction_det");
        return dto;
    }

    /** As getMetaData, with the purpose and taxpayer type read from a form's custom parameters. */
    public static DraftMetaDataDTO getMetaDataByCustomParam(Map<String, Object> params) {
        // The camel-case key wins over the lower-case one. A value that is not a String fails the
        // cast below with a ClassCastException.
        Object taxPayerType = params.get("taxPayerType") != null ? params.get("taxPayerType") : params.get("taxpayertype");
        return getMetaData((String) params.get("draftpurpose"), (String) taxPayerType);
    }

    /** An info for the account entity and (detail key, detail entity) pairs. */
    private static DraftMetaDataInfo info(String account, String... details) {
        // A LinkedHashMap keeps the pairs in argument order. A repeated key keeps its first
        // position but takes the last entity given for it.
        Map<String, String> map = new LinkedHashMap<>();
        // The condition i + 1 < length reads whole pairs only, so an odd trailing argument is
        // dropped; three details give one entry.
        for (int i = 0; i + 1 < details.length; i += 2) {
            map.put(details[i], details[i + 1]);
        }
        return new DraftMetaDataInfo(account, map);
    }

    public String getDraftPurpose() {
        return draftPurpose;
    }

    public String getTaxPayerType() {
        return taxPayerType;
    }

    public String getTemplateType() {
        return templateType;
    }

    /**
     * The getters return the infos themselves, and each info returns its LinkedHashMap directly,
     * so a change to a returned detail map shows in this DTO.
     */
    public DraftMetaDataInfo getIncome() {
        return income;
    }

    public DraftMetaDataInfo getRollOut() {
        return rollOut;
    }

    public DraftMetaDataInfo getDeduction() {
        return deduction;
    }

    public DraftMetaDataInfo getDiff() {
        return diff;
    }

    public DraftMetaDataInfo getPerpre() {
        return perpre;
    }

    public DraftMetaDataInfo getTaxReduction() {
        return taxReduction;
    }

    public DraftMetaDataInfo getWaitDeduction() {
        return waitDeduction;
    }

    public DraftMetaDataInfo getPolicyConfirm() {
        return policyConfirm;
    }
}
