/*
 * Produces the small-scale taxpayer's difference-deduction draft. It loads the DIFF rules in
 * sorted order, and for every date from getRealQuarter and every rule whose taxpayertype matches,
 * it creates a summary row under a new serial number. A NewRuleSettingTask then computes that
 * rule's detail rows, using the rate mapped to the rule's difftype number. The rows' amounts are
 * summed into the summary's currentamount. After the loops, errors go to the model, old diff data
 * is deleted, and the detail and summary rows are submitted for saving.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

/**
 * 小规模纳税人差额扣除项目
 * 差额扣除项目校验逻辑
 *
 */
public class SmallScaleDiffDeductionEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(SmallScaleDiffDeductionEngine.class);

    @Override
    protected DynamicObject execute() throws Exception {
        //数据校验->扣除项目校验引擎
        logger.info("开始执行差额扣除引擎");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = getEngineModel();
        DraftMetaDataInfo diffDraftMetaData = model.getDraftMetaDataDTO().getDiff();

        // The rule lookup uses the custom rulePurpose, while getRealQuarter below uses the draft
        // purpose.
        String rulePurpose = (String) model.getCustom().get("rulePurpose");
        String taxpayertype = ((String) model.getCustom().get("taxPayerType")).replace("zzs", "");
        String deadLine = (String) model.getCustom().get("deadLine");

        //查询本企业差额扣除规则
        Map<RuleTypeEnum, List<DynamicObject>> sharingRules = RuleUtils.getSharingAndOrgRules(Long.valueOf(model.getOrgId()), RuleTypeEnum.DIFF, taxpayertype, rulePurpose);
        List<DynamicObject> rules = sharingRules.get(RuleTypeEnum.DIFF);
        List<DynamicObject> sortedRules = RuleUtils.sortDiffRules(rules);
        //查询该纳税申报表中该企业的各差额扣除项目可扣除数据
        //更新到差额扣除账簿中

        if (CollectionUtils.isNotEmpty(sortedRules)) {

            List<DynamicObject> summaryList = new ArrayList<>(sortedRules.size());
            List<DynamicObject> summaryAccountingList = new ArrayList<>();
            //查询匹配完整账簿数据
            Map<String, String> dataMap = new ConcurrentHashMap<>();
            Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();

            List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
            for (String date : dateList) {
                for (DynamicObject rule : sortedRules) {
                    // Rules are rechecked against the stripped payer type, and non-matching ones
                    // get neither a summary nor detail rows.
                    if (!rule.getString("taxpayertype").equals(taxpayertype)) {
                        continue;
                    }
                    String serialno = UUID.randomUUID();
                    //生成扣除数据校验草稿
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(diffDraftMetaData.getAccountMetaDataName());
                    DynamicObject summary = new DynamicObject(entityType);
                    summary.set("serialno", serialno);
                    // The row number reuses the difftype number, which is also the key for the
                    // rate lookup passed to the task.
                    summary.set("rowno", rule.getDynamicObject("difftype").get("number"));
                    summary.set("org", model.getOrgId());
                    summary.set("project", rule.get("name"));
                    summary.set("difftype", rule.get("difftype"));
                    summary.set("deductiontype", rule.get("deductiontype"));
                    summary.set("taxperiod", date);
                    summary.set("deadline", deadLine);
                    //对扣除数据校验账簿中的各扣除项目赋值
                    String diffType = rule.getDynamicObject("difftype").getString("number");
                    // Each task gets its own new map, while dataMap and errorMap are shared by all
                    // tasks. If getDiffRates has no entry for the difftype, the rate passed is
                    // null.
                    NewRuleSettingTask ruleSettingTask = new NewRuleSettingTask(new ConcurrentHashMap<>(), dataMap, errorMap, rule, model,
                            rule.getDynamicObjectCollection("entryentity"), serialno,
                            diffDraftMetaData.getDetailMetaDataNameMap().get("tcvat_accdetail_diff"),
                            IncomeUtils.getDiffRates().get(diffType), "", "currentamount", date);
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                    List<DynamicObject> accountingList = getFutureList(futures);

                    summaryAccountingList.addAll(accountingList);
                    // For example, detail amounts of 100 and 250.5 give a currentamount of 350.5.
                    BigDecimal accountingamount = this.getAccountingAmount(accountingList);
                    summary.set("currentamount", accountingamount);
                    summary.set("deadline", model.getCustom().get("deadLine"));
                    summaryList.add(summary);
                }
            }
            model.addErrorMap(errorMap);
            //删除旧数据
            DraftEngineEnum.XGMNSR.deleteDiff(model);
            //写入
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        }
        logger.info("结束执行差额扣除引擎，耗时：" + (System.currentTimeMillis() - start));
        return null;
    }

    /**
     * 汇总该条规则核算数据的金额
     *
     * @param accountingList 该条规则查询到的原始区间内核算数据
     * @return 根据该条规则计算出的该条规则的扣除额
     */
    private BigDecimal getAccountingAmount(List<DynamicObject> accountingList) {
        // An empty list yields zero. The list must not be null, since it is iterated without a
        // check.
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject invoice : accountingList) {
            totalAmount = totalAmount.add(invoice.getBigDecimal("amount"));
        }
        return totalAmount;
    }

}
