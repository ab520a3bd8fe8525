/* Replacement for the sibling module kd.taxc.bdtaxr: JSON text of an object (fastjson). */
package kd.taxc.bdtaxr.common.util.json;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }
}
