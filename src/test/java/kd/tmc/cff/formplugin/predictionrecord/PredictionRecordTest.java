/*
 * Drives the prediction record list and edit form through scripted user actions from UserActions,
 * starting each test from a seed and then checking list columns, queued messages, entry rows and
 * control settings. act takes step strings in order and returns the view left in front, so later
 * steps such as "close" or "search org" work on whatever earlier steps opened. One test changes
 * shared state partway through, a stored member's level and the cff.user system property, and its
 * later assertions depend on those changes.
 */
package kd.tmc.cff.formplugin.predictionrecord;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.tmc.cff.UserActions;

/** The prediction record list and edit form. */
public class PredictionRecordTest extends UserActions {

    /**
     * Seed step that loads the example data; each test passes it first so the store is filled
     * before any list opens.
     */
    private static final String SEED = "seed examples/predictionrecord.seed.json";

    @Test
    public void dh30ListKeepsToPermittedSystemsOrgsAndPredictedRecords() {
        FormView list = act(SEED, "list cff_predictionrecord");
        assertEquals(Collections.singletonList("PR-001"), listColumn(list, "billno"));
        // The org search narrows the list to another record, and the org lookup offers two orgs.
        assertEquals(Collections.singletonList("PR-003"), listColumn(act("search org 2062"), "billno"));
        assertEquals(2, ((ListView) act("lookup org")).getRows().size());
        // Changing member 2061's level before reopening changes the default org, so the list then
        // shows PR-003 instead of PR-001; the two closes shut the lookup and the list first.
        MemoryStore.get("cff_member", 2061L).set("level", 2);
        assertEquals("the top-level member is the default org", Collections.singletonList("PR-003"),
                listColumn(act("close", "close", "list cff_predictionrecord"), "billno"));
        act("close");
        // The property switches the acting user for the steps that follow; System.setProperty is
        // JVM-wide, so it stays set after this test.
        System.setProperty("cff.user", "2");
        list = act("list cff_predictionrecord", "search org");
        assertEquals("a member of S06 sees its HD records only", Collections.singletonList("PR-001"), listColumn(list, "billno"));
    }

    @Test
    public void dh31ViewAllDataNeedsOnePickedRowAndShowsEveryRow() {
        // With no row picked, viewalldata leaves the list in front and only queues a tip.
        FormView list = act(SEED, "list cff_predictionrecord", "op viewalldata");
        assertEquals(Collections.singletonList("tip: 请先选择一条数据。"), list.takeMessages());
        // Row 0 is PR-001, the only row the default list shows; viewalldata opens it read-only
        // with all three entry rows, while the export of PR-001 keeps two.
        FormView form = act("pick 0", "op viewalldata");
        assertEquals("VIEW", form.getFormShowParameter().getStatus().toString());
        assertEquals(3, form.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    public void dh32ExportKeepsPredictedRowsOnly() {
        FormView list = act(SEED, "list cff_predictionrecord", "op export");
        assertEquals(Collections.singletonList("export: PR-001 (entryentity: 2 rows)"), list.takeMessages());
    }

    @Test
    public void dh33EditShowsTheSystemsCustomColumnsAndPredictedRows() {
        FormView form = act(SEED, "edit cff_predictionrecord 501");
        assertEquals(2, form.getModel().getEntryEntity("entryentity").size());
        assertEquals(Arrays.asList("项目", "往来单位", Boolean.FALSE, Boolean.FALSE),
                Arrays.asList(setting(form, "custom1", "caption"), setting(form, "custom2", "caption"),
                        setting(form, "custom3", "visible"), setting(form, "ispredict", "visible")));
        // Switching bodysys to system 107 re-applies the column settings on the same form, and
        // custom1 is hidden.
        act("set bodysys 107");
        assertEquals(Boolean.FALSE, setting(form, "custom1", "visible"));
    }
}
