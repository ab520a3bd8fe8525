/* Replacement for the sibling module kd.taxc.bdtaxr: a result code with a message and data. */
package kd.taxc.bdtaxr.common.declare.model.result;

public class BaseResult<T> {

    public static final String OK = "success";

    public static final String FAIL = "fail";

    private String code;

    private String message;

    private T data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
