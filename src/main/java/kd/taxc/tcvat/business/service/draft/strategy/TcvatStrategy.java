/*
 * The engines of one draft kind and how they run: the engines of the first stage (income) run
 * before the others, because those read the income summary. Each engine runs on the task pool;
 * the first failure is thrown once its stage is done. After each engine the run's task (if any)
 * reports progress between 10 and 90.
 */
package kd.taxc.tcvat.business.service.draft.strategy;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.TcvatDraftEngineCalcTask;

public abstract class TcvatStrategy {

    /** The entity of the check rows: source rows that more than one rule claimed. */
    public static final String CHECK_ENTITY = "tcvat_draft_check";

    /** The engines that must run first. */
    protected abstract List<EngineTask<TcvatEngineModel, DynamicObject>> firstEngines();

    /** The engines that run after the first ones. */
    protected abstract List<EngineTask<TcvatEngineModel, DynamicObject>> engines();

    public void engineExecute(TcvatEngineModel model) {
        List<EngineTask<TcvatEngineModel, DynamicObject>> first = firstEngines();
        List<EngineTask<TcvatEngineModel, DynamicObject>> rest = engines();
        int total = first.size() + rest.size();
        int done = runStage(model, first, 0, total);
        runStage(model, rest, done, total);
    }

    private int runStage(TcvatEngineModel model, List<EngineTask<TcvatEngineModel, DynamicObject>> stage, int done, int total) {
        for (EngineTask<TcvatEngineModel, DynamicObject> engine : stage) {
            engine.setEngineModel(model);
        }
        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(new EngineRunTask(stage));
        for (Future<Object> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } catch (ExecutionException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            }
            done++;
            TcvatDraftEngineCalcTask task = model.getDraftEngineCalcTask();
            if (task != null) {
                task.customFeedbackProgress(10 + 80 * done / total, task.getMessage(), null);
            }
        }
        return done;
    }

    /**
     * Replaces the check rows of the organisation, period and plan with one row per source row
     * that more than one rule claimed in this run (its key, type, field and what was recorded).
     */
    public void insertCheckData(TcvatEngineModel model, String orgId, String startDate, String endDate, String planId) {
        Date start = DateUtils.stringToDate(startDate);
        Date end = DateUtils.stringToDate(endDate);
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", Long.parseLong(orgId)), new QFilter("startdate", "=", start),
                new QFilter("enddate", "=", end), new QFilter("planid", "=", planId)};
        DeleteServiceHelper.delete(CHECK_ENTITY, filters);
        List<DynamicObject> rows = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> error : model.getErrorMap().entrySet()) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(CHECK_ENTITY);
            row.set("org", Long.parseLong(orgId));
            row.set("startdate", start);
            row.set("enddate", end);
            row.set("planid", planId);
            row.set("datakey", error.getKey());
            row.set("type", error.getValue().get("type"));
            row.set("field", error.getValue().get("field"));
            row.set("content", JsonUtil.toJson(error.getValue()));
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /** Runs each engine of a stage as one value of a pool task. */
    private static class EngineRunTask extends Task<Object> {

        private final List<EngineTask<TcvatEngineModel, DynamicObject>> engines;

        EngineRunTask(List<EngineTask<TcvatEngineModel, DynamicObject>> engines) {
            this.engines = engines;
        }

        @Override
        public List<Object> getValue() {
            return new ArrayList<>(engines);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object executor(Object engine) {
            try {
                return ((EngineTask<TcvatEngineModel, DynamicObject>) engine).call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
