/*
 * Validates VAT tax rules on save and blocks saving when a check fails. Each enabled rule is
 * routed by its entity name. The six listed entities use director-based validation, whose result
 * data holds message strings. Every other entity uses the map-based ValidateUtils.validate. Every
 * message found becomes a fatal error on that rule.
 */
package kd.taxc.tcvat.opplugin.rule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.tcvat.common.util.ValidateUtils;

/**
 * @Description 增值税规则保存
 */
public class TaxRuleSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Entity names whose rules are checked through validateByDirector instead of the map-based
     * validation.
     */
    private static final List<String> ruleList = Arrays.asList("tcvat_rule_income","tcvat_ncp_rule","tcvat_ncp_product_rule","tcvat_rule_perpre","tcvat_rule_refund","tcvat_rule_mdts");

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    // 判断当前规则是否启用状态。
                    if (!rule.getBoolean("enable")) {
                        // Disabled rules skip every check and can be saved unvalidated.
                        continue;
                    }
                    // The route is chosen by the data entity type name, not by any field of the
                    // rule.
                    if (ruleList.contains(rule.getDataEntityType().getName())) {
                        List<BaseResult> baseResults = ValidateUtils.validateByDirector(Collections.singletonList(rule));
                        // Each result's data is cast to a list of strings, and the messages from
                        // all results are flattened into fatal errors.
                        baseResults.stream().flatMap(result -> ((List<String>) result.getData()).stream())
                                .forEach(msg -> addFatalErrorMessage(dataEntity, msg));
                    } else {
                        // In this path each returned map supplies its "msg", and its type is
                        // ignored, so warnings also block the save.
                        List<Map<String, Object>> errorList = ValidateUtils.validate(Collections.singletonList(rule));
                        for (Map<String, Object> map : errorList) {
                            addFatalErrorMessage(dataEntity, (String) map.get("msg"));
                        }
                    }
                }
            }
        });
    }
}
