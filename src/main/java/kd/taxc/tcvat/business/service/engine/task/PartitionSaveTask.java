/*
 * Saves draft rows in batches, one save call per batch.
 */
package kd.taxc.tcvat.business.service.engine.task;

import java.util.List;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.Task;

public class PartitionSaveTask extends Task<List<DynamicObject>> {

    private static final int BATCH_SIZE = 1000;

    private final List<DynamicObject> rows;

    public PartitionSaveTask(List<DynamicObject> rows) {
        this.rows = rows;
    }

    @Override
    public List<List<DynamicObject>> getValue() {
        // Splits the rows into consecutive batches of BATCH_SIZE, with only the last one smaller:
        // 2500 rows give batches of 1000, 1000 and 500, and an empty list gives no batch and so no
        // save call.
        return Lists.partition(rows, BATCH_SIZE);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> batch) {
        // Each batch is saved with one call, and the same batch is returned as this task's result
        // for it.
        SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
        return batch;
    }
}
