/*
 * Stand-in for the host platform's report cache: the query of each report page's last search, by
 * page id (the report filter control keeps it when the user searches).
 */
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportCacheManager {

    private static final ReportCacheManager INSTANCE = new ReportCacheManager();

    private final Map<String, ReportQueryParam> params = new HashMap<>();

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public ReportCacheManager getCache() {
        return this;
    }

    public ReportQueryParam getReportQueryParam(String pageId) {
        return params.get(pageId);
    }

    public void setReportQueryParam(String pageId, ReportQueryParam param) {
        params.put(pageId, param);
    }
}
