/*
 * The draft kinds: general taxpayer, small-scale taxpayer and summary declaration. An engine
 * calls its kind's delete method before saving, which removes the model organisation's earlier
 * summary rows of the period and the detail rows linked to them by serial number. General and
 * small-scale summaries carry one row per tax period ("yyyy-MM"), summary-declaration rows carry
 * the start and end dates of the period. The summaries grouped per period ("<account>_group")
 * go with them.
 */
package kd.taxc.tcvat.common.enums;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

public enum DraftEngineEnum {
    YBNSR,
    XGMNSR,
    YBHZ;

    /** The kind of a taxpayer type: "zzsybnsr_ybhz", "zzsybnsr_hz_zjg", "zzsybnsr_yz_zjg" (or "ybhz", "hzsb") are summary declarations, "zzsxgmnsr" small-scale, others general. */
    public static DraftEngineEnum getByTaxPayerType(String taxPayerType) {
        String type = taxPayerType == null ? "" : taxPayerType;
        if (type.contains("hz") || type.contains("zjg")) {
            return YBHZ;
        }
        return type.contains("xgmnsr") ? XGMNSR : YBNSR;
    }

    public void deleteIncome(TcvatEngineModel model) {
        delete(model, model.getDraftMetaDataDTO().getIncome());
    }

    public void deleteRollOut(TcvatEngineModel model) {
        delete(model, model.getDraftMetaDataDTO().getRollOut());
    }

    public void deleteDeduction(TcvatEngineModel model) {
        delete(model, model.getDraftMetaDataDTO().getDeduction());
    }

    public void deleteDiff(TcvatEngineModel model) {
        delete(model, model.getDraftMetaDataDTO().getDiff());
    }

    public void deletePerpre(TcvatEngineModel model) {
        delete(model, model.getDraftMetaDataDTO().getPerpre());
    }

    public void deleteTaxReduce(TcvatEngineModel model) {
        delete(model, model.getDraftMetaDataDTO().getTaxReduction());
    }

    public void deleteWait(TcvatEngineModel model) {
        delete(model, model.getDraftMetaDataDTO().getWaitDeduction());
    }

    private void delete(TcvatEngineModel model, DraftMetaDataInfo info) {
        String account = info.getAccountMetaDataName();
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", Long.parseLong(model.getOrgId())), periodFilter(model)};
        Set<String> serialnos = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(account, "serialno", filters)) {
            if (row.getString("serialno") != null) {
                serialnos.add(row.getString("serialno"));
            }
        }
        if (!serialnos.isEmpty()) {
            // Several detail keys may name the same entity.
            for (String detail : new HashSet<>(info.getDetailMetaDataNameMap().values())) {
                DeleteServiceHelper.delete(detail, new QFilter[]{new QFilter("taxaccountserialno", "in", new ArrayList<>(serialnos))});
            }
        }
        DeleteServiceHelper.delete(account, filters);
        DeleteServiceHelper.delete(account + "_group", filters);
    }

    private QFilter periodFilter(TcvatEngineModel model) {
        if (this == YBHZ) {
            Date start = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(model.getStartDate()));
            Date end = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(model.getEndDate()));
            return new QFilter("startdate", ">=", start).and(new QFilter("enddate", "<=", end));
        }
        Object skssqq = model.getCustom().get("skssqq");
        Object skssqz = model.getCustom().get("skssqz");
        List<String> periods = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(),
                skssqq != null ? skssqq.toString() : model.getStartDate(), skssqz != null ? skssqz.toString() : model.getEndDate());
        return new QFilter("taxperiod", "in", periods);
    }
}
