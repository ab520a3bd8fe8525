/*
 * Replacement for the sibling module kd.taxc.bdtaxr: the time window of one rule setting's data
 * fetch and the setting's advanced time configuration (JSON). The query's filters, field map and
 * entity are passed along by the caller but the window does not depend on them.
 */
package kd.taxc.bdtaxr.common.dto;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class RuleTimeFilterDto {

    private final String entryEntityConf;

    private Date startdate;

    private final Date enddate;

    public RuleTimeFilterDto(String entryEntityConf, Date startdate, Date enddate, List<QFilter> filterList,
                             String fieldSubName, Map<String, String> fieldMap, String entryName) {
        this.entryEntityConf = entryEntityConf;
        this.startdate = startdate;
        this.enddate = enddate;
    }

    public String getEntryEntityConf() {
        return entryEntityConf;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }
}
