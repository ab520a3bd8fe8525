/* Replacement for the sibling module kd.taxc.bdtaxr: one calculation engine run on an engine model. */
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public abstract class EngineTask<M extends EngineModel, R> implements Callable<R> {

    private M engineModel;

    protected abstract R execute() throws Exception;

    @Override
    public R call() throws Exception {
        return execute();
    }

    public M getEngineModel() {
        return engineModel;
    }

    public void setEngineModel(M engineModel) {
        this.engineModel = engineModel;
    }

    /** The futures' results in order, a result that is a collection contributing its elements. */
    @SuppressWarnings("unchecked")
    protected <T> List<T> getFutureList(List<Future<Object>> futures) {
        List<T> list = new ArrayList<>();
        for (Future<Object> future : futures) {
            try {
                Object result = future.get();
                if (result instanceof Collection) {
                    list.addAll((Collection<T>) result);
                } else if (result != null) {
                    list.add((T) result);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } catch (ExecutionException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
            }
        }
        return list;
    }
}
