/* Replacement for the sibling module kd.taxc.bdtaxr: the input of a calculation engine: organisation, period and custom values. */
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.HashMap;
import java.util.Map;

public class EngineModel {

    /** The organisation id as numeric text. */
    private String orgId;

    /** "yyyy-MM-dd". */
    private String startDate;

    private String endDate;

    private final Map<String, Object> custom = new HashMap<>();

    public EngineModel(String orgId, String startDate, String endDate) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public Map<String, Object> getCustom() {
        return custom;
    }

    public void addCustom(String key, Object value) {
        custom.put(key, value);
    }
}
