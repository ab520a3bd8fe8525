/*
 * The small-scale taxpayer's draft: income, difference deduction and tax reduction.
 */
package kd.taxc.tcvat.business.service.draft.strategy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.SmallScaleDiffDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.SmallScaleIncomeEngine;
import kd.taxc.tcvat.business.service.engine.impl.SmallScaleTaxReductionEngine;

/**
 * Runs SmallScaleIncomeEngine alone first, then the difference-deduction and tax-reduction
 * engines. No roll-out, deduction, pre-paid or pending-deduction engine runs for this kind.
 */
public class XgmnsrStrategy extends TcvatStrategy {

    @Override
    protected List<EngineTask<TcvatEngineModel, DynamicObject>> firstEngines() {
        // Fresh engines on each call let runStage set the run's model without touching another
        // run.
        return Collections.singletonList(new SmallScaleIncomeEngine());
    }

    @Override
    protected List<EngineTask<TcvatEngineModel, DynamicObject>> engines() {
        // With three engines in all, integer division puts progress at 36, 63 and then 90.
        return Arrays.asList(new SmallScaleDiffDeductionEngine(), new SmallScaleTaxReductionEngine());
    }
}
