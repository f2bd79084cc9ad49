/*
 * Checks the lists scoped by system, the cash-flow setting list and the member list, with their
 * filter panels. A list opens on a stored default system if the user is still permitted it,
 * otherwise on the first permitted one. Choosing a system in the filter narrows rows and dimension
 * combos and saves one default record per user and app. column and items read the filter panel's
 * columns and combo values.
 */
package kd.tmc.cff.formplugin.basesetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.tmc.cff.UserActions;

/** The lists scoped by system: the cash-flow setting list and the member list, and their filter panels. */
public class SystemListsTest extends UserActions {

    private static final String SEED = "seed examples/systems.seed.json";

    private static CommonFilterColumn column(FormView list, String field) {
        return ((FilterContainer) list.getControl("filtercontainerap")).getColumn(field);
    }

    private static List<String> items(FormView list, String field) {
        return column(list, field).getComboItems().stream().map(item -> item.getValue()).collect(Collectors.toList());
    }

    @Test
    public void settingListShowsPermittedSystemsAndRemembersTheChosenOne() {
        FormView list = act(SEED, "list cff_cashflow_setting");
        // Only rows of the default system 101 show at first, and the list caches its id.
        assertEquals(Collections.singletonList("101"), listColumn(list, "bodysys.id"));
        assertEquals("[101]", list.getPageCache().get("bodysys"));
        act("search bodysys");
        assertEquals(Arrays.asList("101", "102"), listColumn(list, "bodysys.id"));
        assertNull(list.getPageCache().get("bodysys"));
    }

    @Test
    public void newNeedsAChosenSystem() {
        FormView list = act(SEED, "list cff_cashflow_setting", "search bodysys", "op new");
        assertEquals(Collections.singletonList("tip: 请先选择体系。"), list.takeMessages());
        assertEquals(list, runner.current());
        // With system 105 chosen, new opens a setting form whose parent view is the list.
        FormView form = act("search bodysys 105", "op new");
        assertEquals("cff_cashflow_setting", form.getFormShowParameter().getFormId());
        assertEquals(list, form.getParentView());
    }

    @Test
    public void filterCombosListPermittedSystemsAndTheChosenSystemsDimensions() {
        FormView list = act(SEED, "list cff_cashflow_setting");
        assertEquals(Arrays.asList("101", "102", "105"), items(list, "bodysys"));
        // The combo offers every permitted system, defaulting to 101.
        assertEquals("101", column(list, "bodysys").getDefaultValue());
        FormView members = act("list cff_membersubject");
        assertEquals(Arrays.asList("1011", "1012", "1013", "1016"), items(members, "dimension"));
        // Choosing system 102 swaps the dimension combo to 102's dimensions.
        act("search bodysysmanage 102");
        assertEquals(Arrays.asList("1021", "1022"), items(members, "dimension"));
        // Adds group 5 holding user 2 to system 101's user groups, then acts as user 2, who sees
        // 101 through the group and 104.
        MemoryStore.loadSeed("{\"bos_usergroup\": [{\"id\": 5, \"number\": \"G1\", \"userentry\": [{\"user\": 2}]}]}");
        MemoryStore.get("cff_bodysysmanage", 101).getDynamicObjectCollection("usergroupmanage").addNew().set("usergroup", 5L);
        System.setProperty("cff.user", "2");
        assertEquals("a user group grants its systems", Arrays.asList("101", "104"), items(act("list cff_cashflow_setting"), "bodysys"));
    }

    @Test
    public void chosenSystemBecomesTheDefaultAndDropsTheOldSystemsDimension() {
        FormView members = act(SEED, "list cff_membersubject", "search dimension 1012");
        assertEquals(Arrays.asList("CNY", "USD"), listColumn(members, "number"));
        act("search bodysysmanage 102");
        // A system change clears the dimension filter chosen under the old system and stores 102
        // as the default and current model.
        assertNull(column(members, "dimension").getValue());
        assertEquals(Arrays.asList("JT", "CNY"), listColumn(members, "number"));
        assertEquals("102", members.getPageCache().get("currModelId"));
        List<DynamicObject> defaults = MemoryStore.query("fpm_default_system");
        assertEquals(1, defaults.size());
        assertEquals(102L, defaults.get(0).getLong("defaultsystemid"));
        assertEquals("cff", defaults.get(0).getString("appid"));
    }

    @Test
    public void filterLookupsStayWithinPermittedAndChosenSystem() {
        FormView lookup = act(SEED, "list cff_cashflow_setting", "lookup bodysys");
        assertEquals(Arrays.asList("S01", "S02", "S05"), listColumn(lookup, "number"));
        // Picking the second lookup row sets the filter to 102.
        FormView list = act("pick 1");
        assertEquals("102", column(list, "bodysys").getValue());
        lookup = act("close", "list cff_membersubject", "search bodysysmanage 102", "lookup dimension");
        assertEquals(Arrays.asList("1021", "1022"), listColumn(lookup, "id"));
    }

    @Test
    public void memberListLeavesOutSystemsOfOtherUsers() {
        FormView members = act(SEED, "list cff_membersubject", "search bodysysmanage");
        // With no system chosen, members of all the user's systems appear; CNY appears twice
        // because two systems each hold one.
        assertEquals(Arrays.asList("HD", "HN", "CNY", "USD", "S00", "S01", "P01", "JT", "CNY"), listColumn(members, "number"));
    }

    @Test
    public void listsOpenOnTheStoredDefaultWhilePermitted() {
        // The list reopens on the stored default 105; once the default is changed to 104, which
        // the user may not use, it falls back to 101.
        FormView list = act(SEED, "list cff_cashflow_setting", "search bodysys 105", "close", "list cff_cashflow_setting");
        assertEquals("105", column(list, "bodysys").getValue());
        MemoryStore.query("fpm_default_system").get(0).set("defaultsystemid", 104L);
        list = act("close", "list cff_cashflow_setting");
        assertEquals("101", column(list, "bodysys").getValue());
    }

    @Test
    public void defaultIsSavedOncePerUserAndApp() {
        // Two choices update the single default record for this user and app rather than adding a
        // second.
        act(SEED, "list cff_cashflow_setting", "search bodysys 102", "search bodysys 105");
        List<DynamicObject> defaults = MemoryStore.query("fpm_default_system");
        assertEquals(1, defaults.size());
        assertEquals(105L, defaults.get(0).getLong("defaultsystemid"));
        assertEquals(1L, defaults.get(0).getLong("user"));
    }
}
