/*
 * In lookup (F7) mode, cuts the stock balance config list down to the name, number and enable
 * columns and sets the list caption; normal list views keep all columns.
 */
package kd.tmc.cff.formplugin.stockbalance;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public class StockBalanceConfigList extends AbstractListPlugin {

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        boolean isF7 = listShowParameter.isLookUp();
        if (isF7) {
            List<String> f7ShowUpColStr = Arrays.asList("name", "number", "enable");
            // Columns are matched on their list field key, and any key outside the three kept ones
            // is dropped.
            args.getListColumns().removeIf(listColumn -> !f7ShowUpColStr.contains(listColumn.getListFieldKey()));
            listShowParameter.setCaption("1");
        }
    }
}
