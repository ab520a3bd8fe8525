/*
 * The input of the VAT draft engines: organisation, period, custom values, the draft's entities,
 * and what the engines report back (source rows claimed by more than one rule), collected over all
 * engines of one run.
 */
package kd.taxc.tcvat.business.service.engine;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.task.TcvatDraftEngineCalcTask;

public class TcvatEngineModel extends EngineModel {

    private DraftMetaDataDTO draftMetaDataDTO;

    /** Source row key -> what was found about the rows claimed twice (type, field, org, rulelist ...). */
    private final Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();

    private TcvatDraftEngineCalcTask draftEngineCalcTask;

    public TcvatEngineModel(String orgId, String startDate, String endDate) {
        super(orgId, startDate, endDate);
    }

    public DraftMetaDataDTO getDraftMetaDataDTO() {
        return draftMetaDataDTO;
    }

    public void setDraftMetaDataDTO(DraftMetaDataDTO draftMetaDataDTO) {
        this.draftMetaDataDTO = draftMetaDataDTO;
    }

    /** Adds an engine's errors to those of the run. */
    public void addErrorMap(Map<String, Map<String, Object>> errors) {
        if (errors != null) {
            errorMap.putAll(errors);
        }
    }

    public Map<String, Map<String, Object>> getErrorMap() {
        return errorMap;
    }

    /** Takes the source entry ids an engine's rules took; no part of the module reads them back. */
    public void setEntryIds(Set<String> ids) {
    }

    public TcvatDraftEngineCalcTask getDraftEngineCalcTask() {
        return draftEngineCalcTask;
    }

    public void setDraftEngineCalcTask(TcvatDraftEngineCalcTask draftEngineCalcTask) {
        this.draftEngineCalcTask = draftEngineCalcTask;
    }
}
