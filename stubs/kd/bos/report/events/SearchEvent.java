/*
 * Stand-in for the host platform's report search event: the query being searched with.
 */
package kd.bos.report.events;

import java.util.EventObject;

import kd.bos.entity.report.ReportQueryParam;

public class SearchEvent extends EventObject {

    private final transient ReportQueryParam repotParam;

    public SearchEvent(Object source, ReportQueryParam repotParam) {
        super(source);
        this.repotParam = repotParam;
    }

    public ReportQueryParam getRepotParam() {
        return repotParam;
    }
}
