/*
 * Draft calculation entry points: the strategy of a taxpayer type and the policy confirmation of a
 * draft.
 */
package kd.taxc.tcvat.business.service.draft;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.draft.strategy.XgmnsrStrategy;
import kd.taxc.tcvat.business.service.draft.strategy.YbhzStrategy;
import kd.taxc.tcvat.business.service.draft.strategy.YbnsrStrategy;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

public class TcvatDraftService {

    /**
     * The strategy of a taxpayer type ("zzsybnsr"/"ybnsr", "zzsxgmnsr"/"xgmnsr", summary types such
     * as "zzsybnsr_ybhz", "hzsb"). The pre-levy rate of a branch does not change its draft: the
     * branch's own type decides.
     */
    public static TcvatStrategy getStrategy(String taxpayertype, String prelevyrate) {
        switch (DraftEngineEnum.getByTaxPayerType(taxpayertype)) {
            case XGMNSR:
                return new XgmnsrStrategy();
            case YBHZ:
                return new YbhzStrategy();
            default:
                return new YbnsrStrategy();
        }
    }

    /**
     * The policy confirmation (with its entries, e.g. the summary plan's hzentryentity) of the
     * organisation whose report period lies in the months of startDate to endDate, for the
     * taxpayer type and draft purpose; null when there is none, the first when there are several.
     * The template type does not narrow the search: the taxpayer type already names the template.
     */
    public static DynamicObject loadPolicyConfirm(String draftPurpose, String taxPayerType, String templateType, String orgId,
                                                  String startDate, String endDate) {
        Date start = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(startDate));
        Date end = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(endDate));
        String entity = DraftMetaDataDTO.getMetaData(draftPurpose, taxPayerType).getPolicyConfirm().getAccountMetaDataName();
        DynamicObject[] confirms = BusinessDataServiceHelper.load(entity, "id,ruledata_tag,hzentryentity.assignorg,hzentryentity.levelname",
                new QFilter[]{new QFilter("orgid", "=", Long.parseLong(orgId)),
                        new QFilter("reportperiod", ">=", start).and(new QFilter("reportperiod", "<=", end)),
                        new QFilter("taxplayeraptitude", "=", taxPayerType), new QFilter("draftpurpose", "=", draftPurpose)});
        return confirms == null || confirms.length == 0 ? null : confirms[0];
    }
}
