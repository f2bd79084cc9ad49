package kd.tmc.cff.spread.widget;

/**
 * Items of the spread's context menu and toolbar. The first three are the spread's own and shown
 * by default; the link-search items are added by a page, and a click on one of them reaches the
 * page's hook of the same name (see AbstractSpreadPlugin).
 */
public enum ContextMenuItemsEnum {
    COPY("copy", "复制"),
    PASTEALL("pasteAll", "粘贴"),
    CLEARCONTENTS("clearContents", "清除内容"),
    LINK_SEARCH_FORECAST_DETAIL("linkSearchForecastDetail", "联查收支预测底稿"),
    LINK_SEARCH_STOCK_BALANCE("linkSearchStockBalance", "联查存量资金余额"),
    LINK_SEARCH_ANALYSE_REPORT("linkSearchAnalyseReport", "多维查询分析");

    private final String code;

    private final String name;

    ContextMenuItemsEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The item of a code, or null. */
    public static ContextMenuItemsEnum getByCode(String code) {
        for (ContextMenuItemsEnum item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
