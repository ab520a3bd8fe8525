/* Replacement for the sibling module kd.taxc.bdtaxr: work split into values (batches), each run by executor. */
package kd.taxc.bdtaxr.common.threadpools;

import java.util.List;

public abstract class Task<T> {

    /** The values to run, one executor call each. */
    public abstract List<T> getValue();

    /** Runs one value and returns its result. */
    public abstract T executor(T value);
}
