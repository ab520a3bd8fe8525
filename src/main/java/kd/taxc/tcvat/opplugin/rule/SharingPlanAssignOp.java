/*
 * Checks a sharing-plan assignment before the operation runs, through one validator that handles
 * each selected data entity on its own. For each entity it first warns about every organization
 * and rule pair that more than one plan row claims. It then loads the referenced rules of four
 * rule types and passes them to ValidateUtils.validate, which returns maps carrying "type" and
 * "msg". If any map has type "error", only the error entries become fatal messages; otherwise
 * every entry is reported as a warning.
 */
package kd.taxc.tcvat.opplugin.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.tcvat.common.util.ValidateUtils;

/**
 * @Description 共享方案指定
 */
public class SharingPlanAssignOp extends AbstractOperationServicePlugIn {

    /**
     * The placeholders are, in order: organization name, rule name, the plan being scanned and the
     * earlier plan that first claimed the pair.
     */
    private String MSG = ResManager.loadKDString("组织“%1$s”和规则“%2$s”在“%3$s”方案和“%4$s”方案中都存在配置", "SharingPlanAssignOp_0", "taxc-tcvat");

    /**
     * Only rules of these four types are loaded and validated; rules of other types still take
     * part in the repeat-assignment check.
     */
    private static List<RuleTypeEnum> ruleTypeEnums = Arrays.asList(
            RuleTypeEnum.INCOME,
            RuleTypeEnum.ROLL_OUT,
            RuleTypeEnum.DIFF,
            RuleTypeEnum.DEDUCT
    );

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // The list is fresh for each entity, so one entity's errors never change how
                    // another entity's messages are reported.
                    List<Map<String, Object>> errorList = new ArrayList<>();

                    DynamicObject entity = dataEntity.getDataEntity();
                    DynamicObjectCollection planentity = entity.getDynamicObjectCollection("planentity");

                    // Repeat-assignment findings are always warnings and are added whatever the
                    // later validation finds.
                    this.checkRepeatAssign(dataEntity, planentity);

                    for (RuleTypeEnum ruleTypeEnum : ruleTypeEnums) {
                        validateRuleType(ruleTypeEnum, errorList, planentity);
                    }
                    // For example, one warning plus one error gives one fatal message and drops
                    // the warning, while two warnings give two warning messages.
                    boolean hasError = checkError(errorList);
                    for (Map<String, Object> map : errorList) {
                        if (!hasError) {
                            addWarningMessage(dataEntity, (String) map.get("msg"));
                        } else {
                            if ("error".equals(map.get("type"))) {
                                addFatalErrorMessage(dataEntity, (String) map.get("msg"));
                            }
                        }
                    }
                }
            }

            // Builds one key for every organization and rule combination in each plan. The first
            // plan to produce a key owns it, and any later producer gets a warning. Org 100 with
            // rule 7 in plans A and B stores "100-7" for A and warns when B is reached.
            private void checkRepeatAssign(ExtendedDataEntity dataEntity, DynamicObjectCollection planentity) {
                Map<String, DynamicObject> orgIdRuleMap = new HashMap<>(16);
                for (DynamicObject plan : planentity) {
                    DynamicObjectCollection orgentity = plan.getDynamicObjectCollection("orgentity");
                    DynamicObjectCollection ruleentity = plan.getDynamicObjectCollection("ruleentity");
                    for (DynamicObject org : orgentity) {
                        for (DynamicObject rule : ruleentity) {
                            String key = org.getDynamicObject("orgid").getString("id") + "-" + rule.getLong("ruleid");
                            if (orgIdRuleMap.get(key) != null) {
                                DynamicObject orgPlan = orgIdRuleMap.get(key);
                                String type = rule.getString("type");
                                // The rule type name maps to the entity name under which the rule
                                // is loaded from cache.
                                String entry = RuleTypeEnum.valueOfName(type).getEntry();
                                DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(rule.getLong("ruleid"), entry);
                                String ruleName = object.getString("name");
                                // Rules of this entity take their display name from the referenced
                                // rulename record rather than their own name field.
                                if ("tcvat_rule_wkpsr".equals(entry)) {
                                    ruleName = object.getString("rulename.name");
                                }
                                addWarningMessage(dataEntity, String.format(MSG, org.getDynamicObject("orgid").getString("name"),
                                        ruleName, plan.getString("name"), orgPlan.getString("name")));
                            } else {
                                // Only the first owner is kept, so a third plan with the same pair
                                // is also reported against the first.
                                orgIdRuleMap.put(key, plan);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Gathers the ids of this type's rules across all plans, in plan order and with duplicates
     * kept, then loads them in one batch.
     */
    private void validateRuleType(RuleTypeEnum ruleTypeEnum, List<Map<String, Object>> errorList, DynamicObjectCollection planentity) {
        List<Long> ruleIds = new ArrayList<>();
        for (DynamicObject plan : planentity) {
            DynamicObjectCollection ruleentity = plan.getDynamicObjectCollection("ruleentity");
            for (DynamicObject rule : ruleentity) {
                String type = rule.getString("type");
                if (ruleTypeEnum.getName().equals(type)) {
                    ruleIds.add(rule.getLong("ruleid"));
                }
            }
        }

        DynamicObject[] rules = BusinessDataServiceHelper.load(ruleIds.toArray(), EntityMetadataCache.getDataEntityType(ruleTypeEnum.getEntry()));

        errorList.addAll(ValidateUtils.validate(Arrays.asList(rules)));
    }

    /**
     * Returns on the first "error" entry; an empty list gives false.
     */
    private boolean checkError(List<Map<String, Object>> errorList) {
        for (Map<String, Object> map : errorList) {
            if ("error".equals(map.get("type"))) {
                return true;
            }
        }
        return false;
    }
}
