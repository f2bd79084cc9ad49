/*
 * Exercises the analysis-scheme list and form through scripted actions on seeded data. It covers
 * list scoping by permitted systems, the guards on creating a scheme, a new scheme's default
 * layout, the dimension and member rules, the metric and chart entries, board choice, save,
 * release and copy. scheme() gives many tests a new scheme under system 101. The static helpers
 * read model values, per-row control settings, custom parameters and entry columns as strings or
 * lists, and ChartComponentsTest reuses them. Saved records are checked through MemoryStore.
 */
package kd.tmc.cff.formplugin.analysetpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.tmc.cff.UserActions;

/** The analysis-scheme list and form (AT-01..AT-20). */
public class AnalyseSchemeTest extends UserActions {

    /**
     * Package-visible so that the chart component tests start from the same seed.
     */
    static final String SEED = "seed examples/analysetpl.seed.json";

    FormView scheme() {
        // The list must be filtered to one system before op new, because new is refused without a
        // system filter.
        return act(SEED, "list cff_analyse_scheme", "search bodysys 101", "op new");
    }

    static String v(FormView form, String key) {
        // String.valueOf turns an unset value into "null", so an empty field compares as text
        // rather than failing.
        return String.valueOf(form.getModel().getValue(key));
    }

    static String v(FormView form, String key, int row) {
        return String.valueOf(form.getModel().getValue(key, row));
    }

    static Object set(FormView form, String key, int row) {
        // Reads the "enable#<row>" setting pushed for one row. Null means no setting was pushed
        // for that row, which is distinct from FALSE.
        return form.getControl(key).getSettings().get("enable#" + row);
    }

    static Object param(FormView form, String key) {
        return form.getFormShowParameter().getCustomParam(key);
    }

    /**
     * Collects the fbasedataid.id of each member in a multi-select field of one rowdimlyt_entry
     * row.
     */
    static List<Object> ids(FormView form, String key, int row) {
        return form.getModel().getEntryRowEntity("rowdimlyt_entry", row).getDynamicObjectCollection(key).stream()
                .map(member -> member.get("fbasedataid.id")).collect(Collectors.toList());
    }

    static List<String> rows(FormView form, String entry, String field) {
        // Reads one field from every row of an entry, in row order, as strings.
        return form.getModel().getEntryEntity(entry).stream().map(row -> String.valueOf(row.get(field))).collect(Collectors.toList());
    }

    @Test
    public void listIsScopedToPermittedSystems() {
        // An empty system search lists the schemes of every permitted system: six rows, none under
        // system 104.
        ListView list = (ListView) act(SEED, "list cff_analyse_scheme", "search bodysys");
        assertEquals(6, list.getRows().size());
        assertTrue(list.getRows().stream().noneMatch(row -> row.getLong("bodysys.id") == 104L));
        // The cached ids are stored without spaces, so commas are padded before comparing.
        assertEquals("[101, 102, 105]", list.getPageCache().get("authBodySystemIds").replace(",", ", "));
    }

    @Test
    public void newNeedsASystemWithAModelAndRoom() {
        // Each refused new leaves the list current, as checked at the end. The three refusals are:
        // no system filter, system 102 with no forecast model, and system 105 already holding the
        // maximum of five schemes.
        FormView list = act(SEED, "list cff_analyse_scheme", "search bodysys", "op new");
        assertEquals(Collections.singletonList("tip: 请选择体系过滤条件。"), list.takeMessages());
        act("search bodysys 102", "op new");
        assertEquals(Collections.singletonList("tip: 体系下不存在预测模型。"), list.takeMessages());
        act("search bodysys 105", "op new");
        assertEquals(Collections.singletonList("tip: 操作失败，一个体系下最多可创建5个分析方案，请选择已有记录进行修改。"), list.takeMessages());
        assertEquals(list, runner.current());
    }

    @Test
    public void releaseOnTheListRefreshesIt() {
        ListView list = (ListView) act(SEED, "list cff_analyse_scheme", "pick 0", "op cancelrelease");
        // Release and cancel refresh the list, so row 0 shows the new status and the selection is
        // empty.
        assertEquals("false/0", list.getRows().get(0).getString("releasests") + "/" + list.getSelectedRows().size());
        act("pick 0", "op release");
        assertEquals("true/0", list.getRows().get(0).getString("releasests") + "/" + list.getSelectedRows().size());
    }

    @Test
    public void newSchemeTakesSystemModelAndBoard() {
        FormView form = scheme();
        assertEquals("S01 资金预测体系", v(form, "bodysys"));
        assertEquals("PM01 收支预测模型", v(form, "predictionmodel"));
        assertEquals("LB-01", v(form, "largeboard"));
    }

    @Test
    public void newSchemeIsLaidOut() {
        FormView form = scheme();
        // A new scheme has a fixed template, Subjects as the row dimension and PERIOD as the
        // column dimension, the other five dimensions as page dimensions, M01 as its first metric,
        // and preset chart states.
        assertEquals("fixed", v(form, "templatetype"));
        assertEquals("Subjects/PERIOD", v(form, "rowdimlist") + "/" + v(form, "coldimlist"));
        assertEquals(Arrays.asList("ORG", "CURRENCY", "CUSTOM01", "COMPANY", "SETLTMENT"), rows(form, "pagedimlyt_entry", "pagedimlyt_number"));
        assertEquals("M01 预测金额", v(form, "analyseidx_metric", 0));
        assertEquals(Arrays.asList("wait", "wait", "completed", "completed", "wait", "wait", "wait", "wait"), rows(form, "chart_entry", "chart_setsts"));
        assertEquals(Boolean.FALSE, set(form, "chart_usetype", 7));
    }

    @Test
    public void storedSchemeIsRebuiltAndLocked() {
        // Scheme 710 is rebuilt from its stored layout and charts. Its name is locked and its save
        // button hidden, and loading it must not mark the data as changed.
        FormView form = act(SEED, "edit cff_analyse_scheme 710");
        assertEquals("Subjects", v(form, "rowdimlyt_number", 0));
        assertEquals("Subjects/PERIOD", v(form, "rowdimlist") + "/" + v(form, "coldimlist"));
        assertEquals("年度收支", v(form, "chart_compname", 0));
        assertEquals(Boolean.FALSE, form.getControl("name").getSettings().get("enable"));
        assertEquals(Boolean.FALSE, form.getControl("bar_save").getSettings().get("visible"));
        assertFalse(form.getModel().getDataChanged());
    }

    @Test
    public void dimensionListsLayOutRowsAndRefuseTooManyOrRepeats() {
        // Moving CUSTOM01 into the row dimensions removes it from the page dimensions.
        FormView form = act(SEED, "list cff_analyse_scheme", "search bodysys 101", "op new", "set rowdimlist Subjects,CUSTOM01");
        assertEquals(Arrays.asList("Subjects", "CUSTOM01"), rows(form, "rowdimlyt_entry", "rowdimlyt_number"));
        assertFalse(rows(form, "pagedimlyt_entry", "pagedimlyt_number").contains("CUSTOM01"));
        // Three row dimensions exceed the limit of two, and a column dimension that repeats a row
        // dimension is refused. Each refusal gives a tip and keeps the previous value.
        act("set rowdimlist Subjects,CUSTOM01,COMPANY", "set coldimlist PERIOD,CUSTOM01");
        assertEquals(Arrays.asList("tip: 行分区维度最多选择2个，请确认。", "tip: 列分区维度与行分区维度出现重复选项“项目”，请确认。"), form.takeMessages().subList(0, 2));
        assertEquals("Subjects,CUSTOM01/PERIOD", v(form, "rowdimlist") + "/" + v(form, "coldimlist"));
    }

    @Test
    public void subtotalOnlyBelowTheFirstLevel() {
        FormView form = act(SEED, "list cff_analyse_scheme", "search bodysys 101", "op new", "set rowdimlist Subjects,CUSTOM01");
        // Subtotal stays disabled on row 1 until that row's level is set to 2.
        assertEquals(Boolean.FALSE, set(form, "rowdimlyt_subtotal", 1));
        act("set rowdimlyt_level#1 2");
        assertEquals(Boolean.TRUE, set(form, "rowdimlyt_subtotal", 1));
    }

    @Test
    public void memberScopeDecidesMembersFilterAndDefaultFilter() {
        // With the Specified scope the member field is enabled. The default filter stays empty
        // until filterdim is turned on, and then it copies members 2021 and 2022.
        FormView form = act(SEED, "list cff_analyse_scheme", "search bodysys 101", "op new", "set rowdimlist Subjects,CUSTOM01",
                "set rowdimlyt_memberscope#1 Specified", "set rowdimlyt_member#1 [2021,2022]");
        assertEquals("false/true/[]", v(form, "rowdimlyt_filterdim", 1) + "/" + set(form, "rowdimlyt_member", 1) + "/" + ids(form, "rowdimlyt_defaultfilter", 1));
        act("set rowdimlyt_filterdim#1 true");
        assertEquals(Arrays.asList(2021L, 2022L), ids(form, "rowdimlyt_defaultfilter", 1));
        // SelectWhenViewing clears the members, turns filterdim on and disables the member field.
        act("set rowdimlyt_memberscope#1 SelectWhenViewing");
        assertEquals("[]/true/false", ids(form, "rowdimlyt_member", 1) + "/" + v(form, "rowdimlyt_filterdim", 1) + "/" + set(form, "rowdimlyt_member", 1));
    }

    @Test
    public void memberAndModelLookupsAreFiltered() {
        ListView members = (ListView) act(SEED, "list cff_analyse_scheme", "search bodysys 101", "op new", "set rowdimlist Subjects,CUSTOM01",
                "lookup rowdimlyt_member#1");
        // The member lookup for row 1 (CUSTOM01) offers only P01 and P02, and the model lookup
        // offers one model.
        assertEquals(Arrays.asList("P01", "P02"), members.getRows().stream().map(row -> row.getString("number")).collect(Collectors.toList()));
        ListView models = (ListView) act("close", "lookup predictionmodel");
        assertEquals(1, models.getRows().size());
    }

    @Test
    public void currencyDefaultFilterTakesOneCurrency() {
        // Picking rows 0 and 1 in the currency default filter keeps a single currency id.
        FormView form = act(SEED, "list cff_analyse_scheme", "search bodysys 101", "op new", "lookup pagedimlyt_defaultfilter#1", "pick 0 1");
        assertEquals(Collections.singletonList(2013L), form.getModel().getEntryRowEntity("pagedimlyt_entry", 1).getDynamicObjectCollection("pagedimlyt_defaultfilter")
                .stream().map(member -> member.get("fbasedataid.id")).collect(Collectors.toList()));
    }

    @Test
    public void metricLookupOffersUnchosenForecastMetrics() {
        FormView form = scheme();
        // The first new metric row offers only M03. Once it is picked, nothing is left to offer,
        // so the second lookup stays on the form with a tip.
        ListView metrics = (ListView) act("op newentryformetric", "lookup analyseidx_metric#1");
        assertEquals("统计分析指标", metrics.getFormShowParameter().getCaption());
        assertEquals(Collections.singletonList("M03"), metrics.getRows().stream().map(row -> row.getString("number")).collect(Collectors.toList()));
        act("pick 0", "op newentryformetric", "lookup analyseidx_metric#2");
        assertEquals(form, runner.current());
        assertEquals(Collections.singletonList("tip: 无可添加的统计分析指标，请确认。"), form.takeMessages());
    }

    @Test
    public void chosenMetricIsLockedAndFollowsTheAppMenu() {
        // Choosing metric 2033 locks the metric cell and sets filteropt to true with that cell
        // disabled. Clearing appmenu enables filteropt on row 1 but not on row 0.
        FormView form = act(SEED, "list cff_analyse_scheme", "search bodysys 101", "op new", "op newentryformetric", "set analyseidx_metric#1 2033");
        assertEquals("false/true/false", set(form, "analyseidx_metric", 1) + "/" + v(form, "analyseidx_filteropt", 1) + "/" + set(form, "analyseidx_filteropt", 1));
        act("set appmenu \"\"");
        assertEquals("true/false", set(form, "analyseidx_filteropt", 1) + "/" + set(form, "analyseidx_filteropt", 0));
    }

    @Test
    public void forecastAmountMetricCannotBeDeleted() {
        // Row 0 holds the forecast amount metric; deleting it is refused and the entry keeps its
        // single row.
        FormView form = act(SEED, "list cff_analyse_scheme", "search bodysys 101", "op new", "click analyseidx_metric#0", "op deleteentryformetric");
        assertEquals(Collections.singletonList("tip: “预测金额”不可删除。"), form.takeMessages());
        assertEquals(1, form.getModel().getEntryRowCount("analyseidx_entry"));
    }

    @Test
    public void useTypeChangeNamesTheChartAndResetsItsState() {
        // Custom rows are named 业务指标 with a number, here 5 for row 4 and 6 for the new row 8.
        FormView form = act(SEED, "list cff_analyse_scheme", "search bodysys 101", "op new", "set chart_usetype#4 CUSTOM", "op newentryforchart",
                "set chart_usetype#8 CUSTOM");
        assertEquals("业务指标5/业务指标6", v(form, "chart_compname", 4) + "/" + v(form, "chart_compname", 8));
        act("set chart_usetype#4 TOTAL_INFLOW");
        // A preset use type renames the row and resets its state to wait, and page cache key
        // useTypeChange plus the row index records the change.
        assertEquals("预测期内总流入/wait/true", v(form, "chart_compname", 4) + "/" + v(form, "chart_setsts", 4) + "/" + form.getPageCache().get("useTypeChange4"));
    }

    @Test
    public void chartCellOpensTheEditorOfItsType() {
        FormView form = scheme();
        for (String row : "0 cff_chart_combina,1 cff_chart_line,2 cff_chart_bizitems,7 cff_chart_cycle".split(",")) {
            // charAt(0) gives both the row to click and the start of the expected string, so only
            // single-digit rows work in this table.
            assertEquals(row, row.charAt(0) + " " + act("click chart_dataset#" + row.charAt(0)).getFormShowParameter().getFormId());
            act("close");
        }
        FormView chart = act("click chart_dataset#1");
        // The editor receives the scheme's use type for that row and its system id.
        assertEquals("POSITION_ANALYSE/101", param(chart, "parentusetype") + "/" + param(chart, "parentsysid"));
        // With no forecast model set, clicking a chart cell stays on the scheme form with a tip.
        act("close", "set predictionmodel \"\"", "click chart_dataset#0");
        assertEquals(form, runner.current());
        assertEquals(Collections.singletonList("tip: 请先选择预测模型。"), form.takeMessages());
        FormView stored = act("edit cff_analyse_scheme 710", "click chart_dataset#0");
        // A stored scheme opens its chart in VIEW status, passing the stored component id.
        assertEquals("VIEW 801", stored.getFormShowParameter().getStatus() + " " + param(stored, "parentcomponentid"));
    }

    @Test
    public void boardIsChosenAmongThisAppsBoards() {
        FormView form = scheme();
        ListView boards = (ListView) act("click largeboard");
        assertEquals(2, boards.getRows().size());
        // The board list preselects the current board's row, and picking row 1 sets both the board
        // number and its id.
        assertEquals(2432046305342865408L, ((ListShowParameter) boards.getFormShowParameter()).getSelectedRow());
        act("pick 1");
        assertEquals("LB-02/601", v(form, "largeboard") + "/" + v(form, "largeboardid"));
    }

    @Test
    public void saveStoresTheChartsOfItsRows() {
        // Rows 2 to 4 get stored components, with row 4 coming from the editor's return, while
        // rows 0 and 1 get none.
        FormView form = act(SEED, "list cff_analyse_scheme", "search bodysys 101", "op new", "click chart_dataset#4", "op beforereturn", "op beforesave");
        DynamicObject stored = MemoryStore.get("cff_analyse_scheme", form.getModel().getDataEntity().getPkValue());
        List<String> components = stored.getDynamicObjectCollection("chart_entry").stream().map(row -> String.valueOf(row.get("chart_component"))).collect(Collectors.toList());
        assertEquals(Arrays.asList("null", "null", "TOTAL_INFLOW 预测期内总流入", "TOTAL_OUTFLOW 预测期内总流出", "TOTAL_FUNDS 资金存量"), components.subList(0, 5));
        Object first = form.getModel().getValue("chart_component", 4);
        // A second save reuses row 4's component, so the store holds one component plus the three
        // saved here.
        act("op beforesave");
        assertEquals(first, form.getModel().getValue("chart_component", 4));
        assertEquals(1 + 3, MemoryStore.query("cff_chart_components").size());
    }

    @Test
    public void releaseSavesLocksAndIsRefusedTwice() {
        // Release saves the scheme, marks it released and locks the model. A second release is
        // refused, and cancelling the release unlocks the model again.
        FormView form = act(SEED, "list cff_analyse_scheme", "search bodysys 101", "op new", "op release");
        assertTrue(MemoryStore.get("cff_analyse_scheme", form.getModel().getDataEntity().getPkValue()).getBoolean("releasests"));
        assertEquals(Boolean.FALSE, form.getControl("predictionmodel").getSettings().get("enable"));
        act("op release");
        assertEquals(Collections.singletonList("tip: 已发布的方案不能再发布。"), form.takeMessages());
        act("op cancelrelease");
        assertEquals("false/true", v(form, "releasests") + "/" + form.getControl("predictionmodel").getSettings().get("enable"));
    }

    @Test
    public void copyStartsUnreleasedWithItsOwnCharts() {
        // A copy starts unreleased and flagged in the page cache. On save, its charts get new
        // component ids with the same name and three series rows, and the flag is removed.
        FormView copy = act(SEED, "edit cff_analyse_scheme 710", "op copy");
        assertEquals("false/true", v(copy, "releasests") + "/" + copy.getPageCache().get("cache:analysescheme:fromcopy:"));
        act("op beforesave");
        Object component = ((DynamicObject) copy.getModel().getValue("chart_component", 0)).getPkValue();
        assertNotEquals(801L, component);
        assertEquals("年度收支", MemoryStore.get("cff_chart_components", component).getString("name"));
        assertEquals(3, MemoryStore.get("cff_chart_components", component).getDynamicObjectCollection("seriesvalueentry").size());
        assertEquals(null, copy.getPageCache().get("cache:analysescheme:fromcopy:"));
    }
}
