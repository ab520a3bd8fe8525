/*
 * Builds the per-sub-organization summary rows for the perpre draft, one row per sorted PERPRE
 * rule of each distinct sub-organization. For each rule it stamps a new summary object with the
 * organization, period, level and declare type. It then runs a NewHzRuleSettingTask through the
 * shared thread pool to produce that rule's accounting detail rows, and sets the summary's
 * currentamount from those rows. When every sub-organization is done, the model's existing perpre
 * data is deleted through DraftEngineEnum.YBHZ and both the detail list and the summary list are
 * handed to PartitionSaveTask. The method always returns null.
 */
package kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.hzsb.NewHzRuleSettingTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.collections.CollectionUtils;

public class YbhzPerpreEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(YbhzPerpreEngine.class);
    @Override
    protected DynamicObject execute() throws Exception {
        logger.info("开始执行汇总分次预缴引擎");
        long start = System.currentTimeMillis();

        TcvatEngineModel model = getEngineModel();
        DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
        DraftMetaDataInfo perpre = draftMetaDataDTO.getPerpre();

        String summaryEntity = perpre.getAccountMetaDataName();
        Map<String,String> detailMap = perpre.getDetailMetaDataNameMap();
        String rulePurpose = draftMetaDataDTO.getDraftPurpose();
        String taxPayerType = draftMetaDataDTO.getTaxPayerType();
        Object hzsbOrgList = model.getCustom().get("hzsbOrgList");
        String orglistStr;
        // CollectionUtils.isEmpty treats null as empty, so a missing or empty hzsbOrgList falls
        // back to the "orglist" entry. Either value's toString is parsed as a JSON array of Longs,
        // so a list printing as "[101, 102]" yields 101 and 102.
        if(!CollectionUtils.isEmpty((Collection<?>) hzsbOrgList)){
            orglistStr = hzsbOrgList.toString();
        }else {
            orglistStr = model.getCustom().get("orglist").toString();
        }

        Map<String,String> declareMap = (Map<String, String>) model.getCustom().get("declaremap");
        List<Long> orglist = JSON.parseArray(orglistStr, Long.class);
        // Duplicates are dropped so that each sub-organization's rules run only once; otherwise
        // they would create repeated summary rows, for example [5, 5, 7] becomes [5, 7].
        orglist = orglist.stream().distinct().collect(Collectors.toList());

        // 汇总分次预缴
        List<DynamicObject> summaryList =  new ArrayList<>();
        List<DynamicObject> summaryAccountingList =  new ArrayList<>();
        for (Long suborgid : orglist){
            // 分次预缴
            Map<RuleTypeEnum, List<DynamicObject>> sharingAndOrgRules = RuleUtils.getSharingAndOrgRules(suborgid, RuleTypeEnum.PERPRE, "ybnsr",rulePurpose);
            List<DynamicObject> rules = sharingAndOrgRules.get(RuleTypeEnum.PERPRE);
            List<DynamicObject> sortedRules = RuleUtils.sortPerpreRules(rules);
            // A sub-organization with no PERPRE rules adds no summary rows and no error entries.
            if(CollectionUtils.isNotEmpty(sortedRules)){
                // Both maps are shared by every rule task of this sub-organization, and the tasks
                // run on pool threads, hence the concurrent maps.
                Map<String, String> dataMap = new ConcurrentHashMap<>();
                Map<String,Map<String,Object>> errorMap = new ConcurrentHashMap<>();
                String levelName = declareMap.get(suborgid.toString());
                // A level name of "1" gives declare type "2". Anything else gives "1", including a
                // sub-organization that is absent from declaremap and so has a null level name.
                String declaretype = "1".equals(levelName) ? "2" : "1";
                for (DynamicObject rule : sortedRules) {
                    // The same serial number is stored on the summary and passed to the task,
                    // which links the detail rows to this summary row.
                    String serialno = UUID.randomUUID();
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(summaryEntity);
                    DynamicObject summary = new DynamicObject(entityType);
                    summary.set("serialno",serialno);
                    summary.set("org",model.getOrgId());
                    summary.set("suborg",suborgid);
                    summary.set("levelname",levelName);
                    summary.set("declaretype",declaretype);
                    summary.set("bizname",rule.get("name"));
                    summary.set("perpreproject",rule.get("perpreproduct"));
                    summary.set("startdate", DateUtils.stringToDate(model.getStartDate()));
                    summary.set("enddate",DateUtils.stringToDate(model.getEndDate()));
                    summary.set("taxpayertype",taxPayerType);

                    NewHzRuleSettingTask ruleSettingTask = new NewHzRuleSettingTask(new ConcurrentHashMap<>(),suborgid,
                            dataMap,errorMap,rule,model,
                            rule.getDynamicObjectCollection("entryentity"),serialno,detailMap.get(DraftConstant.YBHZ_PERPRE_DET),
                            null,"","currentamount"
                    );
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                    // The detail rows must be collected before currentamount can be set, so each
                    // rule waits for its own task's results.
                    List<DynamicObject> accountingList = getFutureList(futures);
                    // All detail rows across sub-organizations gather into one list so that they
                    // can be saved in a single batch at the end.
                    summaryAccountingList.addAll(accountingList);
                    BigDecimal accountingamount = IncomeUtils.getAccountingAmount(accountingList);
                    summary.set("currentamount",accountingamount);
                    summaryList.add(summary);
                }
                // Errors are merged once per sub-organization, after all of its rules have run.
                model.addErrorMap(errorMap);
            }
        }

        // Old perpre data is removed only after the new rows are fully built and before they are
        // submitted for saving, so the new rows are not deleted with it.
        DraftEngineEnum.YBHZ.deletePerpre(model);
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryAccountingList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));
        logger.info("结束执行汇总分次预缴引擎，耗时："+(System.currentTimeMillis()-start));
        return null;
    }
}
