/*
 * Opens the stock balance config list as a lookup over the stock balance seed and checks its
 * columns, caption and row count.
 */
package kd.tmc.cff.formplugin.stockbalance;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.list.ListColumn;
import kd.bos.mvc.list.ListView;
import kd.tmc.cff.UserActions;

public class StockBalanceConfigListTest extends UserActions {

    /**
     * Field keys of the list's columns, in the order the list holds them.
     */
    private static List<String> columns(ListView list) {
        return list.getColumns().stream().map(ListColumn::getListFieldKey).collect(Collectors.toList());
    }

    @Test
    public void lookupShowsNameNumberAndEnableOnly() {
        ListView lookup = (ListView) act("seed examples/stockbalance.seed.json", "list cff_stockbal_config lookup");
        assertEquals(Arrays.asList("number", "name", "enable"), columns(lookup));
        assertEquals("1", lookup.getFormShowParameter().getCaption());
        assertEquals(3, lookup.getRows().size());
    }
}
