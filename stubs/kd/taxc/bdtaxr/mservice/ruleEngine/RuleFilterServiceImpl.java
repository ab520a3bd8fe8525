/*
 * Replacement for the sibling module kd.taxc.bdtaxr: the "most recent periods" window of a rule
 * setting. The advanced configuration is JSON such as {"periods": 3}: the window then starts on
 * the first day of the month periods-1 months before its end date. A blank configuration leaves
 * the window as it is.
 */
package kd.taxc.bdtaxr.mservice.ruleEngine;

import java.util.Calendar;

import com.alibaba.fastjson.JSON;

import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.mservice.api.ruleEngine.RuleFilterService;

public class RuleFilterServiceImpl implements RuleFilterService {

    @Override
    public void setQueryDateByAdvanceConf(RuleTimeFilterDto dto) {
        String conf = dto.getEntryEntityConf();
        if (conf == null || conf.trim().isEmpty() || dto.getEnddate() == null) {
            return;
        }
        Integer periods = JSON.parseObject(conf).getInteger("periods");
        if (periods == null || periods < 1) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.getFirstDateOfMonth(dto.getEnddate()));
        calendar.add(Calendar.MONTH, 1 - periods);
        dto.setStartdate(calendar.getTime());
    }
}
