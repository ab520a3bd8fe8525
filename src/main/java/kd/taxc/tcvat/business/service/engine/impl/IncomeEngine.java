/*
 * Builds VAT income summary rows for one organization and tax period, with their invoice and
 * accounting detail rows, and hands them to background save tasks. The income rule ids come from
 * the INCOME array in the ruledata_tag JSON of the matching policy-confirmation record, and each
 * id is matched against the sharing and organization income rules. For every date from
 * getRealQuarter and every matched rule, up to six NewRuleSettingTask jobs collect amount and tax
 * details, and their results are summed into one summary object. All tasks write into the same
 * invoiceDataMap, dataMap and errorMap. Afterwards the errors and entry ids go to the model,
 * existing income data is deleted, and the lists are saved asynchronously.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.constant.TaxRateConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.business.service.rule.RuleService;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

public class IncomeEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(IncomeEngine.class);
    private RuleService ruleService;


    public IncomeEngine(){
        ruleService = new RuleService();
    }


    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("{}开始执行收入引擎",RequestContext.get().getRequestId());
        long start  = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        String policyConfirm = draftMetaDataDTO.getPolicyConfirm().getAccountMetaDataName();
        String incomeSummary = draftMetaDataDTO.getIncome().getAccountMetaDataName();
        Map<String, String> incomeSummaryDetailMap = draftMetaDataDTO.getIncome().getDetailMetaDataNameMap();
        String orgId = model.getOrgId();
        String draftPurpose = model.getDraftMetaDataDTO().getDraftPurpose();
        Object deadLine = model.getCustom().get("deadLine");
        String taxPayerType = (String)model.getCustom().get("taxPayerType");
        // The window runs from the first day of the start date's month to the last day of the end
        // date's month, so a start inside the fourth month and an end inside the sixth cover all
        // three months in full.
        Date lastMonthLastDay = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(model.getEndDate()));
        Date lastMonthFirstDay = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(model.getStartDate()));
        QFilter orgidFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
        QFilter reportPeriodFilter = new QFilter("reportperiod", ">=", lastMonthFirstDay).and(new QFilter("reportperiod", "<=", lastMonthLastDay));
        QFilter taxPayerTypeFilter = new QFilter("taxplayeraptitude","=",taxPayerType);
        QFilter draftPurposeFilter = new QFilter("draftpurpose","=",model.getDraftMetaDataDTO().getDraftPurpose());
        // Only the ruledata_tag field is loaded, for records matching organization, report period
        // window, taxpayer type and draft purpose; when several match, the first one is used.
        DynamicObject[] dynamicObjectAry =  BusinessDataServiceHelper.load(policyConfirm,"ruledata_tag",
                new QFilter[]{orgidFilter,reportPeriodFilter,taxPayerTypeFilter,draftPurposeFilter});

        // The empty fallback lets the next lines run without a null check on the array; if the tag
        // text is null or empty, fastjson's parseObject yields null and incomerules stays null.
        DynamicObject dynamicObject = new DynamicObject();
        if (dynamicObjectAry != null && dynamicObjectAry.length > 0){
            dynamicObject = dynamicObjectAry[0];
        }
        logger.info("收入引擎条件"+"orgidFilter:"+ JsonUtil.toJson(orgidFilter) +"reportPeriodFilter" + JsonUtil.toJson(reportPeriodFilter));
        String ruledata_tag  = dynamicObject.getString("ruledata_tag");
        JSONObject object = JSONObject.parseObject(ruledata_tag);
        JSONArray incomerules = null;
        if (object != null) {
            incomerules = object.getJSONArray(RuleTypeEnum.INCOME.name());
        }
        // The taxpayer type is passed with "zzs" removed, while the policy filter above used the
        // full value.
        Map<RuleTypeEnum, List<DynamicObject>> ruleDynMap = RuleUtils.getSharingAndOrgRules(Long.valueOf(model.getOrgId()), RuleTypeEnum.INCOME, taxPayerType.replace("zzs", ""), draftPurpose);
        List<DynamicObject> incomeRuleList = ruleDynMap.get(RuleTypeEnum.INCOME);
        // Returning here deletes nothing and saves nothing, so data from an earlier run stays in
        // place.
        if (incomerules == null || incomerules.size() <= 0){
            logger.info("{}结束执行收入引擎，耗时：{}",RequestContext.get().getRequestId(),System.currentTimeMillis() - start);
            return null;
        }
        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        List<DynamicObject> summaryInvoiceList = new ArrayList<>();
        // Concurrent maps are needed because the tasks submitted below run on pool threads and all
        // write into these same three maps.
        Map<String,String> invoiceDataMap = new ConcurrentHashMap<>();
        Map<String,String> dataMap = new ConcurrentHashMap<>();
        Map<String,Map<String,Object>> errorMap = new ConcurrentHashMap<>();
        // Each date in this list yields one summary per matched rule, so two dates and three rules
        // give six summaries.
        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(),model.getOrgId(),(String) model.getCustom().get("skssqq"),(String) model.getCustom().get("skssqz"));
        for (String date : dateList){
            for (int i = 0;i < incomerules.size();i ++){
                JSONObject incomerule = incomerules.getJSONObject(i);
                // Ids from the policy tag with no matching configured rule are skipped without an
                // error entry.
                DynamicObject rule = IncomeUtils.getIncomeRule(incomerule.getLong("id"),incomeRuleList);
                if (rule == null){
                    continue;
                }
                // The same serial number goes into the summary and into every task of this rule,
                // tying its detail rows to this summary.
                String serialno = UUID.randomUUID();
                //准备收入类汇总数据
                MainEntityType entityType =EntityMetadataCache.getDataEntityType(incomeSummary);
                DynamicObject summary = new DynamicObject(entityType);
                summary.set("serialno",serialno);
                summary.set("jzjt",rule.get("jzjt"));
                summary.set("org",orgId);
                summary.set("taxperiod",date);
                // Only the "nssb" draft purpose gets extendtaxperiod, taken from the skssqq custom
                // value.
                if("nssb".equals(draftMetaDataDTO.getDraftPurpose())) {
                	//如果是纳税申报，则设置extendtaxperiod字段
                	summary.set("extendtaxperiod", DateUtils.stringToDate2((String)model.getCustom().get("skssqq")));
                }
                summary.set("ruleid",incomerule.getLong("id"));
                DynamicObjectCollection businesstypeList = rule.getDynamicObjectCollection("businesstype");
                // Only the first business type entry of the rule is copied.
                if (businesstypeList.size() > 0){
                    DynamicObject businesstype = businesstypeList.get(0);
                    summary.set("businesstype",businesstype.getDynamicObject("fbasedataid"));
                }
                summary.set("description",incomerule.getJSONObject("name").getString("zh_CN"));
                JSONObject taxmethodValue = incomerule.getJSONObject("taxation");
                summary.set("taxmethod",taxmethodValue.getJSONObject("name").getString("zh_CN"));
                summary.set("taxmethodtype",taxmethodValue.get("id"));
                String taxrate = incomerule.getJSONObject("taxrate").getJSONObject("name").getString("zh_CN");
                summary.set("taxrate",taxrate);
                // Deduction fields are copied only when the taxation number equals the map value
                // for the exclude-tax label, and only if the rule has a deduction type.
                if(StringUtils.equals((CharSequence) TaxRateConstant.getTaxmethodMap().get(TaxRateConstant.getExcludeTaxCN()), taxmethodValue.get("number").toString()))
                {
                	DynamicObject deductionRule = rule.getDynamicObject("deductiontype");
                	if(null != deductionRule) {
                		summary.set("taxreductionid", deductionRule.get("id"));
                		summary.set("taxreductioncode", deductionRule.get("number"));
                		summary.set("taxreductionname", deductionRule.getString("name"));
                		summary.set("taxreductiontype", deductionRule.getString("deductiontype"));
                	}
                }
                taxrate = NewRuleSettingUtils.trimTaxRate(taxrate);
                // The rate text loses its percent sign and is divided by ONE_HUNDRED, so 13%
                // becomes 13 divided by that constant; this decimal is used only when tax rows are
                // derived from amount rows below.
                BigDecimal taxrateBig = new BigDecimal(taxrate.replaceAll("%","")).divide(NewRuleSettingUtils.ONE_HUNDRED);
                // Each switch decides whether a tax figure comes from its own rule entry through a
                // task or is derived from the matching amount rows at taxrateBig.
                boolean invoiceseqs = rule.getBoolean("invoiceseqs");
                boolean qtfpseqs = rule.getBoolean("qtfpseqs");
                boolean wkpseqs = rule.getBoolean("wkpseqs");
                NewRuleSettingTask invoiceTask = new NewRuleSettingTask(invoiceDataMap,dataMap,errorMap,rule,model, rule.getDynamicObjectCollection("invoiceentity"),serialno,
                        incomeSummaryDetailMap.get("tcvat_income_invoice"),taxrate, "12", RuleSettingConstant.GET_DATE_TYPE_ZYSR,date);
                // The three amount tasks are all submitted before any result is collected, so they
                // can run in parallel.
                List<Future<Object>> invoiceFutures = ThreadPoolsService.getInstance().submitReturnFuture(invoiceTask);
                NewRuleSettingTask otherInvoiceTask = new NewRuleSettingTask(invoiceDataMap,dataMap,errorMap,rule,model, rule.getDynamicObjectCollection("entryentity1"),serialno,
                        incomeSummaryDetailMap.get("tcvat_accdetail_income"),taxrate, "1", RuleSettingConstant.GET_DATE_TYPE_QTSR,date);
                List<Future<Object>> otherFutures = ThreadPoolsService.getInstance().submitReturnFuture(otherInvoiceTask);
                NewRuleSettingTask ruleSettingTask = new NewRuleSettingTask(invoiceDataMap,dataMap,errorMap,rule,model, rule.getDynamicObjectCollection("entryentity"),serialno,
                        incomeSummaryDetailMap.get("tcvat_accdetail_income"),taxrate, "", RuleSettingConstant.GET_DATE_TYPE_WKPSR,date);
                List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                List<Future<Object>> invoiceTaxFutures = null;
                // Optional tax tasks are submitted before collecting any result for the same
                // reason.
                if (invoiceseqs) {
                    NewRuleSettingTask invoiceTaxTask = new NewRuleSettingTask(invoiceDataMap,dataMap,errorMap,rule,model, rule.getDynamicObjectCollection("entryentity2"),serialno,
                            incomeSummaryDetailMap.get("tcvat_income_invoice"),taxrate, "2",RuleSettingConstant.GET_DATE_TYPE_ZYSE,date);
                    invoiceTaxFutures = ThreadPoolsService.getInstance().submitReturnFuture(invoiceTaxTask);
                }
                List<Future<Object>> otherTaxFutures = null;
                if (qtfpseqs) {
                    NewRuleSettingTask otherInvoiceTaxTask = new NewRuleSettingTask(invoiceDataMap,dataMap,errorMap,rule,model, rule.getDynamicObjectCollection("entryentity11"),serialno,
                            incomeSummaryDetailMap.get("tcvat_accdetail_income"),taxrate, "11",RuleSettingConstant.GET_DATE_TYPE_QTSE,date);
                    otherTaxFutures = ThreadPoolsService.getInstance().submitReturnFuture(otherInvoiceTaxTask);
                }
                //未开票收入税额数据设置
                List<Future<Object>> wkpseFutures = null;
                if (wkpseqs) {
                    NewRuleSettingTask wkpseTask = new NewRuleSettingTask(invoiceDataMap,dataMap,errorMap,rule,model, rule.getDynamicObjectCollection("entryentity3"),serialno,
                            incomeSummaryDetailMap.get("tcvat_accdetail_income"),taxrate, "3",RuleSettingConstant.GET_DATE_TYPE_WKPSE,date);
                    wkpseFutures = ThreadPoolsService.getInstance().submitReturnFuture(wkpseTask);
                }
                // Results are collected in a fixed order; detail rows go to summaryInvoiceList or
                // summaryAccountingList for saving, and each group is summed for the summary.
                List<DynamicObject> invoiceList = getFutureList(invoiceFutures);
                summaryInvoiceList.addAll(invoiceList);
                BigDecimal invoiceamount = IncomeUtils.getInvoiceTotalAmount(invoiceList,"invoiceamount");
                List<DynamicObject> otherAccountingList = getFutureList(otherFutures);
                summaryAccountingList.addAll(otherAccountingList);
                BigDecimal otherAccount = IncomeUtils.getAccountingAmount(otherAccountingList);
                List<DynamicObject> accountingList = getFutureList(futures);
                summaryAccountingList.addAll(accountingList);
                BigDecimal accountingamount = IncomeUtils.getAccountingAmount(accountingList);
                // This keeps the no-invoice amount before the iswkpwscl rule can reset it to zero.
                BigDecimal initaccountingamount=accountingamount;
                BigDecimal invoiceTax;
                // Without a task for invoice tax, tax rows are built from the invoice amount rows
                // at taxrateBig and summed through getAccountingTaxAmount instead.
                if (invoiceseqs && invoiceTaxFutures != null){
                    List<DynamicObject> invoiceTaxList = getFutureList(invoiceTaxFutures);
                    summaryInvoiceList.addAll(invoiceTaxList);
                    invoiceTax = IncomeUtils.getInvoiceTotalAmount(invoiceTaxList,"invoiceamount");
                }else{
                    List<DynamicObject> invoiceTaxList = NewRuleSettingUtils.buildTaxDetail(invoiceList,taxrateBig,DraftConstant.YBNSR_INCOME_INVOICE_DETAIL,RuleSettingConstant.GET_DATE_TYPE_ZYSE);
                    summaryInvoiceList.addAll(invoiceTaxList);
                    invoiceTax = IncomeUtils.getAccountingTaxAmount(invoiceTaxList);
                }
                BigDecimal otherTax;
                if (qtfpseqs && otherTaxFutures != null){
                    List<DynamicObject> otherTaxList = getFutureList(otherTaxFutures);
                    summaryAccountingList.addAll(otherTaxList);
                    // Each task-produced row gets its amount copied into taxamount; here the copy
                    // happens before the sum is taken.
                    if(EmptyCheckUtils.isNotEmpty(otherTaxList)) {
                    	otherTaxList.forEach(item->item.set("taxamount", item.get("amount")));
                    }
                    otherTax = IncomeUtils.getAccountingAmount(otherTaxList);
                }else{
                    List<DynamicObject> otherTaxList = NewRuleSettingUtils.buildTaxDetail(otherAccountingList,taxrateBig,DraftConstant.YBNSR_INCOME_DETAIL,RuleSettingConstant.GET_DATE_TYPE_QTSE);
                    summaryAccountingList.addAll(otherTaxList);
                    otherTax = IncomeUtils.getAccountingTaxAmount(otherTaxList);
                }
                BigDecimal wkpTax;
                // Here the sum is taken before amount is copied into taxamount, unlike the
                // other-invoice branch.
                if (wkpseqs && wkpseFutures != null) {
                    List<DynamicObject> wkpTaxList = getFutureList(wkpseFutures);
                    summaryAccountingList.addAll(wkpTaxList);
                    wkpTax = IncomeUtils.getAccountingAmount(wkpTaxList);
                    if(EmptyCheckUtils.isNotEmpty(wkpTaxList)) {
                    	wkpTaxList.forEach(item->item.set("taxamount", item.get("amount")));
                    }
                }else{
                    List<DynamicObject> wkpTaxList = NewRuleSettingUtils.buildTaxDetail(accountingList,taxrateBig,DraftConstant.YBNSR_INCOME_DETAIL,RuleSettingConstant.GET_DATE_TYPE_WKPSE);
                    summaryAccountingList.addAll(wkpTaxList);
                    wkpTax = IncomeUtils.getAccountingTaxAmount(wkpTaxList);
                }
                //iswkpwscl：未开票收入税额为0时，无票收入金额按0确认
                if (BigDecimal.ZERO.compareTo(wkpTax)==0 && incomerule.getBoolean("iswkpwscl")) {
                    accountingamount = BigDecimal.ZERO;
                }
                summary.set("invoiceamount",invoiceamount);//开票收入金额
                // The invoice price-and-tax figure adds the invoice amount to invoice tax, for
                // example 100 plus 13 gives 113.
                summary.set("invoicetaxamount", BigDecimalUtil.addObject(invoiceamount,invoiceTax));//开票收入金额+开票收入税额
                summary.set("specialinvoiceamount",invoiceamount);//开票收入金额
                summary.set("specialtaxamount",invoiceTax);//开票收入税额
                summary.set("otherinvoiceamount",otherAccount);//其他开票收入金额
                summary.set("othertaxamount",otherTax);//其他开票收入税额
                summary.set("accountingamount",accountingamount);//无票收入金额
                summary.set("initaccountingamount", initaccountingamount);//无票收入金额初始数
                summary.set("nonetaxamount",wkpTax);//未开票收入税额
                // Totals with the reset value applied: amounts 100, 50 and 30 give 180; taxes 13,
                // 6.5 and 3.9 give 23.4; pricetaxamount then is 203.4.
                BigDecimal totalAmount = BigDecimalUtil.addWithHalfUp(invoiceamount,otherAccount,accountingamount);
                summary.set("taxamount",totalAmount);//销售额合计
                BigDecimal totaltaxamount = BigDecimalUtil.addWithHalfUp(invoiceTax,otherTax,wkpTax);
                summary.set("totaltaxamount",totaltaxamount);//销项合计税额
                summary.set("pricetaxamount",BigDecimalUtil.addObject(totalAmount,totaltaxamount));//价税合计
                summary.set("deadline",deadLine);
                summaryList.add(summary);
            }
        }
        model.addErrorMap(errorMap);
        // Entry ids come from the keys the invoice tasks put into invoiceDataMap during this run.
        model.setEntryIds(invoiceDataMap.keySet());
        // Grouping happens after all summaries are built, and its result is saved as a separate
        // list.
        List<DynamicObject> groupSummaryDataList = IncomeUtils.groupSummaryData("IncomeEngine",model,summaryList);
        logger.info("exec IncomeEngine15，耗时：{}",System.currentTimeMillis() - start);
        // The old income data is deleted synchronously before any save is submitted; the saves run
        // in the background, so execute returns before they finish.
        DraftEngineEnum.YBNSR.deleteIncome(model);
        logger.info("exec IncomeEngine16，耗时：{}",System.currentTimeMillis() - start);
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryInvoiceList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));
        logger.info("{}结束执行收入引擎，耗时：{}",RequestContext.get().getRequestId(),System.currentTimeMillis() - start);
        // The engine always returns null; its output is the saved records and the model updates.
        return null;
    }


}
