/* Stand-in for the host platform (kd.bos): the description of a list column, known by its key (the source of a package-data event). */
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {

    private final String key;

    protected AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
