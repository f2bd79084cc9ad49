/*
 * Drives the system management form and list, and the detail plan field template, through scripted
 * user actions on a seeded in-memory store, then checks control settings and stored rows. Every
 * test starts from the same seed, so record ids such as 101, 102, 103 and 105 refer to seeded
 * systems. The numbers helper reduces rows to their number column so that ordered comparisons also
 * check row order.
 */
package kd.tmc.cff.formplugin.basesetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.UserActions;

/** Systems: their form, importing from the fund-plan app, deleting; and the detail plan field template. */
public class SystemManageTest extends UserActions {

    /**
     * Passed as the first action of each test so that the ids used in the assertions exist.
     */
    private static final String SEED = "seed examples/systems.seed.json";

    /**
     * Keeps the row order, so comparing its result with a list also checks the order that the list
     * or query produced.
     */
    private static List<String> numbers(List<DynamicObject> rows) {
        return rows.stream().map(row -> row.getString("number")).collect(Collectors.toList());
    }

    @Test
    public void systemsOfOtherAppsOpenLocked() {
        // System 102 belongs to the fund-plan app, so each listed field opens disabled and the
        // save button is hidden.
        FormView shared = act(SEED, "edit cff_bodysysmanage 102");
        for (String key : Arrays.asList("name", "currency", "ratetype", "comment", "usergroupmanage", "usermanage")) {
            assertEquals(false, shared.getControl(key).getSettings().get("enable"));
        }
        assertEquals(false, shared.getControl("bar_save").getSettings().get("visible"));
        // Closing and then opening own system 101 shows that no settings were applied to its name,
        // so the lock applies per record.
        FormView own = act("close", "edit cff_bodysysmanage 101");
        assertTrue(own.getControl("name").getSettings().isEmpty());
    }

    @Test
    public void periodTypeLookupLeavesOutOrganizationTypes() {
        ListView lookup = (ListView) act(SEED, "edit cff_bodysysmanage 101", "lookup rerporttype#0");
        assertEquals("请选择期间类型", lookup.getFormShowParameter().getCaption());
        // Only period type M survives the lookup filter, although the seed holds other types.
        assertEquals(Collections.singletonList("M"), numbers(lookup.getRows()));
    }

    @Test
    public void importFromFundPlanJoinsTheSystemAddsPresetMetricsAndNamesDimensions() {
        // Only fund-plan systems that have not yet joined are offered, and S03 is the only one.
        ListView candidates = (ListView) act(SEED, "list cff_bodysysmanage", "op sync_fpm_system");
        assertEquals(Collections.singletonList("S03"), numbers(candidates.getRows()));
        act("pick 0");
        DynamicObject system = MemoryStore.get("cff_bodysysmanage", 103);
        assertEquals("fpm,cff", system.getString("apptype"));
        // A value of 3 goes with both apps in apptype, while system 102 with fpm alone keeps 1.
        assertEquals(3, system.getInt("apptypevalue"));
        assertEquals("fpm_sync", system.getString("source"));
        List<DynamicObject> metrics = MemoryStore.query("cff_member", new QFilter("bodysysmanage.id", "=", 103L), new QFilter("preset", "=", true));
        assertEquals(Arrays.asList("M002", "M003"), numbers(metrics));
        assertEquals(Arrays.asList("practical_amt", "forecast_amt"),
                metrics.stream().map(metric -> metric.getString("metricpresettype")).collect(Collectors.toList()));
        assertEquals("forecast", metrics.get(1).getString("metricuse"));
        assertEquals(1035L, metrics.get(1).getLong("dimension"));
        List<DynamicObject> dimensions = MemoryStore.query("cff_dimension", new QFilter("bodysystem", "=", 103L));
        assertEquals(Arrays.asList("预测组织", "预测项目", "度量"), dimensions.stream().map(dim -> dim.getString("cffname")).collect(Collectors.toList()));
        // Running the sync again offers nothing because S03 has now joined.
        assertTrue(numbers(((ListView) act("op sync_fpm_system")).getRows()).isEmpty());
    }

    @Test
    public void deleteKeepsSystemsOfTheFundPlanAppForIt() {
        // Picks list indices 1 and 4 before deleting: 105 is removed, while 102 stays as an
        // fpm-only system with value 1.
        act(SEED, "list cff_bodysysmanage", "pick 1 4", "op deletecffref");
        assertNull(MemoryStore.get("cff_bodysysmanage", 105));
        assertEquals("fpm", MemoryStore.get("cff_bodysysmanage", 102).getString("apptype"));
        assertEquals(1, MemoryStore.get("cff_bodysysmanage", 102).getInt("apptypevalue"));
        assertEquals(Arrays.asList("S01", "S02", "S03", "S04"), numbers(((ListView) runner.current()).getRows()));
    }

    @Test
    public void detailPlanTemplateShowsEnumsAsTextWithoutPlanAmount() {
        FormView template = act(SEED, "edit cff_detailplanfields 401");
        // Both template rows load as text, and loading leaves the model unchanged.
        assertEquals(Arrays.asList("text", "text"), template.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("datatype")).collect(Collectors.toList()));
        assertEquals(2, template.getModel().getEntryRowCount("entryentity"));
        assertFalse(template.getModel().getDataChanged());
        // Row 1 is turned back from enum to text, yet the model still counts as changed.
        act("set datatype#1 enum", "set bodysys 102");
        assertEquals("text", template.getModel().getValue("datatype", 1));
        assertTrue(template.getModel().getDataChanged());
    }
}
