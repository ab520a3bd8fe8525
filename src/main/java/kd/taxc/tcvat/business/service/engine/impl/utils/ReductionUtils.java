/*
 * Shared steps of the tax-reduction engines: filling a reduction summary from its rule and detail
 * rows, and grouping the summaries per period and reduction code.
 */
package kd.taxc.tcvat.business.service.engine.impl.utils;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

public class ReductionUtils {

    /** The fields whose values keep reduction summaries apart when they are grouped. */
    private static final String[] REDUCTION_GROUP_KEYS = {"org", "taxperiod", "startdate", "enddate", "taxreductioncode"};

    /**
     * Fills the summary from the rule and the model: the reduction type's id, code and name come
     * from the rule's "deductiontype", the current amount is the total "amount" of the detail rows.
     */
    public static void setCommon(EngineModel model, List<DynamicObject> accountingList, DynamicObject rule, String serialno, DynamicObject summary) {
        summary.set("serialno", serialno);
        summary.set("org", model.getOrgId());
        summary.set("description", rule.getString("name"));
        summary.set("ruleid", rule.get("id"));
        DynamicObject deductiontype = rule.getDynamicObject("deductiontype");
        summary.set("taxreductionid", deductiontype.get("id"));
        summary.set("taxreductioncode", deductiontype.get("number"));
        summary.set("taxreductionname", deductiontype.getString("name"));
        summary.set("taxreductiontype", rule.getString("reductiontype"));
        summary.set("currentamount", IncomeUtils.getInvoiceTotalAmount(accountingList, "amount"));
        summary.set("creater", RequestContext.get().getUserId());
        summary.set("createdate", new Date());
        summary.set("modifier", RequestContext.get().getUserId());
        summary.set("modifydate", new Date());
        summary.set("deadline", model.getCustom().get("deadLine"));
        summary.set("taxpayertype", model.getCustom().get("taxPayerType"));
    }

    /** The reduction summaries merged per organisation, period and reduction code. */
    public static List<DynamicObject> groupSummaryData(String taxPayerType, TcvatEngineModel model, List<DynamicObject> summaries) {
        return IncomeUtils.group(summaries, REDUCTION_GROUP_KEYS);
    }
}
