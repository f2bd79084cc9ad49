/*
 * Walks the AI forecasting flow step by step against the analysis report. Each gai action runs one
 * flow step and leaves its outputs in the runner's flow variables, which later actions and the
 * assertions read. Before each test a forecasting service is started on a free port and the report
 * is set up for org 2011, scheme 712, three periods and cash-flow setting 7201 before the
 * assistant session starts. The server stops after each test. Parameter preparation runs before
 * the data query, small-model and report build steps, and it caches queryDTO and templateDTO in
 * the report's page cache. resultPage chains preparation, report build and URL build, then opens
 * the result page used by the filter, tab and adopt tests.
 */
package kd.tmc.cff.formplugin.gpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.cff.UserActions;

/**
 * The AI forecasting flow of examples/gpt.txt: the assistant started on the analysis report of the east
 * China company (scheme with projects in its rows, Dec 2026..Feb 2027), the forecasting service on a free
 * loopback port.
 */
public class PredictGPTFlowTest extends UserActions {

    /** The large model's rows: sales of both projects, purchases of project A. */
    private static final String GPT_ROWS = "{\"gptResult\": \"[{\\\"Subjects\\\":\\\"销售收款\\\",\\\"CUSTOM01\\\":\\\"项目甲\\\","
            + "\\\"Period:amt\\\":\\\"2026年12月:800|2027年1月:820|2027年2月:840\\\",\\\"msg\\\":\\\"旺季\\\",\\\"mape\\\":\\\"0.1234\\\"},"
            + "{\\\"Subjects\\\":\\\"销售收款\\\",\\\"CUSTOM01\\\":\\\"项目乙\\\",\\\"Period:amt\\\":\\\"2026年12月:500|2027年1月:510|2027年2月:520\\\"},"
            + "{\\\"Subjects\\\":\\\"采购付款\\\",\\\"CUSTOM01\\\":\\\"项目甲\\\",\\\"Period:amt\\\":\\\"2026年12月:600|2027年1月:610|2027年2月:620\\\"}]\"}";

    @Before
    public void startService() throws IOException {
        serviceOnAFreePort();
        // Closes any view left open first. today fixes the current date so the three predicted
        // periods are Dec 2026 to Feb 2027.
        act("close", "server start", "seed examples/gpt.seed.json", "today 2026-12-16", "open cff_analyse_report", "set predictorg 2011",
                "set analysescheme 712", "set predictnum 3", "set cashflowsetting 7201", "click reportfilterap", "op gptsession");
    }

    @After
    public void stopService() {
        act("server stop");
    }

    /**
     * Returns the runner's whole variable map, so outputs of earlier steps stay readable next to
     * the new ones.
     */
    private Map<String, String> flow(String... actions) {
        act(actions);
        return runner.getFlowVariables();
    }

    private IPageCache reportCache() {
        // The page id comes from the flow variable analysePageId, so this is the report's cache,
        // not the assistant's.
        return SessionManager.getCurrent().getPageCache(runner.getFlowVariables().get("analysePageId"));
    }

    /** GPT-01, GPT-05 on the large model's rows, GPT-06 and the result page. */
    private FormView resultPage() {
        flow("gai PredictParamPrepareGPTAction", "gai PredictReportBuildGPTAction " + GPT_ROWS, "gai PredictUrlBuildGPTAction {\"gptSuggest\": \"关注二月\"}");
        return act("gai open");
    }

    /** A row's Period:amt in the merged report, by subject and project (null: no project). */
    private static String periodAmt(Map<String, String> vars, String subject, String project) {
        // report is an array of row arrays: they are flattened and the first row matching subject
        // and project is taken. Objects.equals lets a null project match rows without CUSTOM01,
        // and get() throws if nothing matches.
        return JSON.parseArray(vars.get("report")).stream().flatMap(rows -> ((JSONArray) rows).stream())
                .map(row -> JSON.parseObject(row.toString())).filter(row -> subject.equals(row.get("Subjects")) && Objects.equals(project, row.get("CUSTOM01")))
                .findFirst().get().getString("Period:amt");
    }

    private static List<String> rows(FormView page) {
        // Shows each row as subject and its first period's amount, with trailing zeros stripped.
        return page.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("subjects") + ":" + row.getBigDecimal("period1").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
    }

    @Test
    public void gpt01PreparesThePromptAndCachesTheQuery() {
        Map<String, String> vars = flow("gai PredictParamPrepareGPTAction");
        assertEquals("1", vars.get("opSuccess"));
        // The three periods are joined with 、 in order.
        assertEquals("2026年12月、2027年1月、2027年2月", vars.get("predictPeriodList"));
        assertEquals("#最佳现金持有量区间为：上限（3000）、下限（500）", vars.get("cashFlowInfo"));
        assertTrue(vars.get("predictParam").contains("算法模型的核心参数为：alpha=0.5;beta=0.1;"));
        assertTrue(vars.get("dataDesc").contains("Subjects:科目,"));
        // The prepared query is identical in the flow variable and in the report cache.
        assertEquals(vars.get("queryDTO"), reportCache().get("queryDTO"));
        assertNotNull(reportCache().get("templateDTO"));
    }

    @Test
    public void gpt01WithoutQueryStopsTheFlow() {
        // Overriding queryDTO with an empty value makes the step fail with an error message.
        Map<String, String> vars = flow("gai PredictParamPrepareGPTAction {\"queryDTO\": \"\"}");
        assertEquals("0", vars.get("opSuccess"));
        assertTrue(vars.get("errorMsg").startsWith("抱歉，无法进入智能资金预测流程。"));
    }

    @Test
    public void gpt02GivesTheHistoryPagedByCashFlowAttribute() {
        Map<String, String> vars = flow("gai PredictParamPrepareGPTAction", "gai PredictDataQueryGPTAction");
        JSONArray pages = JSON.parseArray(vars.get("result"));
        // five series fill one page of five (the system has an option dimension)
        assertEquals(1, pages.size());
        // The 经营活动 series of all pages add up to 5.
        assertEquals(5, pages.stream().mapToInt(page -> JSON.parseObject(page.toString()).getJSONArray("经营活动").size()).sum());
        assertTrue(vars.get("result").contains("\"Period:amt\":\"2024年12月:100|2025年1月:110|"));
    }

    @Test
    public void gpt02WithoutHistoryWarns() {
        // Org 2012 has no history in the 24 periods before the start, so the query step fails.
        act("set predictorg 2012", "click reportfilterap", "op gptsession");
        Map<String, String> vars = flow("gai PredictParamPrepareGPTAction", "gai PredictDataQueryGPTAction");
        assertEquals("0", vars.get("opSuccess"));
        assertEquals("预测组织在开始期间前24期内暂无历史收支明细，请检查。", vars.get("errorMsg"));
    }

    @Test
    public void gpt03ParsesTheAnswerOrPassesAMessage() {
        // The result is a JSON array of strings: a first string that parses as a JSON array gives
        // gptSuccess 1, plain text passes through with 0, and malformed or empty input gets a
        // fixed message.
        Map<String, String> vars = flow("gai PredictResultParseGPTAction {\"result\": \"[\\\"[{\\\\\\\"amt\\\\\\\":\\\\\\\"10\\\\\\\"}]\\\"]\"}");
        assertEquals("1", vars.get("gptSuccess"));
        assertEquals("10", JSON.parseArray(vars.get("gptResult")).getJSONObject(0).getString("amt"));
        assertEquals("数据不足", flow("gai PredictResultParseGPTAction {\"result\": \"[\\\"数据不足\\\"]\"}").get("gptResult"));
        assertEquals("0", runner.getFlowVariables().get("gptSuccess"));
        assertEquals("模型分析结果异常，请重试。", flow("gai PredictResultParseGPTAction {\"result\": \"[amt\"}").get("gptResult"));
        assertEquals("模型分析结果为空，请重试。", flow("gai PredictResultParseGPTAction {\"result\": \"\"}").get("gptResult"));
    }

    @Test
    public void gpt04ForecastsEachSeriesWithTheSmallModel() {
        Map<String, String> vars = flow("gai PredictParamPrepareGPTAction", "gai PredictModelExecuteGPTAction");
        // The anonymous TypeReference keeps the generic type so that fastjson builds maps of
        // strings.
        List<Map<String, String>> rows = JSON.parseObject(vars.get("predictModelRes"), new com.alibaba.fastjson.TypeReference<List<Map<String, String>>>() { });
        assertEquals(5, rows.size());
        Map<String, String> other = rows.stream().filter(row -> "其他收款".equals(row.get("Subjects"))).findFirst().get();
        assertEquals("项目甲", other.get("CUSTOM01"));
        // Each period ends with a bar, including the last one.
        assertTrue(other.get("Period:amt").matches("2026年12月:[\\d.]+\\|2027年1月:[\\d.]+\\|2027年2月:[\\d.]+\\|"));
        assertTrue(Double.parseDouble(other.get("mae")) > 0);
    }

    @Test
    public void gpt04WithTheServiceDownReportsNoForecast() {
        // Stopping the server before the small-model step makes the forecast fail.
        act("server stop");
        Map<String, String> vars = flow("gai PredictParamPrepareGPTAction", "gai PredictModelExecuteGPTAction");
        assertEquals("0", vars.get("opSuccess"));
        assertEquals("抱歉，小模型预测异常，请检查模型服务或历史数据是否准确。", vars.get("errorMsg"));
    }

    @Test
    public void gpt05MergesTheRowsAndRecalculatesTheReport() {
        Map<String, String> vars = flow("gai PredictParamPrepareGPTAction", "gai PredictReportBuildGPTAction " + GPT_ROWS);
        // inflow of project A in December: the model's 800 for sales and the plan's 100 for other receipts
        assertTrue(periodAmt(vars, "经营流入", "项目甲").contains("2026年12月:900|"));
        assertNotNull(reportCache().getBigObject("reportData"));
    }

    @Test
    public void gpt05KeepsTheReportsOpeningBalance() {
        // the default scheme, without projects: the report opens December with November's stock balance
        act("set analysescheme 711", "click reportfilterap", "op gptsession");
        // A single sales row without a project, so it is looked up with a null project.
        Map<String, String> vars = flow("gai PredictParamPrepareGPTAction", "gai PredictReportBuildGPTAction {\"gptResult\": "
                + "\"[{\\\"Subjects\\\":\\\"销售收款\\\",\\\"Period:amt\\\":\\\"2026年12月:1300|2027年1月:1300|2027年2月:1300\\\"}]\"}");
        assertTrue(periodAmt(vars, "期初余额", null).contains("2026年12月:50000|"));
        // 50000 + the model's 1300 and the plan's 100 received - the plan's 850 paid
        assertTrue(periodAmt(vars, "期末余额", null).contains("2026年12月:50550|"));
    }

    @Test
    public void gpt06BuildsTheResultPageAddress() {
        Map<String, String> vars = flow("gai PredictUrlBuildGPTAction {\"gptSuggest\": \"关注二月\"}");
        // The address carries formId and customParams with = and & encoded as %3D and %26.
        assertTrue(vars.get("url").startsWith("http://localhost:8000/ierp/?formId%3Dcff_gpt_predictresultshow%26customParams%3D"));
        assertEquals("关注二月", reportCache().get("gptSuggest"));
    }

    @Test
    public void gpt07ShowsOneRowPerSubjectAndProject() {
        FormView page = resultPage();
        // Only project 甲's two rows show because the page starts filtered to customcombo1 2021;
        // setting 2022 shows project 乙's 500 instead.
        assertEquals(Arrays.asList("销售收款:800", "采购付款:600"), rows(page));
        // A mape of 0.1234 is shown as the percentage 12.34.
        assertEquals("12.34", page.getModel().getValue("mapeValue", 0));
        assertEquals("2021", page.getModel().getValue("customcombo1"));
        assertEquals("关注二月", page.getModel().getValue("gptsuggest_tag"));
    }

    @Test
    public void gpt08And09FilterByProjectAndReset() {
        resultPage();
        assertEquals(Arrays.asList("销售收款:500"), rows(act("set customcombo1 2022")));
        // Refresh clears the project filter and restores the starting rows.
        assertEquals(Arrays.asList("销售收款:800", "采购付款:600"), rows(act("click refreshlabelap")));
    }

    @Test
    public void gpt10OpensTheTrendBoardInItsTab() {
        resultPage();
        act("select tabap tabfundtrand");
        // The board is the most recently opened view.
        FormView board = FormView.getOpenViews().get(FormView.getOpenViews().size() - 1);
        assertEquals("gbs_rp_design_show", board.getFormShowParameter().getFormId());
        assertEquals("cff_gpt_session_fundtrand", board.getFormShowParameter().getCustomParam("configtag"));
        assertEquals(true, board.getFormShowParameter().getCustomParam("gptOpen"));
    }

    @Test
    public void gpt11AdoptsThePredictionOnceASession() {
        FormView page = resultPage();
        // The session's traceId becomes the record's sessionid.
        String traceId = runner.getFlowVariables().get("traceId");
        act("op adopt");
        List<DynamicObject> records = MemoryStore.query("cff_predictionrecord");
        assertEquals(1, records.size());
        assertEquals(traceId, records.get(0).getString("sessionid"));
        // 9 predicted rows come from 3 model rows times 3 periods.
        assertEquals(9, records.get(0).getDynamicObjectCollection("entryentity").stream().filter(row -> row.getBoolean("ispredict")).count());
        FormView report = (FormView) SessionManager.getCurrent().getView(runner.getFlowVariables().get("analysePageId"));
        assertEquals(records.get(0).getPkValue(), ((DynamicObject) report.getModel().getValue("predictionrecord")).getPkValue());
        page.takeMessages();
        // A second adopt in the same session adds no record and puts a tip on the report instead.
        act("op adopt");
        assertEquals(1, MemoryStore.query("cff_predictionrecord").size());
        assertTrue(report.takeMessages().get(0).startsWith("tip: 不支持基于历史对话操作“采纳预测结果”"));
    }

    @Test
    public void gpt11WithNothingToAdoptSaysSo() {
        act("set predictorg 2012", "click reportfilterap", "op gptsession");
        flow("gai PredictParamPrepareGPTAction", "gai PredictReportBuildGPTAction {\"gptResult\": \"\"}", "gai PredictUrlBuildGPTAction");
        act("gai open");
        // An empty model result leaves nothing to adopt, so adopting throws and no record is
        // stored.
        assertEquals("暂无可采纳的智能预测结果。", assertThrows(KDBizException.class, () -> act("op adopt")).getMessage());
        assertEquals(0, MemoryStore.query("cff_predictionrecord").size());
    }

    @Test
    public void gpt01ANewAssistantStartIsANewSession() {
        resultPage();
        // Closing and restarting the assistant starts a new session, so the second adopt is
        // accepted under a different sessionid.
        act("op adopt", "close", "op gptsession");
        resultPage();
        act("op adopt");
        List<DynamicObject> records = MemoryStore.query("cff_predictionrecord");
        assertEquals(2, records.size());
        assertNotEquals(records.get(0).getString("sessionid"), records.get(1).getString("sessionid"));
    }

    @Test
    public void gpt12SwitchingRestartsTheAssistant() {
        resultPage();
        // Clears earlier dispatch calls. After the switch, the first call closes the side panel
        // with switchSide false and the second restarts with startParams.
        DispatchServiceHelper.takeCalls();
        act("op switchsetting");
        List<String> calls = DispatchServiceHelper.takeCalls();
        assertTrue(calls.get(0).endsWith("{\"switchSide\":false}]"));
        assertTrue(calls.get(1).contains("\"startParams\""));
    }

    @Test
    public void gpt13FlattensCellsIntoRowsWithASample() {
        Map<String, String> vars = flow("gai PredictParamPrepareGPTAction", "gai PredictDataQueryGPTAction");
        Map<String, Object> sample = JSON.parseArray(vars.get("demoList")).getJSONObject(0);
        // The sample row carries the msg and mase values and has no ORG or PERIOD value.
        assertEquals("关键信息", sample.get("msg"));
        assertEquals("1", sample.get("mase"));
        assertNull(sample.get("ORG"));
        assertNull(sample.get("PERIOD"));
    }
}
