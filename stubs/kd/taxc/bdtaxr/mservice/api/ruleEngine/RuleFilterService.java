/* Replacement for the sibling module kd.taxc.bdtaxr: rule data-fetch services. */
package kd.taxc.bdtaxr.mservice.api.ruleEngine;

import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;

public interface RuleFilterService {

    void setQueryDateByAdvanceConf(RuleTimeFilterDto dto);

    /** The ledger (voucher or balance) condition with its auxiliary-accounting items as the store holds them. */
    String setAssgrpConditionJson(String conditionjson);
}
