package kd.tmc.cff.formplugin.predictionrecord;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tmc.cff.UserActions;

/** The prediction record list and edit form. */
public class PredictionRecordTest extends UserActions {

    private static final String SEED = "seed examples/predictionrecord.seed.json";

    @After
    public void signOut() {
        System.clearProperty("cff.user");
    }

    private static List<String> rows(FormView list) {
        return ((ListView) list).getRows().stream().map(row -> row.getString("billno")).collect(Collectors.toList());
    }

    private static Object setting(FormView view, String control, String setting) {
        return view.getControl(control).getSettings().get(setting);
    }

    @Test
    public void dh30ListKeepsToPermittedSystemsOrgsAndPredictedRecords() {
        FormView list = act(SEED, "list cff_predictionrecord");
        assertEquals(Collections.singletonList("PR-001"), rows(list));
        assertEquals(Collections.singletonList("PR-003"), rows(act("search org 2062")));
        assertEquals(2, ((ListView) act("lookup org")).getRows().size());
        act("close", "close");
        System.setProperty("cff.user", "2");
        list = act("list cff_predictionrecord", "search org");
        assertEquals("a member of S06 sees its HD records only", Collections.singletonList("PR-001"), rows(list));
    }

    @Test
    public void dh31ViewAllDataNeedsOnePickedRowAndShowsEveryRow() {
        FormView list = act(SEED, "list cff_predictionrecord", "op viewalldata");
        assertEquals(Collections.singletonList("tip: 请先选择一条数据。"), list.takeMessages());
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
        act("set bodysys 107");
        assertEquals(Boolean.FALSE, setting(form, "custom1", "visible"));
    }
}
