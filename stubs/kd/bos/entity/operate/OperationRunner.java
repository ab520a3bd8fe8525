/*
 * Stand-in for the host platform (kd.bos): runs a save operation as the host does. The plug-ins
 * add their validators, each validator checks all the entities, and every entity left without a
 * fatal error is saved through SaveServiceHelper. Warnings do not stop a save.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.entity.validate.ValidationErrorInfo.ErrorLevel;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperationRunner {

    private final AbstractOperationServicePlugIn[] plugIns;

    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public OperationRunner(AbstractOperationServicePlugIn... plugIns) {
        this.plugIns = plugIns;
    }

    /** Validates and saves; returns the entities saved. */
    public DynamicObject[] save(DynamicObject... entities) {
        errors.clear();
        AddValidatorsEventArgs args = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onAddValidators(args);
        }
        ExtendedDataEntity[] dataEntities = Arrays.stream(entities).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        for (AbstractValidator validator : args.getValidators()) {
            validator.setDataEntities(dataEntities);
            validator.validate();
            errors.addAll(validator.getErrors());
        }
        DynamicObject[] valid = Arrays.stream(dataEntities)
                .filter(d -> errors.stream().noneMatch(e -> e.getDataEntity() == d && e.getLevel() == ErrorLevel.FatalError))
                .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        return valid.length == 0 ? valid : SaveServiceHelper.save(valid);
    }

    /** The messages of the last run, in the order reported. */
    public List<ValidationErrorInfo> getErrors() {
        return errors;
    }
}
