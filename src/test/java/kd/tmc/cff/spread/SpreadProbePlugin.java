package kd.tmc.cff.spread;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.form.spread.event.SpreadEvent;
import kd.tmc.cff.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.cff.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.cff.spread.widget.ContextMenuItemsEnum;
import kd.tmc.cff.spread.widget.SpreadSelector;

/** A page with a spread, as the report pages set it up: one link-search item, paste all hidden. */
public class SpreadProbePlugin extends AbstractSpreadPlugin {

    @Override
    protected String getSpreadKey() {
        return "spreadap";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        new InitialToolbarAndRightKeyItemGenerator(Collections.singletonList(ContextMenuItemsEnum.LINK_SEARCH_STOCK_BALANCE),
                Collections.singletonList(ContextMenuItemsEnum.PASTEALL)).generatorChain(getSpreadCommandInvoker()).execCommand();
    }

    @Override
    public void linkSearchStockBalance(SpreadEvent spreadEvent) {
        SpreadSelector selector = getSpreadSelector();
        getView().showTipNotification("rows " + selector.getStartRow() + "-" + selector.getEndRow()
                + ", cols " + selector.getStartCol() + "-" + selector.getEndCol());
    }
}
