/*
 * Form plugin for input VAT transfer-out rules. It presets the organization from "createorg",
 * rejects a private rule's organization when it is not returned as a general taxpayer, and
 * restricts the "table" F7 list by transfer-out type. The static map links a transfer-out type
 * number to a rule code. beforeF7Select resolves that code, queries the matching datasource rule
 * ids and filters the list to them. Changing the type clears the entry rows.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 进项转出规则-表单插件
 */
public class RolloutRulePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Fallback code used for unmapped or empty types; it is also always included in the F7 filter.
     */
    private static final String DEFAULT_RULE_CODE = "RULE-VAT-TOIT-0000";
    /**
     * Keyed by the rollouttype number; number "6" has no entry, and numbers "7" and "8" map to the
     * codes ending 0006 and 0007.
     */
    private static Map<String, String> map;

    static {
        map = new HashMap<>();
        map.put("1", "RULE-VAT-TOIT-0001");
        map.put("2", "RULE-VAT-TOIT-0002");
        map.put("3", "RULE-VAT-TOIT-0003");
        map.put("4", "RULE-VAT-TOIT-0004");
        map.put("5", "RULE-VAT-TOIT-0005");
        map.put("7", "RULE-VAT-TOIT-0006");
        map.put("8", "RULE-VAT-TOIT-0007");
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit table = (BasedataEdit) getControl("table");
        table.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        Object createorg = this.getView().getFormShowParameter().getCustomParams().get("createorg");
        if (null != createorg) {
            this.getModel().setValue("org", createorg);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object createorg = customParams.get("createorg");
        if(null != createorg){
            this.getModel().setValue("org",createorg);
            customParams.remove("createorg");
            customParams.remove("orgid");
        }
        // 私有规则需校验纳税人资质
        String ruletype = (String) this.getModel().getValue("ruletype");
        if("private".equals(ruletype)){
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (null != org) {
                TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsAndIsTaxpayerAndIsYbnsr(Collections.singletonList(org.getLong("id")));
                if (!listTaxResult.isSuccess() || ObjectUtils.isEmpty(listTaxResult.getData())) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织非一般纳税人，不适用进项转出规则，无法执行当前操作。","RolloutRulePlugin_0","taxc-tcvat")));
                    this.getModel().setValue("org",0L);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();
        if ("rollouttype".equals(eventName)) {
            // Every row in entryentity is deleted on any type change, so rows chosen under the
            // previous type do not remain.
            this.getModel().deleteEntryData("entryentity");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (evt.getProperty().getName().equals("table")) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                // With no org set, no use-org is applied to the list.
                formShowParameter.setUseOrgId(org.getLong("id"));
            }
            String number = null;
            DynamicObject rollouttype = (DynamicObject) this.getModel().getValue("rollouttype");
            if (rollouttype != null) {
                number = rollouttype.getString("number");
            }
            // Example: number "7" gives RULE-VAT-TOIT-0006, so the filter allows 0006 and 0000; a
            // null or unknown number gives the default twice, which allows only 0000.
            String ruleCode = map.getOrDefault(number, DEFAULT_RULE_CODE);
            QFilter filter = new QFilter("basedataid.billno", "in", Arrays.asList(ruleCode, DEFAULT_RULE_CODE));
            // Collects the ids of tctb_datasource_pkrules records whose basedata bill number is
            // one of the two codes.
            DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id", new QFilter[]{filter});
            // The list filter is set to an id-in filter; if no rule records match, the id list is
            // empty.
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
        }
    }
}
