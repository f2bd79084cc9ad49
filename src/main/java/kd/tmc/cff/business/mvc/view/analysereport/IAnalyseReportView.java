/*
 * Callback interface driven by AnalyseReportController; getViewCache gives the page cache where
 * the controller stores serialized cell metadata.
 */
package kd.tmc.cff.business.mvc.view.analysereport;

import java.util.List;

import kd.bos.form.IPageCache;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.spread.widget.core.Book;

/**
 * 预测分析报表页面：展示控制器给出的报表、大屏、联查结果、下载与提示
 */
public interface IAnalyseReportView {

    void updateReport(Book book);

    void updateTabName(String name);

    void showLargeBoard(AnalyseReportQueryDTO queryDTO);

    void showForecastList(List<Long> ids);

    void showStockBalanceList(List<Long> ids);

    void showPredictRecord(Long id);

    /** 空文本不提示 */
    void showWarnMessage(String message);

    /**
     * Receives the path returned by the xlsx export.
     */
    void downloadFile(String url);

    IPageCache getViewCache();
}
