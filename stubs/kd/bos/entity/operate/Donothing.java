/* Stand-in for the host platform (kd.bos): a form operation that does nothing by itself but carries its operation key. */
package kd.bos.entity.operate;

public class Donothing {

    private final String operateKey;

    public Donothing(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
