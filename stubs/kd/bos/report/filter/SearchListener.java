/*
 * Stand-in for the host platform's listener of a report filter's search.
 */
package kd.bos.report.filter;

import kd.bos.report.events.SearchEvent;

public interface SearchListener {

    void search(SearchEvent event);
}
