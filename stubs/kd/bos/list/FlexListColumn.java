/* Stand-in for the host platform (kd.bos): a list column of a flex field. */
package kd.bos.list;

public class FlexListColumn extends ListColumn {
}
