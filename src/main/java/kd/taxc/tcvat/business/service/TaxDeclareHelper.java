/*
 * Builds the engine model of a draft calculation.
 */
package kd.taxc.tcvat.business.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

public class TaxDeclareHelper {

    /**
     * The model of the organisation's draft for startDate to endDate ("yyyy-MM-dd"), with the
     * draft's entities and the custom values the engines read: taxPayerType/taxpayertype (full
     * form, "ybnsr" becomes "zzsybnsr"), draftpurpose and rulePurpose, skssqq/skssqz (the period
     * dates), taxperiod (the given one, else the start date's "yyyy-MM"), deadLine (month, quarter
     * or year), taxorg and OrgRelationMap. A summary declaration also gets orglist (JSON array of
     * the plan's organisation ids) and declaremap (organisation id -> level name), read from the
     * policy confirmation's summary plan; the organisation itself is always in them, level "1"
     * (head office) when the plan does not list it.
     */
    public static TcvatEngineModel buildEngineModel(String orgId, String startDate, String endDate, String taxPayerType,
                                                    String taxperiod, String draftPurpose) {
        String type = fullTaxPayerType(taxPayerType);
        TcvatEngineModel model = new TcvatEngineModel(orgId, startDate, endDate);
        model.setDraftMetaDataDTO(DraftMetaDataDTO.getMetaData(draftPurpose, type));
        Date start = DateUtils.stringToDate(startDate);
        Date end = DateUtils.stringToDate(endDate);
        model.addCustom("taxPayerType", type);
        model.addCustom("taxpayertype", type);
        model.addCustom("draftpurpose", draftPurpose);
        model.addCustom("rulePurpose", draftPurpose);
        model.addCustom("skssqq", startDate);
        model.addCustom("skssqz", endDate);
        model.addCustom("taxperiod", taxperiod != null ? taxperiod : PeriodService.getTaxPeriod(startDate));
        model.addCustom("deadLine", DateUtils.getTaxLimit(start, end));
        model.addCustom("taxorg", orgId);
        List<Long> orgs = new ArrayList<>();
        orgs.add(Long.parseLong(orgId));
        if (DraftEngineEnum.getByTaxPayerType(type) == DraftEngineEnum.YBHZ) {
            Map<String, String> declareMap = new HashMap<>();
            DynamicObject confirm = TcvatDraftService.loadPolicyConfirm(draftPurpose, type,
                    model.getDraftMetaDataDTO().getTemplateType(), orgId, startDate, endDate);
            if (confirm != null) {
                for (DynamicObject row : confirm.getDynamicObjectCollection("hzentryentity")) {
                    DynamicObject org = row.getDynamicObject("assignorg");
                    if (org != null && !declareMap.containsKey(org.getString("id"))) {
                        declareMap.put(org.getString("id"), row.getString("levelname"));
                        if (!orgs.contains(org.getLong("id"))) {
                            orgs.add(org.getLong("id"));
                        }
                    }
                }
            }
            declareMap.putIfAbsent(orgId, "1");
            model.addCustom("orglist", JsonUtil.toJson(orgs));
            model.addCustom("declaremap", declareMap);
        }
        model.addCustom("OrgRelationMap", TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgs, start, end));
        return model;
    }

    /** "ybnsr", "xgmnsr" and the summary kinds "ybhz"/"hzsb" in their full form; full forms stay. */
    private static String fullTaxPayerType(String taxPayerType) {
        if ("ybhz".equals(taxPayerType) || "hzsb".equals(taxPayerType)) {
            return "zzsybnsr_ybhz";
        }
        return taxPayerType != null && !taxPayerType.startsWith("zzs") ? "zzs" + taxPayerType : taxPayerType;
    }
}
