/*
 * The summary declaration's draft, over the organisations of the summary plan. HzDeductionEngine
 * serves the accrual purposes and YbhzDeductionEngine the declaration ones; each skips the
 * purpose of the other. The summary income is not computed here, so no engine runs first.
 */
package kd.taxc.tcvat.business.service.draft.strategy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.HzDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.HzDiffDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzPerpreEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzRollOutEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzTaxReductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzWaitDeductionEngine;

public class YbhzStrategy extends TcvatStrategy {

    @Override
    protected List<EngineTask<TcvatEngineModel, DynamicObject>> firstEngines() {
        return Collections.emptyList();
    }

    @Override
    protected List<EngineTask<TcvatEngineModel, DynamicObject>> engines() {
        return Arrays.asList(new YbhzRollOutEngine(), new HzDeductionEngine(), new YbhzDeductionEngine(), new HzDiffDeductionEngine(),
                new YbhzPerpreEngine(), new YbhzTaxReductionEngine(), new YbhzWaitDeductionEngine());
    }
}
