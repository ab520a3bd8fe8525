/*
 * The general taxpayer's draft. DeductionEngine serves the declaration purposes and
 * YbnsrDeductionEngine the accrual ones; each skips the purpose of the other.
 */
package kd.taxc.tcvat.business.service.draft.strategy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.DeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.DiffDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.IncomeEngine;
import kd.taxc.tcvat.business.service.engine.impl.PerpreEngine;
import kd.taxc.tcvat.business.service.engine.impl.RollOutEngine;
import kd.taxc.tcvat.business.service.engine.impl.TaxReductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.WaitDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.YbnsrDeductionEngine;

/**
 * Runs IncomeEngine first, then seven engines, eight in all. Progress after income is 10 + 80 * 1
 * / 8 = 20, and each later engine adds 10, ending at 90.
 */
public class YbnsrStrategy extends TcvatStrategy {

    @Override
    protected List<EngineTask<TcvatEngineModel, DynamicObject>> firstEngines() {
        // This is the only engine in the first stage, so every engine in the second stage starts
        // only after income has finished or thrown.
        return Collections.singletonList(new IncomeEngine());
    }

    @Override
    protected List<EngineTask<TcvatEngineModel, DynamicObject>> engines() {
        // The futures are awaited in this list order, so progress and the first rethrown failure
        // follow it. Both deduction engines are listed because the draft purpose decides which one
        // writes.
        return Arrays.asList(new RollOutEngine(), new DeductionEngine(), new YbnsrDeductionEngine(), new DiffDeductionEngine(),
                new PerpreEngine(), new TaxReductionEngine(), new WaitDeductionEngine());
    }
}
