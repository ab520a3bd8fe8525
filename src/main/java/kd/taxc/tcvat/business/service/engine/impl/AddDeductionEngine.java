/*
 * Regenerates the deduction ledger of one organisation and period outside a full draft
 * calculation, by running the deduction engine that the draft's kind and purpose use: for the
 * actual-accrual purpose "sjjt" the separately accrued engine, otherwise the declaration one.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.HzDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzDeductionEngine;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

public class AddDeductionEngine {

    /** Runs the deduction engine on the model for organisation orgid and waits for it. */
    public void insertData(String orgid, TcvatEngineModel engineModel) {
        engineModel.setOrgId(orgid);
        boolean sjjt = "sjjt".equals(engineModel.getDraftMetaDataDTO().getDraftPurpose());
        EngineTask<TcvatEngineModel, DynamicObject> engine;
        if (DraftEngineEnum.getByTaxPayerType(engineModel.getDraftMetaDataDTO().getTaxPayerType()) == DraftEngineEnum.YBHZ) {
            engine = sjjt ? new HzDeductionEngine() : new YbhzDeductionEngine();
        } else {
            engine = sjjt ? new YbnsrDeductionEngine() : new DeductionEngine();
        }
        engine.setEngineModel(engineModel);
        try {
            engine.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
