/* Stand-in for the host platform (kd.bos): a list column of a decimal field; whether zero is shown is taken and not kept. */
package kd.bos.list;

public class DecimalListColumn extends ListColumn {

    public void setZeroShow(boolean zeroShow) {
    }
}
