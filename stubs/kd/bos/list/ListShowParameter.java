/* Stand-in for the host platform (kd.bos): a request to show a list: its filter parameter and the org it is used for. */
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private final FilterParameter listFilterParameter = new FilterParameter();

    private Long useOrgId;

    public FilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public Long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }
}
