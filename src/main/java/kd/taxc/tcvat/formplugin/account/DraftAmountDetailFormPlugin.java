/*
 * Builds a drill-down list of the source records behind a draft amount, driven entirely by the
 * custom parameters of the form show request. When a nonzero datasourceid is given, initialize
 * collects QFilters for date, organisation, data-source mapping, rule and condition, queries the
 * matching record or entry ids, and limits the bill list with an "in" filter on those ids. For the
 * special invoice fields, the ids come from InvoiceTaskUtils instead of a direct query. initialize
 * also registers createListColumns, which replaces the default columns with a sequence column plus
 * the display fields configured for the data source, and highlights the amount column. Without a
 * datasourceid, the list keeps its default filter and columns.
 */
package kd.taxc.tcvat.formplugin.account;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.FlexListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnContext;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.util.InvoiceTaskUtils;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;
import kd.taxc.tcvat.business.service.rule.RuleService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 底稿金额数据明细表单插件
 */
public class DraftAmountDetailFormPlugin extends AbstractFormPlugin
        implements CreateListColumnsListener, CreateListDataProviderListener, Consumer<ListRowSortEvent> {

    private static final Log logger = LogFactory.getLog(DraftAmountDetailFormPlugin.class);

    private RuleService ruleService = new RuleService();
    /**
     * Taxpayer types for which simVatInvoiceHandler may apply InvoiceTaskUtils.jzjtStrategy; a
     * type outside this set leaves the collection unchanged.
     */
    private final Set<String> TEMPLATETYPE = Sets.newHashSet("zzsybnsr", "zzsybnsr_hz_zjg", "zzsybnsr_ybhz", "zzsybnsr_yz_zjg");

    @Override
    public void initialize() {
        super.initialize();
        BillList billlistap = this.getControl("billlistap");

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entryName = (String) customParams.get("entityname");
        String entryId = (String) customParams.get("entityid");
        billlistap.setEntityId(entryName);
        String entityType = (String) customParams.get("entityType");
        String serialno = (String) customParams.get("serialno");
        String draftEntry = (String) customParams.get("draftEntry");
        String ruleEntry = (String) customParams.get("ruleEntry");
        String conditionjson = (String) customParams.get("conditionjson");
        String startDate = (String) customParams.get("startDate");
        String endDate = (String) customParams.get("endDate");
        String fieldName = (String) customParams.get("fieldName");
        String amountName = (String) customParams.get("amountName");
        String taxperiod = (String) customParams.get("taxperiod");
        // A missing differenceinvoice parameter is treated as FALSE, so the null case never
        // reaches the filter builders.
        Boolean differenceInvoice = null != customParams.get("differenceinvoice") ? (Boolean) customParams.get("differenceinvoice") : Boolean.FALSE;
        String taxPayerType = (String) customParams.get("taxPayerType");
        // taxperiod falls back to startDate; the month bounds below come from taxperiod, while
        // start and end come from startDate and endDate and are used for the organisation relation
        // lookup.
        taxperiod = taxperiod != null ? taxperiod : startDate;
        List<QFilter> filterList = new ArrayList<>();
        Date start = DateUtils.stringToDate(startDate);
        Date end = DateUtils.stringToDate(endDate);
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Long datasourceid = (Long) customParams.get("datasourceid");
        // All filtering and the column listener depend on a nonzero datasourceid; a null or 0
        // value leaves the list unrestricted.
        if (datasourceid != null && datasourceid != 0) {
            // Field mapping of the data source; addDateFilter reads its "datastate" entry, and
            // addOrgFilter hands the whole map to NewRuleSettingUtils.setFilter.
            Map<String, String> fieldMap = RuleConfigUtils.get(datasourceid);
            // 设置日期过滤条件
            addDateFilter(fieldMap, firstDateOfMonth, lastDateOfMonth, filterList);
            // 税率
            DynamicObject ruleObj = ruleService.queryRuleBySerialNo(ruleEntry, draftEntry, serialno);
            // taxRate stays null when no rule matches the serial number or the rule has no taxrate
            // property.
            String taxRate = null;
            if (ruleObj != null && ruleObj.containsProperty("taxrate")){
                taxRate = ruleObj.getString("taxrate");
            }
            //部分预缴项目汇总表取值，增加默认过滤条件
            if (ruleService.isPatialPerpayRuleSumEntry(draftEntry) && "tcvat_prepay_declare_bill".equals(entryName)) {
                String perpreprojectnumber = (String) customParams.get("perpreprojectnumber");
                RuleSettingUtils.addPartialPerpayDefaultFilter(filterList, perpreprojectnumber);
            }
            // 设置组织过滤条件
            addOrgFilter(fieldMap, datasourceid, start, end, filterList);
            String filterIdName = "id";
            List<Long> detailIds;
            // 发票类型进行特殊处理
            if (Arrays.asList("specialinvoiceamount", "specialtaxamount").contains(fieldName)) {
                // 获取增值税发票的过滤条件
                taxRate = NewRuleSettingUtils.trimTaxRate(taxRate);
				// The trimmed rate text loses its "%" and is divided by 100, e.g. "13%" becomes 13
				// and then 0.13; dividing by 100 always gives a terminating decimal, so the
				// unscaled divide cannot fail on rounding.
				BigDecimal rate = new BigDecimal(taxRate.replaceAll("%", "")).divide(new BigDecimal("100"));
				InvoiceTaskUtils.setRateFilter(filterList, "items.taxrate", rate, differenceInvoice, entryName);

                // 构造发票条件
                DynamicObject rule = BusinessDataServiceHelper.newDynamicObject(ruleEntry);
                DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("invoiceentity");
                DynamicObject setting = entryentity.addNew();

                DynamicObjectType dynamicObjectType = new DynamicObjectType();
                DynamicObject invoiceTable = new DynamicObject(dynamicObjectType);
                if (!invoiceTable.getDynamicObjectType().getProperties().containsKey("name")) {
                    // The fresh type gets name and id properties, filled with the source entity
                    // name and id from the parameters.
                    DynamicSimpleProperty property = new DynamicSimpleProperty("name", String.class, "");
                    invoiceTable.getDynamicObjectType().getProperties().add(property);
                    invoiceTable.set("name", entryName);
                    // 过滤条件增加id选项
                    DynamicSimpleProperty idProperty = new DynamicSimpleProperty("id", String.class, "");
                    invoiceTable.getDynamicObjectType().getProperties().add(idProperty);
                    invoiceTable.set("id", entryId);
                }
                setting.set("table12", invoiceTable);

                setting.set("invoiceconditionjson", conditionjson);
                // 获取符合条件的发票明细
                DynamicObjectCollection invoiceOutputList = InvoiceTaskUtils.queryInvoiceOutPutList(filterList, taxPayerType, setting, null != ruleObj ? ruleObj.getString("jzjt") : "");
                // By default the ids are invoice item ids; the filter field stays "id" unless the
                // source is sim_vatinvoice.
                detailIds = invoiceOutputList.stream().map(o -> o.getLong("itemid")).collect(Collectors.toList());
                // 增值税发票按明细行过滤
                if ("sim_vatinvoice".equals(entryName)) {
                    // For sim_vatinvoice the list is filtered on item rows ("items.id"), and the
                    // ids first pass through simVatInvoiceHandler, which may narrow them.
                    filterIdName = "items.id";
                    DynamicObjectCollection detailCollection = simVatInvoiceHandler(entryId, entryName, ruleEntry,
                            taxPayerType, "itemid", ruleObj, invoiceOutputList);
                    detailIds = detailCollection.stream().map(ids -> ids.getLong("itemid")).collect(Collectors.toList());
                }
            } else {
                // When the amount field sits on an entry, ids are taken from that entry (for
                // example "entryentity.id"), so the list shows entry rows rather than whole
                // records.
                if (StringUtils.isNotBlank(amountName)) {
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entryName);
                    IDataEntityProperty amountProp = dataEntityType.findProperty(amountName);
                    IDataEntityType parent = amountProp.getParent();
                    if (parent instanceof EntryType) {
                        filterIdName = parent.getName() + ".id";
                    }
                }
                // 获取条件过滤
                QFilter conditionFilters = ruleService.parseCondition(conditionjson, entryName);
                if (conditionFilters != null) {
                    filterList.add(conditionFilters);
                }

                // Snapshot taken before the rule and GL filters are added; queryNoDetailIds gets
                // only these earlier filters when looking for records without entry rows, so
                // moving this copy later would change what it finds.
                List<QFilter> noDetailFilters = new ArrayList<>(filterList);
                // The three flags hold only when entityType is in qtfpIncomeRuleList and the field
                // and source entity pair matches exactly; they adjust the filters that
                // addRuleFilter and queryNoDetailIds add.
                boolean isQtfpqsAndXxsr = NewRuleSettingUtils.qtfpIncomeRuleList.contains(entityType) && Objects.equals(fieldName, "otherinvoiceamount") && Objects.equals(entryName, "sim_vatinvoice");
                boolean isQtfpseAndXxse = NewRuleSettingUtils.qtfpIncomeRuleList.contains(entityType) && Objects.equals(fieldName, "othertaxamount") && Objects.equals(entryName, "sim_vatinvoice");
                boolean isWkpseAndXxse = NewRuleSettingUtils.qtfpIncomeRuleList.contains(entityType) && Arrays.asList("otherinvoiceamount", "othertaxamount").contains(fieldName) && Objects.equals(entryName, "sim_vatinvoice_vehicles");

                // 设置规则过滤条件
                ruleService.addRuleFilter(entityType, entryName, differenceInvoice, taxRate, isQtfpqsAndXxsr, isQtfpseAndXxse, isWkpseAndXxse, filterList);
                // 总账特殊处理
                ruleService.setGlFilter(entryName, amountName, start, end, filterList);

                //差旅费报销单的分录id挂在行程分录下
                if ("er_tripreimbursebill".equals(entryName) && filterIdName.startsWith("entryentity.")) {
                    // Travel reimbursement entry ids are reached through the trip entry, e.g.
                    // "entryentity.id" becomes "tripentry.entryentity.id".
                    filterIdName = "tripentry." + filterIdName;
                }
                // Only the id column is queried; the ids are all that feeds the list filter.
                DynamicObjectCollection detailCollection = QueryServiceHelper.query(entryName, filterIdName, filterList.toArray(new QFilter[0]));
                logger.info("数据源:" + entryName + " 过滤条件:" + filterList);
                // Effectively final copy of filterIdName so the lambdas below can read it.
                String finalFilterId = filterIdName;
                detailIds = detailCollection.stream().map(id -> id.getLong(finalFilterId)).collect(Collectors.toList());

                // 补充无明细的非标数据
                DynamicObjectCollection noSubEntryDetails = ruleService.queryNoDetailIds(entryName, differenceInvoice, isQtfpqsAndXxsr, isQtfpseAndXxse, taxRate, detailIds, noDetailFilters, filterIdName);
                // Records found without entry rows are appended before simVatInvoiceHandler runs,
                // and the ids are then rebuilt from the combined collection.
                detailCollection.addAll(noSubEntryDetails);
                detailCollection = simVatInvoiceHandler(entryId, entryName, ruleEntry, taxPayerType, filterIdName, ruleObj, detailCollection);
                detailIds = detailCollection.stream().map(id -> id.getLong(finalFilterId)).collect(Collectors.toList());
            }

            FilterParameter filterParameter = billlistap.getFilterParameter();
            // The id list becomes the list's row restriction; createListColumns is registered only
            // on this path.
            filterParameter.getQFilters().add(new QFilter(filterIdName, "in", detailIds));
            billlistap.addCreateListColumnsListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        BillList billlistap = this.getControl("billlistap");
        // Registered whatever the parameters, unlike the column listener added in initialize.
        billlistap.addCreateListDataProviderListener(this);
        billlistap.addListRowSortListeners(this);
    }

    public DynamicObjectCollection simVatInvoiceHandler(String entryId, String entryName, String ruleEntry, String taxPayerType, String filterIdName, DynamicObject ruleObj, DynamicObjectCollection detailCollection) {
        // The strategy runs only when the source is sim_vatinvoice, the rule entry is
        // tcvat_rule_income, the taxpayer type is in TEMPLATETYPE and entryId equals this exact
        // value. A null ruleObj passes "" as jzjt; in every other case the collection is returned
        // as given.
        if (entryName.equals("sim_vatinvoice") && "tcvat_rule_income".equals(ruleEntry) && (TEMPLATETYPE.contains(taxPayerType)) && ("1835580761286481920".equals(entryId))) {
            detailCollection = InvoiceTaskUtils.jzjtStrategy(detailCollection, filterIdName, "subinvoiceid", null != ruleObj ? ruleObj.getString("jzjt") : "");
        }
        return detailCollection;
    }


    private void addDateFilter(Map<String, String> fieldMap, Date firstDateOfMonth, Date lastDateOfMonth, List<QFilter> filterList) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entryName = (String) customParams.get("entityname");
        String entityType = (String) customParams.get("entityType");
        String startDate = (String) customParams.get("startDate");
        String dataField = fieldMap.get("datastate");
        // The date field is the data source's mapped "datastate" field; the other inputs are read
        // again from the show parameters.
        ruleService.setDateFilter(dataField, entityType, entryName, startDate, firstDateOfMonth, lastDateOfMonth, filterList);
    }

    private void addOrgFilter(Map<String, String> fieldMap, Long datasourceid, Date start, Date end, List<QFilter> filterList) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entryName = (String) customParams.get("entityname");
        String orgid = (String) customParams.get("orgid");
        String startDate = (String) customParams.get("startDate");
        String endDate = (String) customParams.get("endDate");
        String taxperiod = (String) customParams.get("taxperiod");
        taxperiod = taxperiod != null ? taxperiod : startDate;
        // The engine model carries the tax org and its relation map (looked up for the start to
        // end range) as custom entries, so NewRuleSettingUtils.setFilter receives them. orgid must
        // be numeric text, since it is parsed with Long.parseLong.
        TcvatEngineModel model = new TcvatEngineModel(orgid, startDate, endDate);
        model.addCustom("taxorg", orgid);
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(Collections.singletonList(Long.parseLong(orgid)), start, end);
        model.addCustom("OrgRelationMap", orgRelationMap);
        NewRuleSettingUtils.setFilter(null, fieldMap, model, filterList, taxperiod, entryName);
        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        // 数据源映射过滤条件
        QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(DeclareTaxType.ZZS.getBaseTaxId(), datasourceid, Collections.singletonList(Long.valueOf(model.getOrgId())), firstDayOfMonth, lastDayOfMonth);
        if (mappingQfilter != null) {
            filterList.add(mappingQfilter);
        }
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long datasourceid = (Long) customParams.get("datasourceid");
        // Same guard as initialize, so columns are rebuilt only for a configured data source.
        if (datasourceid == null || datasourceid == 0) {
            return;
        }
        String amountName = (String) customParams.get("amountName");
        DynamicObjectCollection dataSource = ruleService.queryCustomSourceById(datasourceid);
        if (CollectionUtils.isNotEmpty(dataSource)) {
            // With configured fields, every default column is dropped and replaced; without them,
            // the defaults stay and the user gets a tip instead.
            args.getListColumns().clear();

            // 序号
            ListColumn seqColumn = new ListColumn();
            seqColumn.setKey("seq");
            seqColumn.setListFieldKey("fseq");
            seqColumn.setUserConfigColumnSettings(null);
            seqColumn.setSeqColumnType("EntitySeq");
            seqColumn.setCaption(new LocaleString(ResManager.loadKDString("序号", "DraftAmountDetailFormPlugin_1", "taxc-tcvat")));
            args.getListColumns().add(seqColumn);

            for (DynamicObject object : dataSource) {
                String fieldName = object.getString("fieldname");
                String entityname = object.getString("entityname");
                MainEntityType detailType = MetadataServiceHelper.getDataEntityType(entityname);

                if ("gl_balance".equals(entityname) && "period.begindate".equals(fieldName)) {
                    // For gl_balance, the begin date of the period is shown through the period
                    // field itself.
                    fieldName = "period";
                }

                ListColumn column = new ListColumn();
                DynamicProperty property = (DynamicProperty)detailType.getAllFields().get(fieldName);
                // A field the entity does not define (null property) still gets a plain column; a
                // defined field with a blank alias is skipped.
                if (property!= null && StringUtils.isBlank(property.getAlias())) {
                    // 无数据库字段的属性不展示
                    continue;
                }

                // Decimal fields show zeros, flex fields get a flex column, and a basedata field
                // is keyed by its referenced entity's name property, e.g. "org" becomes "org.name"
                // when that property is "name".
                if (property instanceof DecimalProp) {
                    column = new DecimalListColumn();
                    ((DecimalListColumn)column).setZeroShow(true);
                } else if (property instanceof FlexProp) {
                    column = new FlexListColumn();
                } else if (property instanceof BasedataProp) {
                    fieldName = fieldName + "." + ((BasedataEntityType) MetadataServiceHelper.getDataEntityType(((BasedataProp) property).getBaseEntityId())).getNameProperty();
                }

                column.setCaption(new LocaleString(object.getString("bizsubname")));
                column.setKey(fieldName);
                column.setListFieldKey(fieldName);
                // Highlights the column equal to amountName; for gl_balance with a "begin…"
                // amount, the matching "end…" column is highlighted too, e.g. amountName
                // "beginlocal" also marks "endlocal".
                boolean mark = "gl_balance".equals(entityname) && StringUtils.startsWith(amountName, "begin");
                if (StringUtils.equals(fieldName, amountName) || (mark && amountName.replace("begin", "end").equals(fieldName))) {
                    column.setBackColor("#DCFAE4");
                }
                // Each column's context lists only its own field key.
                column.setContext(new ListColumnContext(Collections.singletonList(fieldName), false));
                column.setUserConfigColumnSettings(null);
                args.getListColumns().add(column);
            }
        } else  {
            this.getView().showTipNotification(ResManager.loadKDString("当前规则的数据源未配置下钻展示字段，如需下钻展示明细请在自定义数据源中进行配置", "DraftAmountDetailFormPlugin_2", "taxc-tcvat"));
        }
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    @Override
    public void accept(ListRowSortEvent evt) {
        evt.getSource();
    }
}
