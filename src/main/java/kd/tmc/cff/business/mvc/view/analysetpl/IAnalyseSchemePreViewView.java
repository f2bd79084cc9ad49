/*
 * Callback interface for AnalyseSchemeController previews.
 */
package kd.tmc.cff.business.mvc.view.analysetpl;

import java.util.List;

import kd.tmc.cff.spread.widget.core.Book;

/**
 * 分析方案预览页面：展示控制器生成的报表样式与提示
 */
public interface IAnalyseSchemePreViewView {

    /** 展示报表；null 表示方案没有可预览的报表 */
    void updateReport(Book book);

    /**
     * Receives all failed checks in one list.
     */
    void showErrMessage(List<String> msgList);
}
