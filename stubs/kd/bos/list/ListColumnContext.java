/* Stand-in for the host platform (kd.bos): the field keys a list column reads, with the flag given at creation. */
package kd.bos.list;

import java.util.List;

public class ListColumnContext {

    private final List<String> fieldKeys;

    private final boolean flag;

    public ListColumnContext(List<String> fieldKeys, boolean flag) {
        this.fieldKeys = fieldKeys;
        this.flag = flag;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }

    public boolean getFlag() {
        return flag;
    }
}
