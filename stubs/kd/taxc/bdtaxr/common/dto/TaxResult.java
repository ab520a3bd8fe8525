/* Replacement for the sibling module kd.taxc.bdtaxr: the outcome of a tax data service call and its data. */
package kd.taxc.bdtaxr.common.dto;

public class TaxResult<T> {

    private final boolean success;

    private final T data;

    public TaxResult(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
