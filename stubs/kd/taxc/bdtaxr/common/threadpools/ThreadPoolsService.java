/*
 * Replacement for the sibling module kd.taxc.bdtaxr: the shared task pool. Tasks run in the
 * caller's thread, one executor call per value in order, so a task's writes (and its transaction)
 * are done when submit returns; each value's result or failure is kept in a completed future.
 */
package kd.taxc.bdtaxr.common.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class ThreadPoolsService {

    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    /** One future per value of the task, holding executor's result for it. */
    public <T> List<Future<Object>> submitReturnFuture(Task<T> task) {
        List<Future<Object>> futures = new ArrayList<>();
        for (T value : task.getValue()) {
            CompletableFuture<Object> future = new CompletableFuture<>();
            try {
                future.complete(task.executor(value));
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
            futures.add(future);
        }
        return futures;
    }

    /** Runs the task; a failure is thrown to the caller. */
    public <T> void submit(Task<T> task) {
        for (T value : task.getValue()) {
            task.executor(value);
        }
    }
}
