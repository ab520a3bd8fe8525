/*
 * Replacement for the sibling module kd.taxc.bdtaxr: turns a rule condition into a query filter.
 * The condition is a JSON array of {"field", "cp", "value", "logic"} items; each item after the
 * first joins the filter with its logic, "or" or else "and", left to right. A blank or empty
 * condition gives no filter (null).
 */
package kd.taxc.bdtaxr.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

public class FilterBuilderUtils {

    public static QFilter buildFilter(String conditionjson, String entityName) {
        if (conditionjson == null || conditionjson.trim().isEmpty()) {
            return null;
        }
        JSONArray items = JSON.parseArray(conditionjson);
        QFilter filter = null;
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            QFilter condition = new QFilter(item.getString("field"), item.getString("cp"), item.get("value"));
            if (filter == null) {
                filter = condition;
            } else if ("or".equalsIgnoreCase(item.getString("logic"))) {
                filter.or(condition);
            } else {
                filter.and(condition);
            }
        }
        return filter;
    }
}
