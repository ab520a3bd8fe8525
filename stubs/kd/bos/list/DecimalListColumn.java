/* Stand-in for the host platform (kd.bos): a list column of a decimal field; says whether zero is shown. */
package kd.bos.list;

public class DecimalListColumn extends ListColumn {

    private boolean zeroShow;

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
