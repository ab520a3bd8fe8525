/*
 * Validates a tax rule before it is saved and collects every failure into one shared result. A
 * failing check sets the result code to FAIL and appends a localized message to the result's
 * string list, so callers can run several checks in a row and inspect the outcome once. The checks
 * cover the organization's status, nonzero VAT rates, duplicate rows within the rule, and rows
 * already configured in other rules of the same organization. A rule must be set before any check
 * runs.
 */
package kd.taxc.tcvat.business.service.rule.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.impt.TcvatEntryEntityVatRateEnum;
import kd.taxc.bdtaxr.common.impt.TcvatRuleEntryEntityEnum;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.tcvat.common.util.ValidateUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 规则保存校验器
 */

public class RuleSaveValidator {


    /**
     * The rule under validation. Every check reads it, so it must be supplied through the
     * constructor or setRule first.
     */
    private DynamicObject rule;

    /**
     * Accumulates outcomes across checks. The code starts at OK and the checks here only ever
     * change it to FAIL; data holds one message per problem found.
     */
    private BaseResult<List<String>> result;

    public RuleSaveValidator() {
        this.result = new BaseResult<>();
        this.result.setCode(BaseResult.OK);
        this.result.setData(new ArrayList<>());
    }

    /**
     * Starts with a fresh OK result. Unlike setRule, this does not copy the rule id into the
     * message.
     */
    public RuleSaveValidator(DynamicObject rule) {
        this.rule = rule;
        setNewResult();
    }


    /**
     * Keeps the existing result, so messages from earlier rules remain unless setNewResult is
     * called. The result message is overwritten with this rule's id.
     */
    public void setRule(DynamicObject rule) {
        this.rule = rule;
        this.result.setMessage(rule.getString("id"));
    }

    public BaseResult<List<String>> getResult() {
        return result;
    }

    /**
     * Replaces the result rather than clearing it, so a result object returned earlier keeps its
     * contents.
     */
    public final void setNewResult() {
        this.result = new BaseResult<>();
        this.result.setCode(BaseResult.OK);
        this.result.setData(new ArrayList<>());
    }

    /**
     * Fails when the tax main-data service reports that the rule's organization is not a usable
     * tax organization.
     */
    public void checkOrg() {
        Long orgId = rule.getDynamicObject("org").getLong("id");
        if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).getData()) {
            result.setCode(BaseResult.FAIL);
            result.getData().add(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。 ", "RuleSaveValidator_0", "taxc-tcvat"));
        }
    }

    /**
     * Uses the entity name to look up which entries and fields carry a VAT rate for this rule
     * type, then flags each row whose rate equals zero.
     */
    public void checkVatrate(){
        String ruleType = rule.getDataEntityType().getName();
        TcvatRuleEntryEntityEnum entryEnum = TcvatRuleEntryEntityEnum.match(ruleType);
        List<TcvatEntryEntityVatRateEnum> vatRateEnumList = entryEnum.getEntryList();
        // Skips rule types not marked for the nonzero-rate check, as well as types that have no
        // rate-bearing entries.
        if (!TcvatRuleEntryEntityEnum.isNeedCheckVatRateNot0(ruleType) || CollectionUtils.isEmpty(vatRateEnumList)){
            return;
        }
        vatRateEnumList.forEach(t->{
            DynamicObjectCollection entryentity = rule.getDynamicObjectCollection(t.getEntryEntity());
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject e = entryentity.get(i);
                String dataType = e.getString(t.getDataTypeField());
                // Rows whose data type is "zjqs" are exempt. compareTo treats 0 and 0.00 both as
                // zero, and row numbers in the message are 1-based.
                if (!dataType.equals("zjqs")&&BigDecimal.ZERO.compareTo(e.getBigDecimal(t.getVatRateField())) == 0){
                    result.setCode(BaseResult.FAIL);
                    result.getData().add(t.getEntryEntityName().getDescription()+String.format(ResManager.loadKDString("第%d行增值税税率需大于0。 ", "RuleSaveValidator_1", "taxc-tcvat"), i+1));

                }
            }

        });
    }

    /**
     * The suffix comes from removing "entryentity" from the entry name. "entryentity" gives
     * "bizname" and "table", while "entryentity5" gives "bizname5" and "table5". Subclasses can
     * override this for entries that use other field names.
     */
    public List<String> getSettingFields(String entityName){
        String suffix = entityName.replace("entryentity", "");
        return Arrays.asList(
                "bizname"+suffix, "table" + suffix, "amountfield" + suffix, "datatype" + suffix, "absolute" + suffix, "datadirection" + suffix, "filtercondition" + suffix
        );
    }


    /**
     * Compares every unordered pair of rows in each entry, so n rows need n(n-1)/2 comparisons,
     * and each duplicate pair adds its own message.
     */
    public void checkInOneRule() {
        DataEntityPropertyCollection properties = rule.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp) {
                String entityName = property.getName();
                DynamicObjectCollection entityCollection = rule.getDynamicObjectCollection(entityName);
                for (int i = 0; i < entityCollection.size(); i++) {
                    for (int j = i+1; j < entityCollection.size(); j++) {
                        DynamicObject entity1 = entityCollection.get(i);
                        DynamicObject entity2 = entityCollection.get(j);
                        List<String> settingFields = getSettingFields(entityName);
                        compareAccounting(entity1,entity2,settingFields,property.getDisplayName().getLocaleValue());
                    }
                }
            }
        }
    }

    // 两行的配置字段均无差异时视为重复配置
    private void compareAccounting(DynamicObject entity1, DynamicObject entity2, List<String> settingFields, String entryName) {
        // Counts the fields where the two rows' values differ; a field empty on one row and filled
        // on the other counts as a difference.
        long count = settingFields.stream().filter(field -> !Objects.equals(entity1.get(field), entity2.get(field))).count();
        if (count == 0) {
            // The seq values of both rows fill the format string supplied by ValidateUtils.
            String msg = String.format(ValidateUtils.getErrorFormatAccounting(), entity1.get("seq"), entity2.get("seq"));
            result.setCode(BaseResult.FAIL);
            result.getData().add(entryName + msg);
        }

    }

    /**
     * Detects entry rows whose configuration already exists in another rule of the same
     * organization and rule type.
     */
    public void checkInOneOrg(){
        String name = rule.getDataEntityType().getName();
        DataEntityPropertyCollection properties = rule.getDataEntityType().getProperties();
        // Passes the current rule's id as the exclusion list. The taxpayer-type filter applies
        // only when the entity has that property.
        Map<RuleTypeEnum, List<DynamicObject>> sharingAndOrgRules = RuleUtils.getSharingAndOrgRules(rule.getDynamicObject("org").getLong("id"), Collections.singletonList(rule.getLong("id")), RuleTypeEnum.valueOfEntry(name), properties.containsKey("taxpayertype") ? rule.getString("taxpayertype") : null, null);
        List<DynamicObject> list = sharingAndOrgRules.get(RuleTypeEnum.valueOfEntry(name));
        for (IDataEntityProperty property : properties) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            String entityName = property.getName();
            DynamicObjectCollection entityCollection = rule.getDynamicObjectCollection(entityName);
            List<String> settingFields = getSettingFields(entityName);
            // 以配置字段拼接的值为键，记录其他规则中已有的分录
            Map<String, DynamicObject> map = new HashMap<>();
            // A later row with the same key overwrites an earlier one, so the message names the
            // last matching rule found.
            for (DynamicObject dynamicObject : list) {
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entityName);
                dynamicObjectCollection.stream().forEach(e -> {
                    // The key joins the fields' string values with "-" in field order; for
                    // example, bizname "A" and table "T" start the key as "A-T-".
                    DynamicObject object = map.put(settingFields.stream()
                            .map(e::getString)
                            .collect(Collectors.joining("-")), dynamicObject);
                });
            }
            // Each row of the rule being saved is looked up with the same kind of key, and the
            // reported row number is its 1-based index.
            for (int i = 0; i < entityCollection.size(); i++) {
                DynamicObject dynamicObject = entityCollection.get(i);
                String resultStr = settingFields.stream()
                        .map(dynamicObject::getString)
                        .collect(Collectors.joining("-"));
                DynamicObject repeatRule = map.get(resultStr);
                if (null!=repeatRule) {
                    result.setCode(BaseResult.FAIL);
                    result.getData().add(String.format(ResManager.loadKDString("%1$s第%2$s行已在组织：%3$s 编码：%4$s 的规则中存在，请勿重复配置 ", "RuleSaveValidator_2", "taxc-tcvat"), property.getDisplayName().getLocaleValue(), i+1,repeatRule.getDynamicObject("org").getString("name"),repeatRule.getString("number")));
                }
            }
        }
    }

    /**
     * Performs no checks in this class.
     */
    public void checkCustom(){
    }
}
