/*
 * Presets the organization of a partial prepayment rule from the caller's "createorg" parameter,
 * clears it again when a private rule's organization is not returned as a general taxpayer, and
 * fills default filter fields when the prepayment declaration bill is picked as the table.
 * afterCreateNewData writes the org before reading it back, so the taxpayer check sees the
 * passed-in organization.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;

import org.apache.commons.lang3.ObjectUtils;

public class PartialPerpayRulePlugin extends AbstractBillPlugIn {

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
            // Both parameters are removed after use, so a later new-data event in this view skips
            // this block.
            customParams.remove("createorg");
            customParams.remove("orgid");
        }
        // 私有规则需校验纳税人资质
        String ruletype = (String) this.getModel().getValue("ruletype");
        if("private".equals(ruletype)){
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (null != org) {
                TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsAndIsTaxpayerAndIsYbnsr(Collections.singletonList(org.getLong("id")));
                // A failed query and an empty id list are treated alike, as not a general
                // taxpayer.
                if (!listTaxResult.isSuccess() || ObjectUtils.isEmpty(listTaxResult.getData())) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织非一般纳税人，不适用分次预缴规则，无法执行当前操作。","PartialPerpayRulePlugin_1","taxc-tcvat")));
                    // Setting 0 clears the org, so the user must pick a qualifying one.
                    this.getModel().setValue("org",0L);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();
        if (Objects.equals("table", eventName)) {
            DynamicObject table = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (table == null) {
                return;
            }
            // eventName is exactly "table" here, so suffix is always empty and the targets are the
            // plain "filtercondition" and "conditionjson" fields.
            String suffix = eventName.replace("table", "");
            Object id = table.get("id");
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // 选中预缴申报单时回填默认过滤条件
            if (Objects.equals(id, Long.parseLong(RuleSettingConstant.TCVAT_PREPAY_DECLARE_BILL))) {

                String filterValue = ResManager.loadKDString("税种 等于 增值税  并且            缴款状态 等于 ● 已缴款  "
                        ,"PartialPerpayRulePlugin_0","taxc-tcvat");
                this.getModel().setValue("filtercondition" + suffix, filterValue, rowIndex);

                // Two filter rows on taxtypes and paystatus that match the display text above;
                // both are written at the same rowIndex so the text and the condition stay on one
                // row.
                this.getModel().setValue("conditionjson" + suffix, "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\"," +
                        "\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3R6OG30QM/TK\"}]," +
                        "\"CompareType\":\"105\",\"Id\":\"3R6OG30QO+JT\",\"Logic\":\"0\",\"FieldName\":\"taxtypes\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\"," +
                        "\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3R6OG30QM/TL\"}],\"CompareType\":\"105\",\"Id\":\"3R6OG30QO+JU\"," +
                        "\"Logic\":\"0\",\"FieldName\":\"paystatus\"}]}",rowIndex);

            }
        }
    }
}
