/*
 * What one rule setting's calculation needs besides the setting itself: the source table, the
 * suffix of the setting's property names, the detail entity to fill, the rule's tax rate, the
 * rollout detail entity and the exchange rate.
 */
package kd.taxc.tcvat.business.service.engine.task.util;

import java.math.BigDecimal;

public class RuleCalcDetailParam {

    private final String settingTable;
    private final String settingSuffix;
    private final String saveEntity;
    private final String taxRate;
    private final String rolloutEntity;
    private final BigDecimal exrate;

    public RuleCalcDetailParam(String settingTable, String settingSuffix, String saveEntity, String taxRate,
                               String rolloutEntity, BigDecimal exrate) {
        this.settingTable = settingTable;
        this.settingSuffix = settingSuffix;
        this.saveEntity = saveEntity;
        this.taxRate = taxRate;
        this.rolloutEntity = rolloutEntity;
        this.exrate = exrate;
    }

    public String getSettingTable() {
        return settingTable;
    }

    public String getSettingSuffix() {
        return settingSuffix;
    }

    public String getSaveEntity() {
        return saveEntity;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public String getRolloutEntity() {
        return rolloutEntity;
    }

    public BigDecimal getExrate() {
        return exrate;
    }
}
