/*
 * Exercises stock balance configs, the fetch dialog, the fetch it starts, the fetch log and the
 * balance list through scripted steps over seeded data. FETCH is the shared script: it opens the
 * balance list and the fetch dialog, fills a one-month range with types 31 and 32, and confirms.
 * Written balances are read straight from the in-memory store through balances(), and the fetch
 * log through log(), so the checks do not depend on which view is in front. Two tests change the
 * cff.user system property, which stays set for the rest of the run.
 */
package kd.tmc.cff.formplugin.stockbalance;

import static org.junit.Assert.assertEquals;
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
import kd.tmc.cff.UserActions;

/** Stock balance configs, the fetch dialog, the fetch and its log, the balance list. */
public class StockBalanceTest extends UserActions {

    private static final String SEED = "seed examples/stockbalance.seed.json";
    /**
     * One fetch for configs 31 and 32 over a whole month; tests replay it after seeding.
     */
    private static final String[] FETCH = {"list cff_stockbalance", "op fetchdata", "set startdate 2024-03-01",
            "set enddate 2024-03-31", "set type 31,32", "op ok"};

    /**
     * Each stored balance as org number, config number and amount joined by colons, in store
     * order; intValue drops any fraction, so an amount of 1200000.50 reads 1200000.
     */
    private static List<String> balances() {
        return MemoryStore.query("cff_stockbalance").stream()
                .map(row -> row.getString("org.number") + ":" + row.getString("stockbalconfig.number") + ":" + row.getBigDecimal("amount").intValue())
                .collect(Collectors.toList());
    }

    @Test
    public void dh24ConfigOffersBalanceFieldsAndStoresTheGridConditionAndPickedProperty() {
        // The new config offers five balance properties as combo items, each caption followed by
        // its key in parentheses.
        FormView form = act(SEED, "list cff_stockbal_config", "op new");
        assertEquals(Arrays.asList("资金组织(org)", "币别(currency)", "银行账号(bankaccount)", "余额(balance)", "业务日期(bizdate)"), setting(form, "balprop", "comboItems"));
        // Builds a config from source bill 41, a two-row filter grid and one entry whose balance
        // property is amount and whose selected property is ticked as row 12 in the balselprop
        // picker, then saves it.
        act("set billentity 41", "set billbalentity 41", "condition filtergrid billstatus = C", "condition filtergrid org in 11,12",
                "op newentry", "set balprop#0 amount", "click balselprop", "set selected#12 true", "op ok", "op save");
        // Reads the saved record from the store by the form's primary key, so the checks see what
        // save wrote.
        DynamicObject saved = MemoryStore.get("cff_stockbal_config", form.getModel().getDataEntity().getPkValue());
        assertEquals("balance", saved.getDynamicObjectCollection("entry").get(0).getString("balselprop"));
        // The grid rows are stored as one filter string: the value C is quoted, and the second
        // row, joined by and, is wrapped in parentheses.
        assertEquals("billstatus = 'C' and (org in (11, 12))", saved.getString("billfilter"));
        // Reopening the saved config turns the stored string back into two grid rows, the second
        // carrying its and.
        FormView reopened = act("close", "close", "edit cff_stockbal_config " + saved.getPkValue());
        assertEquals(Arrays.asList("billstatus = C", "and org in 11,12"), setting(reopened, "filtergrid", "condition"));
    }

    @Test
    public void dh24AnotherSourceBillClearsWhatDependsOnIt() {
        // Changing the source bill of config 31 empties billbalentity, billfilter and the entry
        // rows, and points the filter grid at the new bill's entity.
        FormView form = act(SEED, "edit cff_stockbal_config 31", "set billentity 42");
        DynamicObject config = form.getModel().getDataEntity();
        assertEquals(Arrays.asList(null, "", 0), Arrays.asList(config.get("billbalentity"), config.get("billfilter"),
                config.getDynamicObjectCollection("entry").size()));
        assertEquals("cas_cashbalance", setting(form, "filtergrid", "entity"));
        assertEquals(Collections.emptyList(), setting(form, "filtergrid", "condition"));
    }

    @Test
    public void dh26DialogOffersEnabledAuditedConfigsAndRefusesAStartAfterTheEnd() {
        FormView dialog = act(SEED, "list cff_stockbalance", "op fetchdata");
        // The type combo lists configs 31 and 32 as name followed by id.
        assertEquals(Arrays.asList("银行存款余额(31)", "现金余额(32)"), setting(dialog, "type", "comboItems"));
        // A start later than the end is refused: the dialog stays in front, a tip is queued and no
        // balance is written.
        act("set startdate 2024-04-10", "set enddate 2024-03-31", "op ok");
        assertEquals(Collections.singletonList("tip: 结束日期需大于开始日期。"), dialog.takeMessages());
        assertEquals(dialog, runner.current());
        assertTrue(balances().isEmpty());
        // With the end date cleared, the fetch still runs for config 31 and writes one balance for
        // each of HD and HN.
        act("set startdate 2024-03-01", "set enddate null", "set type 31", "op ok");
        assertEquals("an empty end date leaves the range open", Arrays.asList("HD:SB01:1200000", "HN:SB01:800000"), balances());
    }

    @Test
    public void dh26OrgLookupAndDefaultOrgsKeepToPermittedOrgs() {
        // Acting as user 2, the org lookup offers HD and HN, and the default orgs give balances
        // for those two only.
        System.setProperty("cff.user", "2");
        act(SEED, "seed examples/predictionrecord.seed.json", "list cff_stockbalance", "op fetchdata");
        assertEquals(Arrays.asList("HD", "HN"), listColumn(act("lookup org"), "number"));
        act("close", "set startdate 2024-03-01", "set enddate 2024-03-31", "set type 31", "op ok");
        assertEquals(Arrays.asList("HD:SB01:1200000", "HN:SB01:800000"), balances());
        System.setProperty("cff.user", "3");
        assertEquals("a user in no system may use no org", Collections.emptyList(), listColumn(act("op fetchdata", "lookup org"), "number"));
    }

    @Test
    public void dh27Dh28FetchWritesBalancesOfFundOrgsAndFinishesItsLog() {
        // Seeding and running FETCH as separate calls leaves the list view that holds the queued
        // tip.
        FormView list = act(SEED);
        list = act(FETCH);
        assertEquals(Collections.singletonList("tip: 已从设定的条件中执行取数，请稍后查询。"), list.takeMessages());
        // Four balances: two orgs for each of the two configs, grouped by config.
        assertEquals(Arrays.asList("HD:SB01:1200000", "HN:SB01:800000", "HD:SB02:30000", "HN:SB02:12000"), balances());
        ListView logs = (ListView) act("op execlog");
        assertEquals("执行日志", logs.getFormShowParameter().getCaption());
        assertEquals(1, logs.getRows().size());
        assertEquals(Arrays.asList("balance", "finished", "取数完成，写入4条存量余额。"),
                Arrays.asList(log().getString("logtype"), log().getString("execstatus"), log().getString("execmsg")));
        // A second fetch for config 31 alone still leaves four rows, so it replaced config 31's
        // two rather than adding two more.
        act("close", "op fetchdata", "set startdate 2024-03-01", "set enddate 2024-03-31", "set type 31", "op ok");
        assertEquals("a new fetch replaces the config's balances", 4, balances().size());
    }

    @Test
    public void dh28RecentProgressingLogRefusesAFetchAndAStaleOneDoesNot() {
        // The running seed adds log 701, still in progress, so FETCH refuses with a tip and writes
        // nothing.
        FormView list = act(SEED, "seed examples/stockbalance.running.seed.json");
        list = act(FETCH);
        assertEquals(Collections.singletonList("tip: 取数失败，存在正在执行的取数任务，请结束后再试。"), list.takeMessages());
        assertTrue(balances().isEmpty());
        // Backdating log 701's modifytime by three hours makes it stale, so the next fetch runs
        // and finishes.
        MemoryStore.get("cff_fetch_log", 701).set("modifytime", new java.util.Date(System.currentTimeMillis() - 3 * 3600 * 1000L));
        // No type is chosen here, and both configs are fetched, giving four balances.
        act("op fetchdata", "set startdate 2024-03-01", "set enddate 2024-03-31", "op ok");
        assertEquals("finished", log().getString("execstatus"));
        assertEquals("no chosen config: every enabled, audited one", 4, balances().size());
    }

    @Test
    public void fetchFailureMarksTheLogFailed() {
        act(SEED);
        // An incomplete filter on config 31 makes the fetch fail: the log ends as failed and no
        // balance is kept, not even those of config 32.
        MemoryStore.get("cff_stockbal_config", 31).set("billfilter", "billstatus =");
        act(FETCH);
        assertEquals("failed", log().getString("execstatus"));
        assertTrue(balances().isEmpty());
    }

    @Test
    public void dh29LinkSearchListHidesFilterAndButtonsAndDropsPanelFilters() {
        act(SEED);
        act(FETCH);
        // With param_from_link_search_child set, the list hides the filter panel and the fetch,
        // log and export buttons, and the org search leaves all four rows; the plain list searched
        // by org 12 shows two.
        FormView list = act("close", "list cff_stockbalance {\"param_from_link_search_child\": true}", "search org.id 12");
        for (String key : Arrays.asList("filtercontainerap", "exec_fetchdata", "exec_log", "bar_exportexpt", "bar_exportdetails")) {
            assertEquals(key, Boolean.FALSE, setting(list, key, "visible"));
        }
        assertEquals(4, ((ListView) list).getRows().size());
        list = act("close", "list cff_stockbalance", "search org.id 12");
        assertEquals(2, ((ListView) list).getRows().size());
    }

    @Test
    public void dh29OrgLookupOffersEveryOrgAndItsPickSearches() {
        act(SEED);
        act(FETCH);
        // The org lookup offers YF as well, which has no balances; picking row 0, HD, narrows the
        // list to HD's two balances.
        assertEquals(Arrays.asList("HD", "HN", "YF"), listColumn(act("lookup org.id"), "number"));
        assertEquals(Arrays.asList("HD", "HD"), listColumn(act("pick 0"), "org.number"));
    }
}
