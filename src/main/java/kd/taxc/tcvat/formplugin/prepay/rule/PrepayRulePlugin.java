/*
 * Backs the prepay project rule form: it sets the caption, takes the org from the "createorg"
 * parameter, and on first bind fills the rule type and a generated number. beforeF7Select narrows
 * three lookups: the project by org and open status, the deduction data source by rule code, and
 * the amount field by the row's data source. The "deductionsetting" operation opens a modal
 * filter-condition form for the focused deduction row, and closedCallBack writes its result back.
 * propertyChanged resets dependent deduction fields and shows or hides the deduction panel by
 * prepay type. PrepayRuleService.mustInput decides whether tax rate is required, both at bind time
 * and when a data type changes.
 */
package kd.taxc.tcvat.formplugin.prepay.rule;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.business.service.prepay.PrepayRuleService;
import kd.taxc.tcvat.common.util.TcvatCommonUtil;

import org.apache.commons.lang3.StringUtils;

public class PrepayRulePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Bill number of the base data used to select which data-source rule records may be picked as
     * a deduction data source.
     */
    private static final String RULE_TYPE_CODE = "RULE-VAT-PREPAY-0002";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCaption(ResManager.loadKDString("预缴项目规则配置", "PrepayRulePlugin_2", "taxc-tcvat"));
    }

    @Override
    public void initialize() {
        super.initialize();
        // The same listener serves all three lookups, and beforeF7Select tells them apart by
        // property name.
        BasedataEdit prepayproject = this.getControl("prepayproject");
        prepayproject.addBeforeF7SelectListener(this);

        BasedataEdit deductionamountfield = this.getControl("deductionamountfield");
        deductionamountfield.addBeforeF7SelectListener(this);

        BasedataEdit tablefield = this.getControl("deductiontable");
        tablefield.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copy opened without "createorg" keeps the copied rule's org.
        Object createorg = getView().getFormShowParameter().getCustomParams().get("createorg");
        if (null != createorg) {
            getModel().setValue("org", createorg);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object createorg = customParams.get("createorg");
        if (null != createorg) {
            this.getModel().setValue("org", createorg);
            // Removing the keys once applied means a later new-data event in this view reads null
            // for "createorg"; a copy fires afterCopyData in place of this event.
            customParams.remove("createorg");
            customParams.remove("orgid");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String number = (String) getModel().getValue("number");
        String ruletype = (String) this.getView().getFormShowParameter().getCustomParam("ruletype");
        // Filling only when number is empty keeps a saved rule's number from being regenerated on
        // each bind.
        if (StringUtils.isNotEmpty(ruletype) && StringUtils.isEmpty(number)) {
            this.getModel().setValue("ruletype", ruletype);
            String billno = TcvatCommonUtil.getBillno("tcvat_rule_prepay");
            this.getModel().setValue("number", billno);
        }
        DynamicObject projectObject = (DynamicObject) this.getModel().getValue("prepayproject");
        if (null != projectObject) {
            // Prepay types VAT_YJXMLX_003 and VAT_YJXMLX_005 hide the deduction panel and others
            // show it; with no project the visibility is left as it is.
            if ("VAT_YJXMLX_003".equals(projectObject.getString("prepaytype")) || "VAT_YJXMLX_005".equals(projectObject.getString("prepaytype"))) {
                this.getView().setVisible(Boolean.FALSE, "deduction");
            } else {
                this.getView().setVisible(Boolean.TRUE, "deduction");
            }
        }
        FieldEdit control = getControl("taxrate");
        // Tax rate's required flag is recomputed from the whole model here and again in
        // propertyChanged when "datatype" or "deductiondatatype" changes.
        control.setMustInput(PrepayRuleService.mustInput(getModel()));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // The project lookup is narrowed only when an org is already chosen; without one, no org
        // or status filter is set.
        if (null != org && "prepayproject".equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.setCaption(ResManager.loadKDString("预缴项目信息", "PrepayRulePlugin_0", "taxc-tcvat"));
            formShowParameter.getListFilterParameter().setFilter(new QFilter("org", "=", (Long) org.getLong("id"))
                    .and(new QFilter("projectstatus", "!=", "close")));
        } else if ("deductionamountfield".equals(name)) {
            // The amount-field lookup depends on the data source chosen in the current deduction
            // row; without one the lookup is cancelled with a tip.
            int rowIndex = getModel().getEntryCurrentRowIndex("deductionentry");
            DynamicObject tabletype = (DynamicObject) this.getModel().getValue("deductiontable", rowIndex);
            if (tabletype == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "PrepayRulePlugin_1", "taxc-tctb-common"));
                evt.setCancel(true);
                return;
            }
            // Only fields whose tableid equals the selected data source's id are listed.
            QFilter id = new QFilter("tableid", "=", tabletype.get("id"));
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(id);
        }

        if (evt.getProperty().getName().equals("deductiontable")) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            if (org != null) {
                formShowParameter.setUseOrgId(org.getLong("id"));
            }
            QFilter filter = new QFilter("basedataid.billno", "=", RULE_TYPE_CODE);
            // Looks up the ids of data-source rule records whose base data bill number equals
            // RULE_TYPE_CODE and limits the lookup to those ids; if none match, the "in" list is
            // empty.
            DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id", new QFilter[]{filter});
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the Donothing operation with key "deductionsetting" is intercepted; other
        // operations pass through untouched.
        if (args.getSource() instanceof Donothing && "deductionsetting".equals(((Donothing) args.getSource()).getOperateKey())) {
            EntryGrid entryentity = getControl("deductionentry");
            int focusRow = entryentity.getEntryState().getFocusRow();
            DynamicObject tabletype = (DynamicObject) this.getModel().getValue("deductiontable", focusRow);
            if (tabletype == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "PrepayRulePlugin_1", "taxc-tctb-common"));
                args.setCancel(true);
                return;
            }
            // Opens the setting page for the focused row, passing the data source id and name. The
            // row's stored JSON goes into "deductionconditionjson", and "decuctionsetting" is the
            // callback id that closedCallBack matches.
            openSettingPage(focusRow, tabletype.getLong("id"), tabletype.getString("name"), "deductionentry", "deductionconditionjson", "decuctionsetting");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if ("decuctionsetting".equals(evt.getActionId())) {
            // Return data is read as a map with "filterdescription" and "filtervalue"; a null
            // return leaves the row unchanged.
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            if (filterData != null) {
                // Results are written to the entry's current row index, not the grid focus row
                // used when the page was opened.
                int currentRowIndex = getModel().getEntryCurrentRowIndex("deductionentry");
                getModel().setValue("deductionfiltercondition", filterData.get("filterdescription"), currentRowIndex);
                getModel().setValue("deductionconditionjson", filterData.get("filtervalue"), currentRowIndex);
            }
        }
    }

    /**
     * Opens bdtaxr_filtercondition as a modal. It passes the data source id, its name as
     * entityNumber, the row's existing filter JSON and, when set, the org id, so the closing
     * callback goes to this plugin under actionId.
     */
    protected void openSettingPage(int rowIndex, long entityId, String filterpage, String entityfield, String conditionjson, String actionId) {
        DynamicObject selectedRow = this.getModel().getEntryRowEntity(entityfield, rowIndex);
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("bdtaxr_filtercondition");
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCustomParam("entityId", entityId);
        formshowParameter.setCustomParam("entityNumber", filterpage);
        formshowParameter.setCustomParam("filterJson", selectedRow.get(conditionjson));
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        formshowParameter.setCustomParam("ruletype", "private");
        if (org != null) {
            formshowParameter.setCustomParam("orgid", org.getString("id"));
        }
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formshowParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();
        // Changing the data source clears the amount field, filter description, condition JSON and
        // absolute flag on the current row, since they were chosen against the previous data
        // source.
        if (e.getProperty().getName().equals("deductiontable")) {
            int rowIndex = getModel().getEntryCurrentRowIndex("deductionentry");
            getModel().setValue("deductionamountfield", null, rowIndex);
            getModel().setValue("deductionfiltercondition", null, rowIndex);
            getModel().setValue("deductionconditionjson", null, rowIndex);
            getModel().setValue("deductionabsolute", Boolean.FALSE, rowIndex);
        } else if ("deductionamountfield".equals(eventName)) {
            // Only the first change set's new value is read; clearing the field returns early and
            // leaves "deductionabsolute" as it was.
            DynamicObject changeAmount = (DynamicObject) e.getChangeSet()[0].getNewValue();
            int rowIndex = getModel().getEntryCurrentRowIndex("deductionentry");
            if (changeAmount == null)
                return;
            String amountValue = changeAmount.getString("fieldname");
            String table = changeAmount.getString("fieldsubname");
            // For example, table "tdm_balance_new" with field "closinglocalcurrency" sets the
            // absolute flag to true, while the same field from another table sets it to false.
            if ("tdm_balance_new".equals(table) && Lists.newArrayList("closinglocalcurrency", "openinglocalcurrency").contains(amountValue)) {
                getModel().setValue("deductionabsolute", Boolean.TRUE, rowIndex);
            } else {
                getModel().setValue("deductionabsolute", Boolean.FALSE, rowIndex);
            }
        }
        if (eventName.equals("prepayproject")) {
            DynamicObject projectInfo = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (projectInfo != null && ("VAT_YJXMLX_003".equals(projectInfo.getString("prepaytype")) || "VAT_YJXMLX_005".equals(projectInfo.getString("prepaytype")))) {
                // For prepay types 003 and 005, the deduction rows are deleted and the entry
                // collection cleared as well as the panel hidden, so no deduction data stays on
                // the rule.
                this.getModel().deleteEntryData("deductionentry");
                this.getView().setVisible(Boolean.FALSE, "deduction");
                this.getModel().getEntryEntity("deductionentry").clear();
            } else {
                this.getView().setVisible(Boolean.TRUE, "deduction");
            }
        }

        if (eventName.equals("datatype") || eventName.equals("deductiondatatype")) {
            FieldEdit control = getControl("taxrate");
            control.setMustInput(PrepayRuleService.mustInput(getModel()));
        }
    }
}
