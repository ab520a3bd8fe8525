/*
 * Rules of the prepayment project rule form.
 */
package kd.taxc.tcvat.business.service.prepay;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;

public class PrepayRuleService {

    /**
     * The tax rate is required when the data type, or the data type of any deduction row, is
     * computed with a rate.
     */
    public static boolean mustInput(IDataModel model) {
        if (RuleSettingConstant.RATE_DATA_TYPES.contains(model.getValue("datatype"))) {
            return true;
        }
        for (DynamicObject row : model.getEntryEntity("deductionentry")) {
            if (RuleSettingConstant.RATE_DATA_TYPES.contains(row.getString("deductiondatatype"))) {
                return true;
            }
        }
        return false;
    }
}
