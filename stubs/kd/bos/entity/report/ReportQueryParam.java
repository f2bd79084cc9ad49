/*
 * Stand-in for the host platform's report query: the filter a search was run with.
 */
package kd.bos.entity.report;

public class ReportQueryParam {

    private final FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }
}
