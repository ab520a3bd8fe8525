/*
 * Runs one VAT draft calculation for an organization and period as a scheduled task. It reads
 * string parameters from paramInfo, chooses a strategy by taxpayer type and pre-levy rate, and
 * builds an engine model that keeps a reference to this task. The strategy's engine calculation
 * runs inside a required transaction, and check data is inserted only after that succeeds.
 * Progress is reported at 0, 10, 90 and 100, and paramInfo is marked successful and sent back as
 * custom data.
 */
package kd.taxc.tcvat.business.service.engine.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

public class TcvatDraftEngineCalcTask extends AbstractTask {
    /**
     * Formatted task description built in execute and reused for every progress report; null until
     * execute reaches that step.
     */
    private String message;

    public String getMessage() {
        return message;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramInfo) throws KDException {
        this.feedbackProgress(0,  ResManager.loadKDString("数据计算中，请稍后", "TcvatDraftPlugin_37", "taxc-tcvat"),null);

        String orgId = (String) paramInfo.get("orgid");
        String orgName = (String) paramInfo.get("orgname");
        Date startdate = DateUtils.stringToDate2((String) paramInfo.get("startdate"));
        Date enddate = DateUtils.stringToDate2((String) paramInfo.get("enddate"));
        String taxpayertype = (String) paramInfo.get("taxpayertype");
        String prelevyrate = (String) paramInfo.get("prelevyrate");
        String planid = (String) paramInfo.get("planid");
        String draftpurpose = (String) paramInfo.get("draftpurpose");

        TcvatStrategy strategy = TcvatDraftService.getStrategy(taxpayertype, prelevyrate);
        // 构建引擎试算单位数据构建和计算过程所需参数
        TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel(orgId, DateUtils.format(startdate), DateUtils.format(enddate), taxpayertype, null,draftpurpose );
        // 设置任务
        engineModel.setDraftEngineCalcTask(this);
        // A draftpurpose of "nssb" selects the 计税 label, and any other value, null included,
        // selects 计提; the period shown uses the raw parameter strings, not the parsed dates.
        message = String.format(ResManager.loadKDString("“%1$S”在“%2$S”至“%3$S”的“%4$S”底稿计算任务", "TcvatDraftEngineCalcTask_0", "taxc-tcvat"),orgName,paramInfo.get("startdate"),paramInfo.get("enddate") ,"nssb".equals(draftpurpose) ? ResManager.loadKDString("计税", "TcvatDraftPlugin_39", "taxc-tcvat") : ResManager.loadKDString("计提", "TcvatDraftPlugin_36", "taxc-tcvat"));
        this.feedbackProgress(10,message,null);
        try (TXHandle txHandle = TX.required()) {
            try {
                // 执行自定义试算
                strategy.engineExecute(engineModel);
            } catch (Throwable e) {
                // Marking rollback before rethrowing makes the transaction handle undo the
                // engine's writes when it closes at the end of the try-with-resources block.
                txHandle.markRollback();
                throw new RuntimeException(e);
            }
        }
        this.feedbackProgress(90,message,null);
        // Runs after the transaction block has closed, and only when engineExecute did not throw,
        // because a failure is rethrown above.
        strategy.insertCheckData(engineModel, orgId, (String) paramInfo.get("startdate"), (String) paramInfo.get("enddate"),planid);
        this.feedbackProgress(100,message,null);
        // paramInfo is the caller's own map; it is changed in place and then passed back through
        // feedbackCustomdata.
        paramInfo.put("success","true");
        paramInfo.put("message",message);

        this.feedbackCustomdata(paramInfo);
    }

    /**
     * Public so the engine model, which holds this task through setDraftEngineCalcTask, can report
     * its own progress through the protected feedbackProgress.
     */
    public void customFeedbackProgress( int progress,String res_message, Map<String, Object> ExtraCustomData){
        this.feedbackProgress(progress,res_message ,ExtraCustomData);
    }

}
