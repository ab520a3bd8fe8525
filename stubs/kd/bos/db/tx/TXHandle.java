/*
 * Stand-in for the host platform (kd.bos): an open transaction over the entity store. Closing the
 * outermost handle after markRollback (on it or on a nested one) restores the store as it was
 * when that transaction began.
 */
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class TXHandle implements AutoCloseable {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private final TXHandle outer;
    private final Map<String, LinkedHashMap<String, DynamicObject>> snapshot;
    private boolean rollback;

    TXHandle() {
        outer = CURRENT.get();
        snapshot = outer == null ? DataStore.snapshot() : null;
        CURRENT.set(this);
    }

    public void markRollback() {
        rollback = true;
        if (outer != null) {
            outer.markRollback();
        }
    }

    @Override
    public void close() {
        CURRENT.set(outer);
        if (outer == null && rollback) {
            DataStore.restore(snapshot);
        }
    }
}
