/*
 * Replacement for the sibling module kd.taxc.bdtaxr: the rules that apply to an organisation.
 * These are the rules of the type's entity that the organisation owns (org) together with those a
 * sharing plan (tcvat_sharing_plan: planentity rows with orgentity.orgid and ruleentity.ruleid /
 * type) assigns to it, narrowed by taxpayer type and rule purpose where these are given. Only
 * enabled rules (enable) apply.
 */
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;

public class RuleUtils {

    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(Long orgId, RuleTypeEnum type,
                                                                                String taxpayertype, String rulePurpose) {
        return getSharingAndOrgRules(orgId, Collections.emptyList(), type, taxpayertype, rulePurpose);
    }

    public static Map<RuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(Long orgId, List<Long> excludeIds, RuleTypeEnum type,
                                                                                String taxpayertype, String rulePurpose) {
        List<Long> sharedIds = new ArrayList<>();
        for (DynamicObject sharingPlan : BusinessDataServiceHelper.load("tcvat_sharing_plan", "planentity", null)) {
            for (DynamicObject plan : sharingPlan.getDynamicObjectCollection("planentity")) {
                boolean assigned = plan.getDynamicObjectCollection("orgentity").stream()
                        .anyMatch(org -> orgId.equals(org.getLong("orgid")));
                for (DynamicObject rule : plan.getDynamicObjectCollection("ruleentity")) {
                    if (assigned && type.getName().equals(rule.getString("type"))) {
                        sharedIds.add(rule.getLong("ruleid"));
                    }
                }
            }
        }
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        if (!sharedIds.isEmpty()) {
            filter.or(new QFilter("id", QCP.in, sharedIds));
        }
        List<DynamicObject> rules = new ArrayList<>();
        for (DynamicObject rule : BusinessDataServiceHelper.load(type.getEntry(), "id", new QFilter[]{filter})) {
            if (excludeIds.contains(rule.getLong("id")) || !rule.getBoolean("enable")
                    || (taxpayertype != null && !taxpayertype.equals(rule.getString("taxpayertype")))
                    || (rulePurpose != null && !rulePurpose.equals(rule.getString("rulepurpose")))) {
                continue;
            }
            rules.add(rule);
        }
        Map<RuleTypeEnum, List<DynamicObject>> result = new HashMap<>();
        result.put(type, rules);
        return result;
    }

    public static List<DynamicObject> sortDiffRules(List<DynamicObject> rules) {
        return sortBy(rules, "difftype.number");
    }

    public static List<DynamicObject> sortRolloutRules(List<DynamicObject> rules) {
        return sortBy(rules, "rollouttype.number");
    }

    public static List<DynamicObject> sortPerpreRules(List<DynamicObject> rules) {
        return sortBy(rules, "perpreproduct.number");
    }

    private static List<DynamicObject> sortBy(List<DynamicObject> rules, String property) {
        List<DynamicObject> sorted = rules == null ? new ArrayList<>() : new ArrayList<>(rules);
        sorted.sort(Comparator.comparing(rule -> Objects.toString(rule.getString(property), ""), Comparator.naturalOrder()));
        return sorted;
    }
}
