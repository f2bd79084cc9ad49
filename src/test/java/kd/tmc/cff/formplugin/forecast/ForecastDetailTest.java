/*
 * Exercises the forecast detail list and form on the detail history seed. It covers list scoping
 * by permitted systems and organizations, opening records by modify and by link, and the sync
 * dialog and its task with the execution log. It also covers link-search mode, dimension columns,
 * lookups and edit tracking. SYNC is the action sequence that opens the sync dialog, sets an April
 * range and confirms it. Several tests replay it and then read the task's log through log().
 * Detail ids 1101 and 1102 and the bill ids checked after a sync come from the seed.
 */
package kd.tmc.cff.formplugin.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterContainer;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.UserActions;

/** The forecast detail list, its sync dialog and task, and the forecast detail form. */
public class ForecastDetailTest extends UserActions {

    public static final String SEED = "seed examples/detailhistory.seed.json";
    /**
     * The start date lies before the end date, which the dialog requires; a reversed range is
     * refused.
     */
    private static final String[] SYNC = {"op syncdata", "set startdate 2024-04-01", "set enddate 2024-04-30", "op ok"};

    /** DH-01 */
    @Test
    public void listKeepsToPermittedSystemsAndOrgs() {
        FormView list = act(SEED, "list cff_forecast_detail");
        // The default org filter limits the first view to FD-001, and searching by org brings in
        // FD-002 as well.
        assertEquals(Collections.singletonList("FD-001"), listColumn(list, "billno"));
        act("search org");
        assertEquals(Arrays.asList("FD-001", "FD-002"), listColumn(list, "billno"));
        act("search bodysys 102");
        // System 102 offers only org 2021 in the filter and has no details of its own.
        assertEquals(Collections.singletonList("2021"), ((FilterContainer) list.getControl("filtercontainerap")).getColumn("org")
                .getComboItems().stream().map(item -> item.getValue()).collect(Collectors.toList()));
        assertEquals(Collections.emptyList(), listColumn(list, "billno"));
        assertEquals(Collections.singletonList("JT"), listColumn(act("lookup org"), "number"));
        // After member 2011 is moved to level 3, reopening system 101 makes 2012 the default org.
        MemoryStore.get("cff_member", 2011L).set("level", 3);
        act("close", "search bodysys 101");
        assertEquals("the top-level member is the default org", "2012",
                ((FilterContainer) list.getControl("filtercontainerap")).getColumn("org").getDefaultValue());
    }

    /** DH-02 */
    @Test
    public void modifyOpensOnePickedRecordOnly() {
        // Two picked rows are refused with a single-record tip.
        FormView list = act(SEED, "list cff_forecast_detail", "search org", "pick 0 1", "op opmodify");
        assertEquals(Collections.singletonList("tip: 请选择单条数据。"), list.takeMessages());
        // Picking index 1 alone opens record 1102 for editing.
        FormView form = act("pick 1", "op opmodify");
        assertEquals(1102L, form.getFormShowParameter().getPkId());
        assertEquals(OperationStatus.EDIT, form.getFormShowParameter().getStatus());
    }

    /** DH-03 */
    @Test
    public void billNumberLinkOpensTheRecordForViewing() {
        FormView form = act(SEED, "list cff_forecast_detail", "link billno 0");
        assertEquals(1101L, form.getFormShowParameter().getPkId());
        assertEquals(OperationStatus.VIEW, form.getFormShowParameter().getStatus());
    }

    /** DH-04, DH-05, PR-35, PR-36 */
    @Test
    public void syncWritesDetailsFromTheRulesBillsAndClosesItsLog() {
        FormView list = act(SEED, "list cff_forecast_detail");
        act(SYNC);
        assertEquals(Collections.singletonList("tip: 已从设定的条件中同步数据，请稍后查询。"), list.takeMessages());
        DynamicObject detail = MemoryStore.get("cff_forecast_detail", 1101L);
        // The source bill ids, 921 and 922, are stored as comma text, and the total comes to 8000.
        assertEquals("921,922", detail.getString("billids_tag"));
        assertEquals(0, new BigDecimal(8000).compareTo(detail.getBigDecimal("totalforecastamt")));
        DynamicObject row = detail.getDynamicObjectCollection("entryentity").get(0);
        // The entry row carries the source bill number and one member id per dimension.
        assertEquals(Arrays.asList("YC-001", 2016L, 2013L, 2031L, 2018L), Arrays.asList(row.getString("sourcebillno"),
                row.getLong("subject"), row.getLong("currencymember"), row.getLong("company"), row.getLong("custom1")));
        // The log counts 2 detail rows written and 1 bill skipped.
        assertEquals(Arrays.asList("forecast", "finished", "写入明细2条，跳过单据1张。"),
                Arrays.asList(log().getString("logtype"), log().getString("execstatus"), log().getString("execmsg")));
        assertEquals(Collections.singletonList("forecast"), listColumn(act("op viewlog"), "logtype"));
    }

    /** DH-05: the task's rules */
    @Test
    public void syncKeepsEditedDetailsAndTheChosenSubjectsOnly() {
        act(SEED, "list cff_forecast_detail");
        // A detail flagged as edited is left alone, so its row keeps an empty source bill number
        // and the counts move to 1 written and 3 skipped.
        MemoryStore.get("cff_forecast_detail", 1101L).set("datamodified", true);
        act(SYNC);
        assertEquals("", MemoryStore.get("cff_forecast_detail", 1101L).getDynamicObjectCollection("entryentity").get(0).getString("sourcebillno"));
        assertEquals("写入明细1条，跳过单据3张。", log().getString("execmsg"));
        // Choosing a subject in the lookup narrows the sync until nothing is written, and the
        // store still holds five details.
        act("op syncdata", "set startdate 2024-04-01", "set enddate 2024-04-30", "lookup subjects", "pick 0", "op ok");
        assertEquals("the 收支归集 bills, of 采购付款, are skipped too", "写入明细0条，跳过单据5张。", log().getString("execmsg"));
        assertEquals(5, MemoryStore.query("cff_forecast_detail").size());
    }

    /** DH-05, DH-11: a forecast rule on the in/out collection bills */
    @Test
    public void inOutCollectRuleIsSyncedAndItsDetailLinksItsBills() {
        act(SEED, "list cff_forecast_detail");
        act(SYNC);
        // Finds the detail synced from bills 931 and 932 by its tag; view detail then lists
        // exactly those bills.
        Object detail = MemoryStore.query("cff_forecast_detail", new QFilter("billids_tag", "=", "931,932")).get(0).getPkValue();
        FormView bills = act("edit cff_forecast_detail " + detail, "op viewdetail");
        assertEquals(Arrays.asList("SZ-001", "SZ-002"), listColumn(bills, "billno"));
    }

    /** DH-05: a failing task */
    @Test
    public void failingSyncMarksItsLogFailed() {
        act(SEED, "list cff_forecast_detail");
        // With the entity number renamed to fbd_none the task fails, and the log stores failed
        // together with the error text.
        MemoryStore.get("bos_entityobject", 53L).set("number", "fbd_none");
        act(SYNC);
        assertEquals(Arrays.asList("failed", "no metadata for fbd_none"), Arrays.asList(log().getString("execstatus"), log().getString("execmsg")));
    }

    /** DH-06 */
    @Test
    public void linkSearchListHidesItsPanelAndAddsNoScope() {
        // Opened from a link search, the list shows all four details without scope and hides the
        // sync button.
        FormView list = act(SEED, "list cff_forecast_detail {\"param_from_link_search_child\": true}");
        assertEquals(Arrays.asList("FD-001", "FD-002", "FD-003", "FD-004"), listColumn(list, "billno"));
        assertEquals(false, setting(list, "barsyncdata", "visible"));
    }

    /** DH-07 */
    @Test
    public void syncDialogLimitsItsLookupsAndRefusesAStartAfterTheEnd() {
        FormView dialog = act(SEED, "list cff_forecast_detail", "op syncdata");
        assertEquals(Arrays.asList("S01", "S02"), listColumn(act("lookup subjects"), "number"));
        assertEquals(Collections.singletonList("M01"), listColumn(act("close", "lookup predictionmodels"), "number"));
        // An end before the start is refused and the dialog stays open, and the end date's minDate
        // follows the chosen start.
        act("close", "set startdate 2024-05-01", "set enddate 2024-04-01", "op ok");
        assertEquals(Collections.singletonList("tip: 结束日期需大于开始日期。"), dialog.takeMessages());
        assertFalse(dialog.isClosed());
        assertEquals("2024-05-01", String.format("%tF", setting(dialog, "enddate", "minDate")));
        // System 102 has no prediction model, so the subjects lookup doesn't open and a tip asks
        // for one.
        act("close", "search bodysys 102", "op syncdata");
        assertNull(runner.current().openLookup("subjects", -1));
        assertEquals(Collections.singletonList("tip: 请先配置体系下的预测模型。"), runner.current().takeMessages());
    }

    /** DH-08 */
    @Test
    public void formShowsTheModelsDimensionColumns() {
        FormView form = act(SEED, "edit cff_forecast_detail 1101");
        // Visibility and caption follow the model's dimensions: company and custom1 are shown,
        // custom1 is captioned 项目, and settlement and opusername are hidden.
        assertEquals(true, setting(form, "company", "visible"));
        assertEquals(true, setting(form, "custom1", "visible"));
        assertEquals("项目", setting(form, "custom1", "caption"));
        assertEquals(false, setting(form, "settlement", "visible"));
        assertEquals(false, setting(form, "opusername", "visible"));
        assertEquals(Arrays.asList("P01", "P02"), listColumn(act("lookup custom1#0"), "number"));
    }

    /** DH-09 */
    @Test
    public void lookupsNeedASystem() {
        FormView form = act(SEED, "open cff_forecast_detail");
        // A new form without a system opens no lookup and asks for a system first.
        assertNull(form.openLookup("company", -1));
        assertEquals(Collections.singletonList("tip: 请先选择体系。"), form.takeMessages());
        assertEquals(Collections.singletonList("KH01"), listColumn(act("close", "edit cff_forecast_detail 1101", "lookup company#0"), "number"));
    }

    /** DH-10 */
    @Test
    public void editsMoveTheTotalAndMarkRowAndRecord() {
        // Raising row 0 to 5500 lifts the total from 8000 to 8500, so the row held 5000 before;
        // row and record are marked, the other row is not.
        FormView form = act(SEED, "edit cff_forecast_detail 1101", "set forecastamt#0 5500");
        assertEquals(0, new BigDecimal(8500).compareTo((BigDecimal) form.getModel().getValue("totalforecastamt")));
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(form.getModel().getValue("modified", 0),
                form.getModel().getValue("modified", 1), form.getModel().getValue("datamodified")));
        act("set custom1#1 2018");
        assertEquals(false, form.getModel().getValue("modified", 1));
        act("set custom1#1 2017");
        assertEquals(true, form.getModel().getValue("modified", 1));
    }

    /** DH-11 */
    @Test
    public void viewDetailOpensTheSourceBills() {
        FormView bills = act(SEED, "edit cff_forecast_detail 1101", "op viewdetail");
        assertEquals(Arrays.asList("YC-001", "YC-002"), listColumn(bills, "billno"));
        // For detail 1102, view detail opens bill 923 itself in view status instead of a list.
        FormView bill = act("close", "close", "edit cff_forecast_detail 1102", "op viewdetail");
        assertEquals("fbd_predict_biz_data", bill.getFormShowParameter().getFormId());
        assertEquals(923L, bill.getFormShowParameter().getPkId());
        assertTrue(bill.getFormShowParameter().getStatus() == OperationStatus.VIEW);
    }
}
