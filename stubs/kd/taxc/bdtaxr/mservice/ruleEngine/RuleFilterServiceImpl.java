/*
 * Replacement for the sibling module kd.taxc.bdtaxr: the "most recent periods" window of a rule
 * setting. The advanced configuration is JSON such as {"periods": 3}: the window then starts on
 * the first day of the month periods-1 months before its end date. A blank configuration leaves
 * the window as it is. Also the auxiliary-accounting items of a ledger condition: a voucher line
 * (entries.assgrp) or balance row (assgrp) keeps its values on an assgrp object, one property per
 * dimension, while a rule names them in one item whose value maps dimension to value, as in
 * {"field":"entries.assgrp","cp":"=","value":{"customer":"C01"}}.
 */
package kd.taxc.bdtaxr.mservice.ruleEngine;

import java.util.Calendar;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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

    /**
     * Each dimension of an assgrp item becomes an item on its property ("entries.assgrp.customer")
     * with the item's cp; the first keeps the item's logic, the others join with "and". Other items
     * stay as they are.
     */
    @Override
    public String setAssgrpConditionJson(String conditionjson) {
        JSONArray items = JSON.parseArray(conditionjson);
        JSONArray rewritten = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            String field = item.getString("field");
            Object value = item.get("value");
            if (!("assgrp".equals(field) || (field != null && field.endsWith(".assgrp"))) || !(value instanceof JSONObject)) {
                rewritten.add(item);
                continue;
            }
            String logic = item.getString("logic");
            for (Map.Entry<String, Object> dimension : ((JSONObject) value).entrySet()) {
                JSONObject one = new JSONObject();
                one.put("field", field + "." + dimension.getKey());
                one.put("cp", item.getString("cp"));
                one.put("value", dimension.getValue());
                one.put("logic", logic);
                rewritten.add(one);
                logic = "and";
            }
        }
        return rewritten.toJSONString();
    }
}
