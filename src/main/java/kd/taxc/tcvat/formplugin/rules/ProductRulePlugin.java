/*
 * Maintains a product item rule for farm product deduction. On new data it sets the rule type and
 * organization, checks that organization's VAT settings, and in edit mode fills unit and rate from
 * the chosen product name. The product name F7 list warns when no deduction standard matches. A
 * selection back-fills unit and rate through updateNcpkcStandardValue, which looks up the standard
 * valid today for the current org. The ncpkcStandardService field is shared by the F7 check and
 * that lookup.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcvat.business.service.ncp.NcpkcStandardService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 产品项目-新建编辑
 */
public class ProductRulePlugin extends AbstractBillPlugIn implements BasedataFuzzySearchListener, BeforeF7SelectListener,AfterF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(ProductRulePlugin.class);
    private static final String CPMC = "cpmc";
    private NcpkcStandardService ncpkcStandardService = new NcpkcStandardService();

    /**
     * Empties the fuzzy-search result list, so typing in a basedata field yields no matches when
     * this runs as a fuzzy search listener; registerListener attaches only the before and after F7
     * listeners.
     */
    public void handleData(BasedataFuzzySearchEvent basedataFuzzySearchEvent) {
        basedataFuzzySearchEvent.getQueryData().clear();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit cpmcEdit = (BasedataEdit) getControl(CPMC);
        cpmcEdit.addBeforeF7SelectListener(this);
        cpmcEdit.addAfterF7SelectListener(this);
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
        Object ruletype = customParams.get("ruletype");
        // A missing "ruletype" parameter makes the rule private by default.
        if(null == ruletype){
            this.getModel().setValue("ruletype","private");
        }else{
            this.getModel().setValue("ruletype",ruletype);
        }
        Object createorg = customParams.get("createorg");
        if(null != createorg){
            this.getModel().setValue("org",createorg);
            customParams.remove("createorg");
            customParams.remove("orgid");
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // With no org, both checks are skipped and control goes straight to the edit-mode
        // back-fill.
        if (null != org) {
            //查询增值税组织，判断是否配置核定扣除参数
            TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(org.getLong("id")));
            if (EmptyCheckUtils.isNotEmpty(result.getData())) {
                // Only the first returned VAT record and its first category entry are checked.
                DynamicObjectCollection taxcMainZzss = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
                if (EmptyCheckUtils.isNotEmpty(taxcMainZzss)) {
                    DynamicObject dy = taxcMainZzss.get(0);
                    String gjsq = dy.getString("farmdeducttype");
                    // The "none" deduct type rejects the org and returns before the taxpayer
                    // check, so at most one error is shown.
                    if (Objects.equals("none", gjsq)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织纳税主体信息中不适用农产品核定扣除方法，如需使用请前往纳税主体信息-增值税税种信息中维护核定扣除参数。", "ProductRulePlugin_1", "taxc-tcvat"));
                        this.getModel().setValue("org", 0L);
                        return;
                    }
                }
            }
            // 校验是否为一般纳税人
            TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsAndIsTaxpayerAndIsYbnsr(Collections.singletonList(org.getLong("id")));
            // A failed query counts the same as an empty id list, as not a general taxpayer.
            if (!listTaxResult.isSuccess() || ObjectUtils.isEmpty(listTaxResult.getData())) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织非一般纳税人，不适用产品项目规则，无法执行当前操作。", "ProductRulePlugin_2", "taxc-tcvat")));
                this.getModel().setValue("org", 0L);
                return;
            }
        }
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        // The back-fill runs only in edit status and only when the org passed both checks, since
        // each rejection returns early.
        if (OperationStatus.EDIT == status) {
            // 编辑状态，根据初始产品名称回填计量单位和扣除率
            DynamicObject cpmc = (DynamicObject) getModel().getValue(CPMC);
            if (cpmc != null) {
                // Unit and rate are recomputed from the standard valid today, which may differ
                // from what was saved.
                updateNcpkcStandardValue(cpmc.getLong("id"));
                // 清除修改标志
                this.getModel().setDataChanged(false);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (CPMC.equals(name)) {
            ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
            // The check uses the list's current filters; when nothing matches, a tip is shown but
            // the list still opens.
            boolean exists = ncpkcStandardService.existsProductName(lsp.getListFilterParameter().getQFilters());
            if (!exists) {
                this.getView().showTipNotification(ResManager.loadKDString("请前往农产品扣除标准项目维护扣除标准。","ProductRulePlugin_0","taxc-tcvat"));
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        BasedataEdit edit = (BasedataEdit) evt.getSource();
        if (CPMC.equals(edit.getKey())) {
            // 根据所选产品名称回填计量单位和扣除率
            ListSelectedRow listSelectedRow = evt.getListSelectedRow();
            if (listSelectedRow == null) {
                return;
            }
            // The selected primary key is cast to Long, so the product name basedata must use a
            // Long key.
            Long cpmcId = (Long) listSelectedRow.getPrimaryKeyValue();
            updateNcpkcStandardValue(cpmcId);
        }
    }

    /**
     * Reads the org id from the model; a missing org or standard clears both unit and rate rather
     * than keeping the old values.
     */
    private void updateNcpkcStandardValue(Long cpmcId) {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        DynamicObject object = org == null ? null : ncpkcStandardService.queryNcpkcStandardDataByCpmcIdAndDate(org.getLong("id"), cpmcId, new Date());
        if (object != null) {
            getModel().setValue("unit", object.get("unitId"));
            BigDecimal rate = object.getBigDecimal("rate");
            // 百分比格式
            String rateStr = rate.multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP).toPlainString() + "%";
            getModel().setValue("rate", rateStr);
        } else {
            // 设置默认值为null
            getModel().setValue("unit", null);
            getModel().setValue("rate", null);
        }
    }
}
