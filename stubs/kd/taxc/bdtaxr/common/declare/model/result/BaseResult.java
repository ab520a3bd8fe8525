/* Replacement for the sibling module kd.taxc.bdtaxr: a result with its data; the code and message it is given are not kept. */
package kd.taxc.bdtaxr.common.declare.model.result;

public class BaseResult<T> {

    public static final String OK = "success";

    public static final String FAIL = "fail";

    private T data;

    public void setCode(String code) {
    }

    public void setMessage(String message) {
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
