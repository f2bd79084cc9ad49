/*
 * Callback interface for MultiDimSearchReportController, which also stores cell metadata in the
 * page cache.
 */
package kd.tmc.cff.business.mvc.view.analysereport;

import kd.bos.form.IPageCache;
import kd.tmc.cff.spread.widget.core.Book;

/**
 * 多维查询分析页面：展示控制器给出的报表、下载与提示
 */
public interface IMultiDimSearchView {

    void updateReport(Book book);

    IPageCache getViewCache();

    void downloadFile(String url);

    /** 空文本不提示 */
    void showWarnMessage(String message);
}
