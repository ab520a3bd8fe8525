/* Stand-in for the host platform (kd.bos): the base of an operation validator; validate() checks dataEntities and records messages with their level. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidationErrorInfo.ErrorLevel;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new ValidationErrorInfo(dataEntity, ErrorLevel.FatalError, message));
    }

    protected void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new ValidationErrorInfo(dataEntity, ErrorLevel.Warning, message));
    }

    public List<ValidationErrorInfo> getErrors() {
        return errors;
    }
}
