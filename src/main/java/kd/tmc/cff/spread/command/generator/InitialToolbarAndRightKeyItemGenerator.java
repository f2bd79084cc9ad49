package kd.tmc.cff.spread.command.generator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.tmc.cff.spread.command.SpreadCommandInvoker;
import kd.tmc.cff.spread.command.chain.CmdChain;
import kd.tmc.cff.spread.widget.ContextMenuItemsEnum;

/**
 * The items of the spread's toolbar and context menu: the spread's own items (copy, paste all,
 * clear contents), then the page's extra items (null for none), less the hidden ones. Both get the
 * same items.
 */
public class InitialToolbarAndRightKeyItemGenerator {

    private static final List<ContextMenuItemsEnum> DEFAULT_ITEMS = Arrays.asList(
            ContextMenuItemsEnum.COPY, ContextMenuItemsEnum.PASTEALL, ContextMenuItemsEnum.CLEARCONTENTS);

    private final List<ContextMenuItemsEnum> items = new ArrayList<>(DEFAULT_ITEMS);

    public InitialToolbarAndRightKeyItemGenerator(List<ContextMenuItemsEnum> extraItems, List<ContextMenuItemsEnum> hideItems) {
        if (extraItems != null) {
            items.addAll(extraItems);
        }
        if (hideItems != null) {
            items.removeAll(hideItems);
        }
    }

    public CmdChain generatorChain(SpreadCommandInvoker invoker) {
        return () -> {
            invoker.setToolbarItems(items);
            invoker.setContextMenuItems(items);
        };
    }
}
