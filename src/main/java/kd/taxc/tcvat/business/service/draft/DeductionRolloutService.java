/*
 * Recomputes the jzjt apportionment on deduction and roll-out ledgers for one tax period, and
 * records or mirrors edits to roll-out drafts. getIncomeJzjtAmount totals the income ledger for a
 * period, and its map is read by updateDeductionDate and updateRollOutDate through the
 * invoiceJzjtSum and taxAmountSum keys. Each of those two loads parent ledgers, recomputes their
 * detail rows with updateDeductDynam, writes the detail sum back to the parent and saves details
 * before parents. addRollOutRecord and updateFiled act only on roll-out drafts whose jzjt is "1",
 * keeping accountingamount and jzjtrolloutamount as each other's counterpart. The two service
 * fields are static, so every instance and caller shares them.
 */
package kd.taxc.tcvat.business.service.draft;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.AddDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.utils.DeductEngineService;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDto;
import kd.taxc.tcvat.common.enums.DraftFieldEnum;

public class DeductionRolloutService {
    private static DeductionService deductionService = new DeductionService();
    private static DeductEngineService deductEngineService = new DeductEngineService();
    //需要转出分摊的转出申报表
    private static final Set<String> ROLLOUTSET = Sets.newHashSet("tcvat_roll_out_summary","tcvat_hz_roll_out_sum","tcvat_roll_out_sum_sjjt","tcvat_hz_rollout_sum_sjjt");
    //计算金转消要处理的进项抵扣类型
    private static Set<String> jxdkSet = Sets.newHashSet("1","2","7","9","21","1376813763545544704","1377423028203316224","1377424194228324352","1377425530827072512","1377423719802102784");

    /**
     * Writes the period totals onto the detail, then sets hfbl to their ratio and writes amount ×
     * hfbl into the field named by the jzjtxse parameter, which is a different field from
     * "jzjtxse" itself. Both BigDecimal totals must be non-null.
     */
    public void updateDeductDynam(DynamicObject t, BigDecimal invoiceJzjtSum, BigDecimal taxAmountSum, String amount,String jzjtxse) {
        t.set("jzjtxse",invoiceJzjtSum);
        t.set("xsehe",taxAmountSum);
        // Only a zero total zeroes the ratio and the target field.
        if (taxAmountSum.signum() == 0) {
            t.set("hfbl", 0);
            t.set(jzjtxse,0);
        } else {
            // Scale 4, rounding half up: 300 / 1200 gives hfbl 0.2500, and an amount
            // of 800 then gives 800 × 0.2500 = 200.0000.
            t.set("hfbl", invoiceJzjtSum.divide(taxAmountSum,4,BigDecimal.ROUND_HALF_UP));
            t.set(jzjtxse,t.getBigDecimal(amount).multiply(t.getBigDecimal("hfbl")));
        }
    }

    /**
     * 所属期对应的金转消金额
     */
    public Map<String, BigDecimal> getIncomeJzjtAmount(Map<String, Object> params,String datestr) {
        //获取对应的进项台账
        //draftPurpose 草稿纸或者是报表
        String incomeMeta = DraftMetaDataDTO.getMetaData(((String) params.get("draftpurpose")), (String) params.get("taxPayerType")).getIncome().getAccountMetaDataName();
        //本期进项
        DynamicObjectCollection incomedata = QueryServiceHelper.query(incomeMeta,"taxperiod,taxamount, jzjt",
                new QFilter[]{new QFilter("org", "=", Long.valueOf(params.get("orgid").toString())),
                        new QFilter("taxperiod", "=", datestr)
                });
        //汇总成所属期对应的 价税合计   和 进项税额   的 金转消
        return deductEngineService.incomeJzjtAmount(incomedata, datestr,"taxperiod");
    }
    /**
     * 根据进项的金额重算抵扣表的金转消
     */
    public void updateDeductionDate(Map<String, Object> params,Map<String, BigDecimal> resultMap,String datestr){
        // datestr must be a year-month string; the month's first and last days become the draft's
        // start and end dates.
        Date skssqq = DateUtils.stringToDate(datestr,"yyyy-MM");
        DraftDto draftDto=new DraftDto();
        draftDto.setOrgId(Long.valueOf(params.get("orgid").toString()));
        draftDto.setStartDate(DateUtils.getFirstDateOfMonth(skssqq));
        draftDto.setEndDate(DateUtils.getLastDateOfMonth(skssqq));
        draftDto.setDraftPurpose((String) params.get("draftpurpose"));
        draftDto.setTaxPayerType((String) params.get("taxPayerType"));
        DynamicObject[] collection = deductionService.loadYbnsrDeductionDraftData(draftDto);
        // No deduction ledgers for the month means nothing is loaded or saved.
        if (collection==null||collection.length==0){
            return;
        }
        //只更新有明细的抵扣台账
        List<DynamicObject> needWcUpdates = Lists.newArrayList();
        //需要更新的进项明细
        List<DynamicObject> needNcUpdates = Lists.newArrayList();
        // All details are fetched in one query by serial number, then split per parent in memory
        // below.
        Set<String> serialnos=Arrays.stream(collection).map(one -> one.getString("serialno")).collect(Collectors.toSet());
        QFilter filter=new QFilter("taxaccountserialno","in",serialnos);
        DynamicObject[] detailObjs=BusinessDataServiceHelper.load("tcvat_deduct_input_auth",
                "id,consumertype,deductiontype,currentsigntaxamount,jzjtxse,xsehe,hfbl,jzjsjxse,taxaccountserialno",
                new QFilter[]{filter});
        for(DynamicObject one : collection){
            // Each parent scans the whole detail array, matching taxaccountserialno to its own
            // serialno.
            List<DynamicObject> details  = Arrays.stream(detailObjs).filter(o -> o.getString("taxaccountserialno").equals(one.getString("serialno"))).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(details)){
                // Parents without details are skipped and are not added to the save list, so their
                // inputtaxamount stays unchanged.
                continue;
            }
            BigDecimal jzjtjxse = BigDecimal.ZERO;
            for (DynamicObject detail : details) {
                //计算金转消之后价税合计，需要重新分摊  进项金额
                if(jxdkSet.contains(detail.getString("deductiontype")) && "5".equals(detail.getString("consumertype"))) {
                    updateDeductDynam(detail,resultMap.get("invoiceJzjtSum"),resultMap.get("taxAmountSum"),"currentsigntaxamount","jzjsjxse");
                }
                // Every detail of the parent is summed, including those not recomputed above,
                // which contribute their stored jzjsjxse.
                jzjtjxse=jzjtjxse.add(detail.getBigDecimal("jzjsjxse"));
            }
            Collections.addAll(needNcUpdates,details.toArray(new DynamicObject[0]));
            one.set("inputtaxamount",jzjtjxse);
            needWcUpdates.add(one);
        }
        // Parents are only added together with at least one detail, so this check also covers
        // needWcUpdates; details are saved before their parents.
        if (CollectionUtils.isNotEmpty(needNcUpdates)) {
            SaveServiceHelper.update(needNcUpdates.toArray(new DynamicObject[0]));
            SaveServiceHelper.update(needWcUpdates.toArray(new DynamicObject[0]));
        }
    }
    /**
     * 根据进项金额重算转出分摊详细信息以及转出台账的金转消转出分摊金额
     */
    public void updateRollOutDate(Map<String, Object> params,Map<String, BigDecimal> resultMap,String datestr){
        // Unlike updateDeductionDate, the roll-out metadata comes straight from the custom
        // parameters.
        DraftMetaDataInfo rollOutMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(params).getRollOut();
        QFilter filter=new QFilter("org","=",Long.valueOf(params.get("orgid").toString()))
                .and("taxperiod","=",datestr)
                //选了计算金转消 才要更新
                .and("jzjt", "=", "2");
        //用了转出金转消的来处理-需要更新的转出
        DynamicObject[] rollOut=BusinessDataServiceHelper.load(rollOutMetaData.getAccountMetaDataName(),
                "id,serialno,jzjtrolloutamount",
                new QFilter[]{filter});
        if (rollOut==null||rollOut.length==0){
            return;
        }
        List<DynamicObject> needWcRollOut = Lists.newArrayList();
        //需要更新的转出分摊详细信息
        List<DynamicObject> needNcRollOut = Lists.newArrayList();

        Set<String> serialnos=Arrays.stream(rollOut).map(o -> o.getString("serialno")).collect(Collectors.toSet());
        // The org filter is repeated on the details so that serial numbers from another
        // organisation are not matched.
        QFilter filter1 = new QFilter("taxaccountserialno", "in",serialnos).and("org","=",Long.valueOf(params.get("orgid").toString()));
        //获取到关联台账的所有转出分摊详细信息
        DynamicObject[] details = BusinessDataServiceHelper.load("tcvat_accdetail_rollout",
                "id,amount,jzjtxse,xsehe,hfbl,jzjtrolloutamount,taxaccountserialno",
                new QFilter[]{filter1});
        for(DynamicObject roll : rollOut){
            List<DynamicObject> details1  = Arrays.stream(details).filter(a -> roll.getString("serialno").equals(a.getString("taxaccountserialno"))).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(details1)){
                continue;
            }
            BigDecimal jzjtjxse1 = BigDecimal.ZERO;
            for (DynamicObject detail:details1) {
                //计算金转消之后价税合计，需要重新分摊  进项金额
                updateDeductDynam(detail,resultMap.get("invoiceJzjtSum"),resultMap.get("taxAmountSum"),"amount","jzjtrolloutamount");
                jzjtjxse1=jzjtjxse1.add(detail.getBigDecimal("jzjtrolloutamount"));
            }
            Collections.addAll(needNcRollOut,details1.toArray(new DynamicObject[0]));
            // The parent's jzjtrolloutamount becomes the sum of its details' recomputed values,
            // for example 200 + 50 = 250.
            roll.set("jzjtrolloutamount",jzjtjxse1);
            needWcRollOut.add(roll);
        }
        // Same pairing as in updateDeductionDate: details are saved first, then the parent
        // ledgers.
        if (CollectionUtils.isNotEmpty(needNcRollOut)) {
            SaveServiceHelper.update(needNcRollOut.toArray(new DynamicObject[0]));
            SaveServiceHelper.update(needWcRollOut.toArray(new DynamicObject[0]));
        }
    }
    /**
     * 根据进项 重新抵扣台账的数据
     */
    public static void updateAddDeductionDraft(Map<String, Object> params) {
        // orgid, skssqq and skssqz must be present; toString on a missing period key throws
        // NullPointerException.
        String orgid= (String) params.get("orgid");
        //所属期起
        String start = params.get("skssqq").toString();
        String last = params.get("skssqz").toString();
        //调用抵扣台账引擎重新生成数据
        TcvatEngineModel engineModel= TaxDeclareHelper.buildEngineModel(orgid,start,last,((String) params.get("taxPayerType")),null,((String) params.get("draftpurpose")));
        // Regenerates the deduction ledger data for the org and period described by the engine
        // model built above.
        AddDeductionEngine engine = new AddDeductionEngine();
        engine.insertData(orgid, engineModel);
    }

    /**
     * Queues up to two adjustment records into saveList for the counterpart field of an edited
     * roll-out draft field; nothing is saved here, so the caller must persist saveList.
     */
    public static void addRollOutRecord(IDataModel model, String tzsm0, String tzsm1, Object oldRuleTzsm, Object oldManualTzsm, Map<String, Object> customParams,
                                        List<DynamicObject> saveList, BigDecimal oldRuleAdjustAmount, BigDecimal oldManualAdjustAmount, BigDecimal ruleAdjustAmount, BigDecimal manualAdjustAmount) {
        Object updateDraft = customParams.get("updateDraft");
        //只处理转出表的金转消转出分摊和会计核算金额字段
        if (!ROLLOUTSET.contains(updateDraft)||(!"jzjtrolloutamount".equals(customParams.get("fieldName"))&&!"accountingamount".equals(customParams.get("fieldName")))){
            return;
        }
        DynamicObject single = BusinessDataServiceHelper.loadSingle(customParams.get("id"), updateDraft.toString());
        Object fieldName = customParams.get("fieldName");
        // jzjt "1" marks drafts whose two fields mirror each other; other drafts need no
        // counterpart record.
        if (Objects.isNull(single)||Objects.isNull(fieldName)||!"1".equals(single.get("jzjt"))){
            return;
        }
        //只有修改的才需要修改对应的
        //修改了转出分摊的金额，就要修改对应分摊 键值互颠倒
        String goalField = "jzjtrolloutamount".equals(fieldName) ? "accountingamount":"jzjtrolloutamount";
        QFilter draftTypeFilter = new QFilter("drafttype", "=", customParams.get("drafttype"));
        QFilter draftIdFilter = new QFilter("draftid", "=", customParams.get("id"));
        // Newest first, so getTaxcAmount's first match is the latest record for that row code and
        // adjustment type.
        DynamicObjectCollection editList = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT, "rowcode,tzszh,adjusttype", new QFilter[]{draftTypeFilter,draftIdFilter}, "createtime desc");
        //产生调整纪录
        if (ruleAdjustAmount.compareTo(oldRuleAdjustAmount) != 0 || oldRuleTzsm != null && !Objects.equals(tzsm0, oldRuleTzsm)) {
            DynamicObject adjustObj_brought = BusinessDataServiceHelper.newDynamicObject(DraftConstant.TCVAT_DRAFT_EDIT);
            adjustObj_brought.set("adjusttype", "1");
            adjustObj_brought.set("itemname",customParams.get("description"));
            adjustObj_brought.set("taxorg",customParams.get("orgid"));
            //查找 修改的行 调整之前的金额
            adjustObj_brought.set("tzszq", getTaxcAmount(goalField,editList,"1"));
            adjustObj_brought.set("tzszh", ruleAdjustAmount);
            adjustObj_brought.set("tzsm", tzsm0);
            adjustObj_brought.set("draftid", customParams.get("id"));
            adjustObj_brought.set("drafttype", customParams.get("drafttype"));
            adjustObj_brought.set("rowcode", DraftFieldEnum.mapping((String) customParams.get("drafttype"), goalField));
            // The origin amount is taken from row 0 of the model's card field, not from the loaded
            // draft.
            adjustObj_brought.set("originamount", model.getValue(DraftConstant.CARDORIGINAMOUNT, 0));
            adjustObj_brought.set("draftnumber", customParams.get("draftnumber"));
            adjustObj_brought.set("creator", RequestContext.get().getUserId());
            adjustObj_brought.set("createtime", new Date());
            adjustObj_brought.set("isrefreshmodify", Boolean.FALSE);
            saveList.add(adjustObj_brought);
        }

        // Type "2" is the manual adjustment, using the same change test as the rule record but
        // with the manual amounts and tzsm1.
        if (manualAdjustAmount.compareTo(oldManualAdjustAmount) != 0 || oldManualTzsm != null && !Objects.equals(tzsm1, oldManualTzsm)) {
            DynamicObject adjustObj_brought = BusinessDataServiceHelper.newDynamicObject(DraftConstant.TCVAT_DRAFT_EDIT);
            adjustObj_brought.set("adjusttype", "2");
            // Manual records carry "--" for item name and tax organisation instead of the
            // request's description and org.
            adjustObj_brought.set("itemname", "--");
            adjustObj_brought.set("taxorg", "--");
            adjustObj_brought.set("tzszq", getTaxcAmount(goalField,editList,"2"));
            adjustObj_brought.set("tzszh", manualAdjustAmount);
            adjustObj_brought.set("tzsm", tzsm1);
            adjustObj_brought.set("draftid", customParams.get("id"));
            adjustObj_brought.set("drafttype", customParams.get("drafttype"));
            adjustObj_brought.set("rowcode", DraftFieldEnum.mapping((String) customParams.get("drafttype"), goalField));
            adjustObj_brought.set("originamount", model.getValue(DraftConstant.CARDORIGINAMOUNT, 0));
            adjustObj_brought.set("draftnumber", customParams.get("draftnumber"));
            adjustObj_brought.set("creator", RequestContext.get().getUserId());
            adjustObj_brought.set("createtime", new Date());
            adjustObj_brought.set("isrefreshmodify", Boolean.FALSE);
            saveList.add(adjustObj_brought);
        }
    }

    /**
     * Copies the adjusted sum onto the counterpart field in memory only; the caller must save
     * draftObj for the change to persist.
     */
    public static void updateFiled(DynamicObject draftObj, String fieldName, Object adjustsumamount, String updateDraft) {
        //转出表金转消为"1"时，把调整后的金额同步到对应字段
        if (!ROLLOUTSET.contains(updateDraft) || !"1".equals(draftObj.get("jzjt"))){
            return;
        }
        // Any other field name leaves draftObj untouched even when the guard above passes.
        if ("accountingamount".equals(fieldName)) {
            draftObj.set("jzjtrolloutamount", adjustsumamount);
        }else if("jzjtrolloutamount".equals(fieldName)){
            draftObj.set("accountingamount",adjustsumamount);
        }
    }

    /**
     * Returns the tzszh of the first row whose rowcode equals goalField and whose adjusttype
     * equals type, otherwise the Integer 0.
     */
    private static Object getTaxcAmount(String goalField,DynamicObjectCollection dynamicObjects,String type){
        Object result = 0;
        Optional<DynamicObject> rowcode = dynamicObjects.stream().filter(o -> goalField.equals(o.getString("rowcode")) && type.equals(o.getString("adjusttype"))).findFirst();
        if (rowcode.isPresent()){
            result = rowcode.get().get("tzszh");
        }
        return result;
    }
}
