/*
 * Save checks of the VAT rules. validateByDirector runs a rule's validator (the income validator
 * for income rules) through all its checks; validate gives maps of "type" ("error" or "warning")
 * and "msg": errors for zero rates and rows repeated within a rule, warnings for a row that two of
 * the given rules both configure.
 */
package kd.taxc.tcvat.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.impt.TcvatRuleEntryEntityEnum;
import kd.taxc.tcvat.business.service.rule.validator.IncomeRuleSaveValidator;
import kd.taxc.tcvat.business.service.rule.validator.RuleSaveValidator;

public class ValidateUtils {

    private static final String INCOME_RULE = "tcvat_rule_income";

    /** Filled with the seq of the two repeated rows. */
    public static String getErrorFormatAccounting() {
        return ResManager.loadKDString("第%1$s行与第%2$s行的取数配置相同，请勿重复配置。", "ValidateUtils_0", "taxc-tcvat");
    }

    /**
     * One result per rule: organisation status and repeats within the organisation (for rules
     * with an organisation), rates, repeats within the rule and the validator's own check.
     */
    public static List<BaseResult> validateByDirector(List<DynamicObject> rules) {
        List<BaseResult> results = new ArrayList<>(rules.size());
        for (DynamicObject rule : rules) {
            RuleSaveValidator validator = getValidator(rule);
            boolean hasOrg = rule.getDynamicObject("org") != null;
            if (hasOrg) {
                validator.checkOrg();
            }
            checkVatrate(validator, rule);
            validator.checkInOneRule();
            if (hasOrg) {
                validator.checkInOneOrg();
            }
            validator.checkCustom();
            results.add(validator.getResult());
        }
        return results;
    }

    public static List<Map<String, Object>> validate(List<DynamicObject> rules) {
        List<Map<String, Object>> errors = new ArrayList<>();
        Map<Object, DynamicObject> distinct = new LinkedHashMap<>();
        rules.forEach(rule -> distinct.putIfAbsent(rule.getPkValue(), rule));
        // 取数配置拼接值 -> 最先配置该行的规则
        Map<String, DynamicObject> owners = new HashMap<>();
        for (DynamicObject rule : distinct.values()) {
            RuleSaveValidator validator = getValidator(rule);
            checkVatrate(validator, rule);
            validator.checkInOneRule();
            String prefix = String.format(ResManager.loadKDString("规则“%s”：", "ValidateUtils_1", "taxc-tcvat"), rule.getString("name"));
            validator.getResult().getData().forEach(msg -> errors.add(message("error", prefix + msg)));
            for (IDataEntityProperty property : rule.getDataEntityType().getProperties()) {
                if (!(property instanceof EntryProp)) {
                    continue;
                }
                List<String> fields = validator.getSettingFields(property.getName());
                DynamicObjectCollection rows = rule.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    String key = property.getName() + ":" + fields.stream().map(row::getString).collect(Collectors.joining("-"));
                    DynamicObject owner = owners.putIfAbsent(key, rule);
                    if (owner != null && !Objects.equals(owner.getPkValue(), rule.getPkValue())) {
                        errors.add(message("warning", String.format(ResManager.loadKDString("规则“%1$s”%2$s第%3$s行与规则“%4$s”的取数配置相同。",
                                "ValidateUtils_2", "taxc-tcvat"), rule.getString("name"), property.getDisplayName().getLocaleValue(), i + 1,
                                owner.getString("name"))));
                    }
                }
            }
        }
        return errors;
    }

    private static RuleSaveValidator getValidator(DynamicObject rule) {
        RuleSaveValidator validator = INCOME_RULE.equals(rule.getDataEntityType().getName())
                ? new IncomeRuleSaveValidator() : new RuleSaveValidator();
        validator.setRule(rule);
        return validator;
    }

    /** Only rule types that have rate-bearing entries are checked. */
    private static void checkVatrate(RuleSaveValidator validator, DynamicObject rule) {
        if (TcvatRuleEntryEntityEnum.match(rule.getDataEntityType().getName()) != null) {
            validator.checkVatrate();
        }
    }

    private static Map<String, Object> message(String type, String msg) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("msg", msg);
        return map;
    }
}
