/*
 * Stand-in for the shared treasury library's list plugin base: it listens to the list's filter
 * panel and hands its init and search events to filterContainerInit and filterSearchClickEvent.
 */
package kd.tmc.fbp.formplugin.dync;

import java.util.EventObject;

import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcDyncListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Control filterContainer = getControl("filtercontainerap");
        if (filterContainer instanceof FilterContainer) {
            ((FilterContainer) filterContainer).addFilterContainerInitListener(this::filterContainerInit);
            ((FilterContainer) filterContainer).addSearchClickListener(this::filterSearchClickEvent);
        }
    }

    public void filterContainerInit(FilterContainerInitEvent args) {
    }

    public void filterSearchClickEvent(SearchClickEvent args) {
    }
}
