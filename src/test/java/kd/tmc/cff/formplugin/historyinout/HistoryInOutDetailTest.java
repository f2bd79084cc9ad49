/*
 * Drives the history in/out detail list, its sync and batch-change dialogs, the edit form and the
 * import through scripted user actions on seed data held in MemoryStore. Each test then checks
 * list columns, queued messages, stored rows or the task log. Most tests begin with act(SEED,
 * LIST), which seeds the store and opens the list. Each later act string works on whatever view
 * the runner shows at that moment, so the order of the action strings decides which form a step
 * touches. The sync helper scripts one dialog run, and synced and syncedRow read back what that
 * run wrote.
 */
package kd.tmc.cff.formplugin.historyinout;

import static kd.tmc.cff.formplugin.forecast.ForecastDetailTest.SEED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.UserActions;
import kd.tmc.fbp.common.util.DateUtils;

/** The history in/out detail list, its sync and batch-change dialogs and task, the edit form and the import. */
public class HistoryInOutDetailTest extends UserActions {

    /**
     * Action that opens the detail list; tests pass it right after SEED so the list is built on
     * the seeded store.
     */
    private static final String LIST = "list cff_history_inout_dtl";

    /**
     * Builds one dialog run: open the dialog, fix a one-month range inside the three-month limit,
     * apply the caller's choices, then confirm. The choices go before btnok so they apply to the
     * same run; sync("set coverupdate true") gives five actions, the last being "click btnok".
     */
    private static String[] sync(String... choices) {
        // A copy into ArrayList is needed because the list from Arrays.asList has a fixed size,
        // and the addAll and add below would throw on it.
        List<String> actions = new java.util.ArrayList<>(Arrays.asList("op syncdata", "set startdate 2024-03-01", "set enddate 2024-03-31"));
        actions.addAll(Arrays.asList(choices));
        actions.add("click btnok");
        return actions.toArray(new String[0]);
    }

    /**
     * Only details with the SYNC data source and a business date from 2024-01-01 on are returned,
     * so seeded details with other sources or earlier dates are left out.
     */
    private static List<DynamicObject> synced() {
        return MemoryStore.query("cff_history_inout_dtl", new QFilter("datasource", "=", "SYNC"), new QFilter("bizdate", ">=", DateUtils.stringToDate("2024-01-01", "yyyy-MM-dd")));
    }

    private static DynamicObject syncedRow(String billNo) {
        // Returns the first entry row of the first synced detail with that source bill number;
        // get() throws when no detail matches, so a missing bill fails the test instead of giving
        // null.
        return synced().stream().filter(detail -> billNo.equals(detail.getString("sourcebillno"))).findFirst().get().getDynamicObjectCollection("entry").get(0);
    }

    /** DH-12 */
    @Test
    public void listKeepsToTheSystemAndAYearOfBusinessDates() {
        // Seeded list shows two details; the later searches narrow it.
        FormView list = act(SEED, LIST);
        assertEquals(Arrays.asList("SG-001", "SK-003"), listColumn(list, "billno"));
        // Both business-date ranges are refused: one spans eighteen months and the other has no
        // end date. The full calendar year below is accepted.
        assertThrows(KDBizException.class, () -> act("search bizdate 2023-01-01..2024-06-30"));
        assertThrows(KDBizException.class, () -> act("search bizdate 2024-01-01.."));
        act("search bizdate 2024-01-01..2024-12-31");
        // After narrowing to 2024, SK-003 drops out, so its business date lies outside that year.
        assertEquals(Collections.singletonList("SG-001"), listColumn(list, "billno"));
        assertEquals(Arrays.asList("HD", "HN"), listColumn(act("lookup org"), "number"));
    }

    /** DH-14, DH-15, PR-35, PR-36 */
    @Test
    public void syncWritesOneDetailPerBillWithItsMembers() {
        FormView list = act(SEED, LIST);
        // With no extra choices, every bill type and every org is synced.
        act(sync());
        // The tip is queued on the list, not on the dialog that started the task.
        assertEquals(Collections.singletonList("tip: 已按取数规则进行历史收支明细的采集，请稍后查询。"), list.takeMessages());
        DynamicObject received = syncedRow("SK-001");
        // Members written for SK-001's row, in the order subject, currency member, currency,
        // company, custom1, then the internal flag.
        assertEquals(Arrays.asList(2016L, 2013L, 1L, 2031L, 2017L, false), Arrays.asList(received.getLong("subject"),
                received.getLong("currencymember"), received.getLong("currency"), received.getLong("company"), received.getLong("custom1"), received.getBoolean("isinternal")));
        DynamicObject internal = syncedRow("SK-002");
        assertEquals(Arrays.asList(2020L, 2014L, true), Arrays.asList(internal.getLong("subject"), internal.getLong("currencymember"), internal.getBoolean("isinternal")));
        assertEquals(2019L, syncedRow("FK-001").getLong("subject"));
        // Index 1 depends on the order in which MemoryStore returns the synced details.
        DynamicObject detail = synced().get(1);
        assertEquals(Arrays.asList(2012L, 12L, "cas_recbill", 902L), Arrays.asList(detail.getLong("org"), detail.getLong("relateorg"),
                detail.getString("sourcebilltype"), detail.getLong("sourcebillid")));
        // Three bills give three written details and none skipped; the view-log action then lists
        // the same log type.
        assertEquals(Arrays.asList("historyinout", "finished", "写入明细3条，跳过单据0张。"),
                Arrays.asList(log().getString("logtype"), log().getString("execstatus"), log().getString("execmsg")));
        assertEquals(Collections.singletonList("historyinout"), listColumn(act("op viewlog"), "logtype"));
    }

    /** DH-15: the task's rules */
    @Test
    public void syncHonoursCoverUpdateAndTheChosenBillsAndOrgs() {
        act(SEED, LIST);
        // Picking the first bill type and the first org limits the run to one bill.
        act(sync("lookup sourcebill", "pick 1", "lookup org", "pick 1"));
        assertEquals(Collections.singletonList("SK-002"), synced().stream().map(d -> d.getString("billno")).collect(Collectors.toList()));
        // This second run without choices fills in the two remaining bills, so all three are
        // synced before the amount is changed.
        act(sync());
        syncedRow("SK-001").set("amount", 1);
        // Without cover update, bills that already have a detail are skipped, so the changed
        // amount stays.
        act(sync());
        assertEquals("写入明细0条，跳过单据3张。", log().getString("execmsg"));
        // Cover update rewrites all three, still leaving three details, and puts SK-001's amount
        // back to 1000.
        act(sync("set coverupdate true"));
        assertEquals("写入明细3条，跳过单据0张。", log().getString("execmsg"));
        assertEquals(3, synced().size());
        assertEquals(1000, syncedRow("SK-001").getBigDecimal("amount").intValue());
        // The seeded detail 1001 keeps its amount of 50 after the cover update.
        assertEquals(50, MemoryStore.get("cff_history_inout_dtl", 1001L).getDynamicObjectCollection("entry").get(0).getBigDecimal("amount").intValue());
    }

    /** DH-17 */
    @Test
    public void syncDialogStartsAMonthBackAndRefusesWrongRanges() {
        FormView dialog = act(SEED, LIST, "op syncdata");
        // The dialog opens with the start date one month before the end date.
        assertEquals(DateUtils.getLastMonth((Date) dialog.getModel().getValue("enddate"), 1), dialog.getModel().getValue("startdate"));
        assertEquals(Arrays.asList("cas_paybill", "cas_recbill"), listColumn(act("lookup sourcebill"), "number"));
        // "close" leaves the bill-type lookup so the org lookup opens on the dialog.
        assertEquals(Arrays.asList("HD", "HN"), listColumn(act("close", "lookup org"), "number"));
        // The first "close" leaves the org lookup. An end date before the start date is refused
        // with a tip.
        act("close", "set startdate 2024-04-01", "set enddate 2024-03-31", "click btnok");
        assertEquals(Collections.singletonList("tip: 结束日期需大于开始日期。"), dialog.takeMessages());
        // Going back to December 2023 with the end date still in March makes four months, which is
        // over the three-month limit.
        act("set startdate 2023-12-01", "click btnok");
        assertEquals(Collections.singletonList("tip: 数据同步的日期范围不可超过三个月，请重新选择。"), dialog.takeMessages());
        // Both refusals leave the dialog open so the range can be fixed.
        assertFalse(dialog.isClosed());
    }

    /** DH-13 */
    @Test
    public void sourceBillsOpenFromTheListTheLinkAndTheForm() {
        FormView list = act(SEED, LIST, "search org");
        // Pick indexes start at 0. Tracking up from one row opens its source bill 903 read-only.
        act("pick 1", "op trackup");
        assertEquals(Arrays.asList("cas_recbill", 903L, OperationStatus.VIEW), Arrays.asList(runner.current().getFormShowParameter().getFormId(),
                runner.current().getFormShowParameter().getPkId(), runner.current().getFormShowParameter().getStatus()));
        act("close");
        act(sync());
        // Tracking up from two picked rows opens a list of their source bills rather than a single
        // bill.
        assertEquals(Arrays.asList("SK-001", "SK-002"), listColumn(act("op refresh", "pick 2 3", "op trackup"), "billno"));
        act("close");
        assertEquals(list, runner.current());
        // The bill-number link and the edit form's track-up reach the same bill 903.
        assertEquals(903L, act("link sourcebillno 1").getFormShowParameter().getPkId());
        assertEquals(903L, act("close", "edit cff_history_inout_dtl 1002", "op trackup").getFormShowParameter().getPkId());
    }

    /** DH-16, DH-18 */
    @Test
    public void batchChangeReplacesTheChosenMemberOnThePickedRows() {
        // With no rows picked, batch change opens nothing and the runner stays on the list.
        FormView list = act(SEED, LIST, "op batchchange");
        assertEquals(list, runner.current());
        FormView dialog = act("pick 0 1", "op batchchange");
        // The dimension defaults to 1013; changing it relabels the member field to match the
        // dimension.
        assertEquals("1013", dialog.getModel().getValue("changeprop"));
        assertEquals("预测项目", setting(dialog, "dimmember", "caption"));
        act("set changeprop 1016");
        assertEquals("项目", setting(dialog, "dimmember", "caption"));
        act("lookup dimmember", "pick 1", "click btnok");
        // The return data names the changed field, custom1, not the dimension id 1016, and carries
        // the picked member 2018.
        assertEquals("{\"dimmember\":2018,\"changeprop\":\"custom1\"}", dialog.getReturnData());
        assertEquals(Collections.singletonList("success: 执行成功。"), list.takeMessages());
        // Both picked details get the new member on their first entry row and are flagged as
        // modified.
        for (long id : new long[] {1001L, 1002L}) {
            assertEquals(2018L, MemoryStore.get("cff_history_inout_dtl", id).getDynamicObjectCollection("entry").get(0).getLong("custom1"));
            assertTrue(MemoryStore.get("cff_history_inout_dtl", id).getBoolean("datamodified"));
        }
    }

    /** DH-18 */
    @Test
    public void batchChangeDialogOffersTheChosenDimensionsMembers() {
        FormView dialog = act(SEED, LIST, "pick 0", "op batchchange", "set changeprop 1017", "set dimmember 2031");
        // The member lookup offers only the members of dimension 1017.
        assertEquals(Collections.singletonList("KH01"), listColumn(act("lookup dimmember"), "number"));
        act("close", "set changeprop 1016");
        // Switching the dimension clears the member chosen under the previous one.
        assertNull(dialog.getModel().getValue("dimmember"));
    }

    /** DH-19, DH-22 */
    @Test
    public void newRecordTakesTheListsSystemAndKeepsDerivedFieldsInStep() {
        FormView form = act(SEED, LIST, "op new");
        // A new record is marked as manually added and takes system 101 from the list.
        assertEquals(Arrays.asList("MANUALLY_ADDED", 101L), Arrays.asList(form.getModel().getValue("datasource"),
                ((DynamicObject) form.getModel().getValue("bodysys")).getPkValue()));
        // Setting org 2012 fills the related org 12. The new entry row defaults to currency member
        // 2013 with currency 1.
        act("set org 2012", "op newentry");
        assertEquals(12L, ((DynamicObject) form.getModel().getValue("relateorg")).getPkValue());
        assertEquals(Arrays.asList(2013L, 1L), Arrays.asList(((DynamicObject) form.getModel().getValue("currencymember", 0)).getPkValue(),
                ((DynamicObject) form.getModel().getValue("currency", 0)).getPkValue()));
        // Changing the currency member to 2014 moves the currency to 2. An org counterparty type
        // with an org name marks the row internal.
        act("set currencymember#0 2014", "set opusertype#0 bos_org", "set opusername#0 华东公司");
        assertEquals(2L, ((DynamicObject) form.getModel().getValue("currency", 0)).getPkValue());
        assertEquals(true, form.getModel().getValue("isinternal", 0));
        // The new form records no enable setting for org, while the edit form below sets it to
        // false.
        assertNull(setting(form, "org", "enable"));
    }

    /** DH-20, DH-21 */
    @Test
    public void formShowsTheSystemsDimensionsAndFiltersItsLookups() {
        // Captions and visibility follow detail 1002's system: custom1 is labelled as that
        // system's dimension, and custom2 and settlement are hidden.
        FormView form = act(SEED, "edit cff_history_inout_dtl 1002");
        assertEquals("项目", setting(form, "custom1", "caption"));
        assertEquals(Arrays.asList(false, false, false, null), Arrays.asList(setting(form, "custom2", "visible"),
                setting(form, "settlement", "visible"), setting(form, "org", "enable"), setting(form, "company", "visible")));
        // Each row lookup offers only the members the system allows for that field.
        assertEquals(Arrays.asList("CNY", "USD"), listColumn(act("lookup currencymember#0"), "number"));
        assertEquals(Arrays.asList("P01", "P02"), listColumn(act("close", "lookup custom1#0"), "number"));
        assertEquals(Arrays.asList("S01", "S02", "S03"), listColumn(act("close", "lookup subject#0"), "number"));
        assertEquals(Arrays.asList("HD", "HN"), listColumn(act("close", "lookup org"), "number"));
    }

    /** DH-23 */
    @Test
    public void importResolvesMembersAndDropsRowsWithUnknownOnes() throws Exception {
        // DR-001 is imported with its org and members resolved to ids, while DR-002 is dropped
        // because one of its members is unknown.
        act(SEED, LIST, "import cff_history_inout_dtl examples/detailhistory.import.json");
        DynamicObject imported = MemoryStore.query("cff_history_inout_dtl", new QFilter("billno", "=", "DR-001")).get(0);
        DynamicObject row = imported.getDynamicObjectCollection("entry").get(0);
        assertEquals(Arrays.asList(2012L, 2019L, 2013L, 2018L), Arrays.asList(imported.getLong("org"), row.getLong("subject"),
                row.getLong("currencymember"), row.getLong("custom1")));
        assertTrue(MemoryStore.query("cff_history_inout_dtl", new QFilter("billno", "=", "DR-002")).isEmpty());
        // A file naming a system that does not exist makes the whole import fail with a message
        // naming it, rather than dropping the row.
        Path file = Files.createTempFile("import", ".json");
        Files.write(file, "[{\"bodysys\": {\"importprop\": \"name\", \"name\": \"无此体系\"}}]".getBytes(StandardCharsets.UTF_8));
        KDBizException refused = assertThrows(KDBizException.class, () -> act("import cff_history_inout_dtl " + file));
        assertEquals("导入失败，系统中不存在编码或名称为无此体系的体系记录，请确认。", refused.getMessage());
    }
}
