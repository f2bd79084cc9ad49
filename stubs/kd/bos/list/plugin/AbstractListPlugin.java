/*
 * Stand-in for the host platform's list plugin base: the list asks it for its columns and its
 * rows' provider, and lets it change the query conditions and the lookups of its filter panel; it
 * hands it hyperlink clicks.
 */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    /** Before the list creates what gives it its rows. */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    /** Before the lookup (F7) list of a filter-panel column opens. */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    /** A click on a hyperlink cell of the list. */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    /** After the list has read the records it exports. */
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
    }

    /** The rows the user has picked in the list. */
    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) getView()).getSelectedRows();
    }
}
