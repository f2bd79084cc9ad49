/*
 * Checks LinkSearchSubFormUtils: removeListFilterContainerFilters, which prunes a list's
 * SetFilterEvent when the show parameter marks the list as a link-search child, and hideControl,
 * which hides a control under the same mark. The fixtures use three filters: containerOrg is only
 * in the bill list's filter parameter, handedIn is there and also in the show parameter's list
 * filter, and pluginOwn is only in the event. What survives depends on whether the event source is
 * that bill list.
 */
package kd.tmc.cff.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.UserActions;

public class LinkSearchSubFormUtilsTest extends UserActions {

    /**
     * A filter the bill list's filter container holds but the show parameter does not.
     */
    private final QFilter containerOrg = new QFilter("org", "=", 1L);
    /**
     * A filter handed in through the show parameter, so it survives every case.
     */
    private final QFilter handedIn = new QFilter("id", "in", Arrays.asList(5L));
    /**
     * A filter only the event carries.
     */
    private final QFilter pluginOwn = new QFilter("enable", "=", "1");
    private final ListShowParameter parameter = new ListShowParameter();
    private final BillList billList = new BillList("billlistap");

    /**
     * Registers containerOrg and handedIn on the bill list and handedIn on the show parameter,
     * then builds an event with all three filters and a main org filter; JUnit 4 makes a new
     * instance per test, so these fields start fresh each time.
     */
    private SetFilterEvent event(Object source) {
        billList.getFilterParameter().getQFilters().addAll(Arrays.asList(containerOrg, handedIn));
        parameter.getListFilterParameter().getQFilters().add(handedIn);
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list, which would
        // throw when the utility removes an entry.
        SetFilterEvent event = new SetFilterEvent(source, new ArrayList<>(Arrays.asList(containerOrg, handedIn, pluginOwn)));
        event.setMainOrgQFilter(new QFilter("org", "in", Arrays.asList(1L)));
        return event;
    }

    @Test
    public void linkSearchChildListDropsContainerFiltersOnly() {
        parameter.setCustomParam("param_from_link_search_child", true);
        SetFilterEvent event = event(billList);
        // The source is the bill list, so only its container filter and the main org filter are
        // dropped, leaving handedIn and pluginOwn.
        LinkSearchSubFormUtils.removeListFilterContainerFilters(parameter, event);
        assertEquals(Arrays.asList(handedIn, pluginOwn), event.getQFilters());
        assertNull(event.getMainOrgQFilter());
    }

    @Test
    public void otherSourceKeepsOnlyHandedInProperties() {
        parameter.setCustomParam("param_from_link_search_child", true);
        // Any other source keeps only the filters the show parameter handed in, so pluginOwn goes
        // too.
        SetFilterEvent event = event(new Object());
        LinkSearchSubFormUtils.removeListFilterContainerFilters(parameter, event);
        assertEquals(Arrays.asList(handedIn), event.getQFilters());
    }

    @Test
    public void ordinaryListKeepsEveryFilter() {
        // Without the custom param nothing is removed and the main org filter stays.
        SetFilterEvent event = event(billList);
        LinkSearchSubFormUtils.removeListFilterContainerFilters(parameter, event);
        assertEquals(Arrays.asList(containerOrg, handedIn, pluginOwn), event.getQFilters());
        assertNotNull(event.getMainOrgQFilter());
    }

    @Test
    public void controlsHideOnlyForLinkSearchChild() {
        FormView form = act("open cff_customplugin");
        LinkSearchSubFormUtils.hideControl(form, "classname");
        // Without the mark the visible setting is never written, so it reads null rather than
        // true.
        assertNull(form.getControl("classname").getSettings().get("visible"));
        form.getFormShowParameter().setCustomParam("param_from_link_search_child", true);
        LinkSearchSubFormUtils.hideControl(form, "classname");
        assertEquals(false, form.getControl("classname").getSettings().get("visible"));
    }
}
