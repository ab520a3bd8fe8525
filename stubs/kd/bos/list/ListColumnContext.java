/* Stand-in for the host platform (kd.bos): the field keys a list column reads, with a flag; this stand-in keeps neither. */
package kd.bos.list;

import java.util.List;

public class ListColumnContext {

    public ListColumnContext(List<String> fieldKeys, boolean flag) {
    }
}
