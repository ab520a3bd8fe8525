/*
 * Entity and field names of the VAT drafts. The detail entities are shared by the general
 * (ybnsr) and small-scale (xgmnsr) drafts; the summary declaration (ybhz) has its own "hz" ones.
 */
package kd.taxc.tcvat.common.constant;

public class DraftConstant {

    /** 收入：其他开票/无票收入明细 */
    public static final String YBNSR_INCOME_DETAIL = "tcvat_accdetail_income";

    /** 收入：专用发票收入明细 */
    public static final String YBNSR_INCOME_INVOICE_DETAIL = "tcvat_income_invoice";

    /** 差额扣除明细 */
    public static final String YBNSR_DIFF_DETAIL = "tcvat_accdetail_diff";

    /** 进项抵扣取数明细 */
    public static final String YBNSR_DEDUCTION_DETAIL_BILL = "tcvat_deduction_detail_bill";

    /** 预缴税款明细 */
    public static final String YBNSR_PERPRE_DETAIL = "tcvat_accdetail_perpre";

    /** 小规模收入核算明细 */
    public static final String XGMNSR_ACCOUNTING_DETAIL = "tcvat_accdetail_income";

    /** 小规模发票收入明细 */
    public static final String XGMNSR_INVOICE_DETAIL = "tcvat_income_invoice";

    /** 汇总：进项转出核算明细 */
    public static final String YBHZ_ACCOUNTING_DETAIL = "tcvat_hz_accdetail_rout";

    /** 汇总：进项抵扣明细 */
    public static final String YBHZ_DEDUCT_DETAIL = "tcvat_hz_deduct_detail";

    /** 汇总：差额扣除明细 */
    public static final String YBHZ_DIFF_DETAIL = "tcvat_hz_accdetail_diff";

    /** 汇总：待抵扣明细 */
    public static final String YBHZ_HZ_WAIT_DEDUCT_DET = "tcvat_hz_wait_deduct_det";

    /** 汇总：预缴税款明细 */
    public static final String YBHZ_PERPRE_DET = "tcvat_hz_perpre_det";

    /** 汇总：减免税明细 */
    public static final String YBHZ_TAX_REDUCTION_DETAIL = "tcvat_hz_taxreduce_det";

    /** 底稿调整记录 */
    public static final String TCVAT_DRAFT_EDIT = "tcvat_draft_edit";

    /** 调整合计金额（调整弹窗字段） */
    public static final String ADJUSTSUMAMOUNT = "adjustsumamount";

    /** 卡片原始金额（调整弹窗字段） */
    public static final String CARDORIGINAMOUNT = "cardoriginamount";
}
