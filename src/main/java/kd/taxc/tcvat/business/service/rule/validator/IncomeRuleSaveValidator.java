/*
 * Supplies the income rule's list of configuration fields, which the base validator compares when
 * it looks for duplicate entry rows. The invoice entry gets its own fixed set of fields.
 */
package kd.taxc.tcvat.business.service.rule.validator;

import java.util.Arrays;
import java.util.List;

/**
 * @Description 收入规则保存校验器
 */

public class IncomeRuleSaveValidator extends RuleSaveValidator {


    @Override
    public List<String> getSettingFields(String entityName) {

        if ("invoiceentity".equals(entityName)) {
            return Arrays.asList("invoicebizname", "table12", "amountfield12", "absolute12", "datatype12", "datadirection12", "invoicefiltercondition");
        }
        // Other entries build their field names from the entry name. For example, "entryentity2"
        // gives the suffix "2", so the fields are "bizname2", "table2", and so on.
        String suffix = entityName.replace("entryentity", "");
        return Arrays.asList(
                "bizname"+suffix, "table" + suffix, "amountfield" + suffix, "datatype" + suffix, "absolute" + suffix, "datadirection" + suffix, "filtercondition" + suffix
        );
    }
}
