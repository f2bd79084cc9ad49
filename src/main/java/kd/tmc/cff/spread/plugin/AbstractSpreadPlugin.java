package kd.tmc.cff.spread.plugin;

import java.util.EventObject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.SpreadControl;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.form.spread.event.SpreadListener;
import kd.tmc.cff.spread.command.SpreadCommandInvoker;
import kd.tmc.cff.spread.widget.ContextMenuItemsEnum;
import kd.tmc.cff.spread.widget.SpreadSelector;

/**
 * Base of the pages that show a spread control (the key getSpreadKey gives). It sends commands to
 * the control through getSpreadCommandInvoker, keeps the user's last selection in the page cache
 * (a plugin lives for one request, the page longer), and hands a click on a link-search item of
 * the context menu or toolbar to the hook of the item's name, after the selection is kept.
 */
public abstract class AbstractSpreadPlugin extends AbstractFormPlugin implements SpreadListener {

    private static final String SELECTION_CACHE = "spread:selection:";

    protected SpreadCommandInvoker spreadContainer;

    protected abstract String getSpreadKey();

    public SpreadCommandInvoker getSpreadCommandInvoker() {
        if (spreadContainer == null) {
            spreadContainer = new SpreadCommandInvoker(getView(), getSpreadKey());
        }
        return spreadContainer;
    }

    /** The cells last selected; cell A1 before any selection. */
    public SpreadSelector getSpreadSelector() {
        JSONObject selection = JSON.parseObject(getPageCache().get(SELECTION_CACHE + getSpreadKey()));
        if (selection == null) {
            return new SpreadSelector(0, 0, 0, 0);
        }
        int row = selection.getIntValue("row");
        int col = selection.getIntValue("col");
        return new SpreadSelector(row, col, row + selection.getIntValue("rowCount") - 1, col + selection.getIntValue("colCount") - 1);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        SpreadControl spread = getControl(getSpreadKey());
        spread.addSpreadListener(this);
    }

    @Override
    public void select(SpreadEvent e) {
        getPageCache().put(SELECTION_CACHE + getSpreadKey(), JSON.toJSONString(e.getArgs()));
    }

    @Override
    public void contextMenuClick(SpreadEvent e) {
        select(e);
        ContextMenuItemsEnum item = ContextMenuItemsEnum.getByCode((String) e.getArgs().get("item"));
        if (item == ContextMenuItemsEnum.LINK_SEARCH_FORECAST_DETAIL) {
            linkSearchForecastDetail(e);
        } else if (item == ContextMenuItemsEnum.LINK_SEARCH_STOCK_BALANCE) {
            linkSearchStockBalance(e);
        } else if (item == ContextMenuItemsEnum.LINK_SEARCH_ANALYSE_REPORT) {
            linkSearchAnalyseReport(e);
        }
    }

    protected void linkSearchForecastDetail(SpreadEvent e) {
    }

    protected void linkSearchStockBalance(SpreadEvent e) {
    }

    protected void linkSearchAnalyseReport(SpreadEvent e) {
    }
}
