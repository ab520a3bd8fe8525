/* Stand-in for the host platform (kd.bos): one message a validator reported on a data entity, with its level. */
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public class ValidationErrorInfo {

    public enum ErrorLevel {
        FatalError,
        Warning
    }

    private final ExtendedDataEntity dataEntity;

    private final ErrorLevel level;

    private final String message;

    public ValidationErrorInfo(ExtendedDataEntity dataEntity, ErrorLevel level, String message) {
        this.dataEntity = dataEntity;
        this.level = level;
        this.message = message;
    }

    public ExtendedDataEntity getDataEntity() {
        return dataEntity;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return level + ": " + message;
    }
}
