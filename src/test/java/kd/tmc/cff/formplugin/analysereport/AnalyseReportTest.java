/*
 * Exercises the forecast analysis report page end to end through the runner's text actions, each
 * run as its own request: a test seeds the store, sets the day, opens the page, then sets fields,
 * clicks, picks menu items or runs operations. Asserts read back model values, messages taken from
 * the view, control settings, rows of the spreadap sheet, list pages the page opens and records in
 * the memory store. open and searched build the two usual starting points, and id, ids and
 * sheetRow turn model values and sheet rows into plain lists for comparison.
 */
package kd.tmc.cff.formplugin.analysereport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static kd.tmc.cff.formplugin.analysetpl.AnalyseSchemePreviewTest.row;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.spread.SpreadControl;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.cff.UserActions;
import kd.tmc.fbp.common.util.EmptyUtil;

/** The forecast analysis report on the seed of examples/analysereport.txt, today being 2026-12-16. */
public class AnalyseReportTest extends UserActions {

    /**
     * Seed, day and form are applied in this order so that the page opens on the seeded data with
     * the chosen day already in force.
     */
    private static final String[] OPEN = {"seed examples/analysereport.seed.json", "today 2026-12-16", "open cff_analyse_report"};

    /**
     * OPEN and the extra actions go through two act calls; the view returned is the one the user
     * is on after the last extra action, which may be a list or lookup the page opened.
     */
    private FormView open(String... more) {
        act(OPEN);
        return act(more);
    }

    /** The report page searched with both currencies, then the given actions. */
    private FormView searched(String... more) {
        // Setting both currencies before the click makes every test built on this start render a
        // report that includes the converted currency.
        act(OPEN);
        act("set predictcurrency [2013,2014]", "click reportfilterap");
        return act(more);
    }

    /**
     * Reference fields hold a DynamicObject, so their primary key is compared; a plain or empty
     * value comes back as it is, which lets assertNull check a cleared reference.
     */
    private static Object id(FormView view, String field) {
        Object value = view.getModel().getValue(field);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * Reads a multi-value field, whose rows each wrap the referenced object under fbasedataid, as
     * the list of referenced keys in row order.
     */
    static List<Object> ids(FormView view, String field) {
        return ((List<?>) view.getModel().getValue(field)).stream().map(row -> ((DynamicObject) row).getDynamicObject("fbasedataid").getPkValue())
                .collect(Collectors.toList());
    }

    /**
     * The first five cells are the label column and two periods of two metrics each, as the header
     * row in ar06 shows.
     */
    private static List<String> sheetRow(FormView view, int row) {
        return row(view.getControl("spreadap"), row).subList(0, 5);
    }

    @Test
    public void ar01OpenFillsTheRememberedSystemAndItsDefaults() {
        FormView report = open();
        // The eight keys are compared as one list, so a failure shows every defaulted field at
        // once.
        assertEquals(Arrays.asList(101L, 501L, 711L, 21L, 2103L, 31L, 2013L, 2010L), Arrays.asList(id(report, "bodysystem"), id(report, "predictmodel"),
                id(report, "analysescheme"), id(report, "periodtype"), id(report, "beginperiod"), id(report, "exratetable"),
                id(report, "reportcurrency"), id(report, "predictorg")));
        assertEquals(6, ((Number) report.getModel().getValue("predictnum")).intValue());
        assertEquals("the app's months, not the fund plan's FP202701", Arrays.asList(2103L, 2104L, 2105L, 2106L, 2107L, 2108L), ids(report, "predictperiodscope"));
        assertEquals("the scheme's default currency", Collections.singletonList(2013L), ids(report, "predictcurrency"));
        assertEquals(false, setting(report, "analyseflexap", "visible"));
    }

    @Test
    public void ar02AnotherSystemResetsTheFilterAndIsRemembered() {
        // Switching the system clears the model and report currency because the new system has no
        // forecast model, and the choice is written to the store at once.
        FormView report = open("set bodysystem 102");
        assertEquals(Collections.singletonList("tip: 请先配置体系下的预测模型。"), report.takeMessages());
        assertNull(id(report, "predictmodel"));
        assertNull(id(report, "reportcurrency"));
        assertEquals(1, ((Number) report.getModel().getValue("predictnum")).intValue());
        assertEquals(102L, MemoryStore.query("fpm_default_system").get(0).getLong("defaultsystemid"));
        // Switching back restores the first system's scheme, so the default comes from the system
        // and not from the page's previous state.
        assertEquals(711L, id(act("set bodysystem 101"), "analysescheme"));
    }

    @Test
    public void ar03PeriodSettingsCascadeAndTooManyPeriodsAreRefused() {
        FormView report = open("set periodtype 22");
        assertNull("no current quarter", id(report, "beginperiod"));
        assertEquals(1, ((Number) report.getModel().getValue("predictnum")).intValue());
        // Thirteen monthly periods are refused and the count falls back to the default of six
        // rather than being clipped to twelve.
        report = act("set periodtype 21", "set predictnum 13");
        assertEquals(Collections.singletonList("tip: 预测类型=“月度”，最多支持12期，请确认。"), report.takeMessages());
        assertEquals(6, ((Number) report.getModel().getValue("predictnum")).intValue());
        assertEquals(Arrays.asList(2103L, 2104L, 2105L), ids(act("set predictnum 3"), "predictperiodscope"));
        assertEquals("a begin period brings its default number", Arrays.asList(2104L, 2105L, 2106L, 2107L, 2108L, 2109L),
                ids(act("set beginperiod 2104"), "predictperiodscope"));
    }

    @Test
    public void ar04DependentFieldsFollowTheirSource() {
        // A simulation bill and its tag are cleared when the forecast organisation changes.
        FormView report = open("set predictbizdata SIM-001", "set predictbizdatabillno_TAG {}", "set predictorg 2011");
        assertTrue(EmptyUtil.isEmpty(report.getModel().getValue("predictbizdata")));
        assertTrue(EmptyUtil.isEmpty(report.getModel().getValue("predictbizdatabillno_TAG")));
        // A currency that the newly chosen scheme does not allow is replaced by that scheme's
        // default currency.
        report = act("set predictcurrency [2014]", "set analysescheme 712");
        assertEquals(Collections.singletonList(2013L), ids(report, "predictcurrency"));
    }

    @Test
    public void ar05LookupsStayWithinTheSystem() {
        // Each lookup opens a list whose row count shows the filter applied; close returns to the
        // report before the next lookup.
        assertEquals(3, ((ListView) open("lookup predictorg")).getRows().size());
        assertEquals(2, ((ListView) act("close", "lookup predictcurrency")).getRows().size());
        assertEquals("up to next month", 4, ((ListView) act("close", "lookup beginperiod")).getRows().size());
        assertEquals(Collections.singletonList("ER01"), ((ListView) act("close", "lookup exratetable")).getRows().stream()
                .map(row -> row.getString("number")).collect(Collectors.toList()));
        assertEquals("the report currency's setting", Collections.singletonList(301L), ((ListView) act("close", "lookup cashflowsetting")).getRows()
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Setting bodysystem with no value empties it, so the next lookup of the model is refused
        // with an exception rather than a tip.
        act("close", "set bodysystem");
        assertEquals("请先选择预测分析体系。", assertThrows(KDBizException.class, () -> act("lookup predictmodel")).getMessage());
    }

    @Test
    public void ar06SearchRendersTheSeededFiguresConvertedAndCalculated() {
        FormView report = searched();
        assertEquals(Arrays.asList("预测项目", "2026年12月", "~", "2027年1月", "~"), sheetRow(report, 0));
        // Each period's closing balance is its opening plus net flow: 571000 plus 111000 gives
        // 682000, which row 9 shows and which becomes the next period's opening in row 2.
        assertEquals(Arrays.asList("期初余额", "571000.00", "571000.00", "682000.00", "605200.00"), sheetRow(report, 2));
        assertEquals("10000 USD at 7.1", Arrays.asList("销售收款", "171000.00", "44200.00", "120000.00", ""), sheetRow(report, 4));
        assertEquals(Arrays.asList("净现金流", "111000.00", "34200.00", "4500.00", ""), sheetRow(report, 8));
        assertEquals(Arrays.asList("期末余额", "682000.00", "605200.00", "686500.00", "605200.00"), sheetRow(report, 9));
        assertEquals(true, setting(report, "analyseflexap", "visible"));
        // With a unit of 10000 every amount is divided by it: 571000 becomes 57.10 and 605200
        // becomes 60.52.
        report = act("set amountunit 10000", "click reportfilterap");
        assertEquals(Arrays.asList("期初余额", "57.10", "57.10", "68.20", "60.52"), sheetRow(report, 2));
        // Moving the day forward makes a later period current, and every period then opens on the
        // stock balance rather than on a carried closing balance.
        assertEquals("a current period keeps its stock balance as opening", Arrays.asList("期初余额", "57.20", "57.20", "57.20", "57.20"),
                sheetRow(act("today 2027-01-16", "click reportfilterap"), 2));
        // Clearing the exchange rate table while the currencies differ from the report currency
        // stops the search with a tip and hides the flex panel again.
        report = act("set exratetable", "click reportfilterap");
        assertEquals(Collections.singletonList("tip: 预测币种与报告币不同，请先选择汇率表。"), report.takeMessages());
        assertEquals(false, setting(report, "analyseflexap", "visible"));
    }

    @Test
    public void ar07SwitchingTabsReloadsTheStaleTab() {
        FormView report = searched("select tabap tabpageap");
        // The board form is the last view opened; the test checks that it went into the tab page
        // rather than a new window.
        FormView board = FormView.getOpenViews().get(FormView.getOpenViews().size() - 1);
        assertEquals("gbs_rp_design_show", board.getFormShowParameter().getFormId());
        assertEquals("tabpageap", board.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals(false, setting(report, "exportexcel", "visible"));
        assertNull("loaded once", report.getPageCache().get("largeBoardCacheTabNeedRefresh"));
        // A new search marks the other tab as stale, so selecting the report tab reloads it and
        // clears its refresh flag.
        report = act("click reportfilterap", "select tabap tabreport");
        assertEquals(true, setting(report, "exportexcel", "visible"));
        assertNull(report.getPageCache().get("reportCacheTabNeedRefresh"));
    }

    @Test
    public void ar08ARenderDeletesThePreviousSheetAndOutlinesTheTree() {
        FormView report = searched("set predictnum 2", "click reportfilterap");
        SpreadControl spread = report.getControl("spreadap");
        // One label column plus two periods times two metrics gives five columns, so the previous
        // render's wider sheet was removed.
        assertEquals("two months of two metrics", 5, spread.getColCount());
        // Row 4 has outline level 1 and so sits in one row group of the tree.
        assertEquals(1, spread.getRows().get(4).getLevel());
        // Two header rows at the top and one header column at the left stay in view, with the
        // frozen line drawn in the given colour.
        assertEquals("{\"col\":1,\"flc\":\"#666666\",\"row\":2,\"trailingCol\":0,\"trailingRow\":0}", setting(report, "spreadap", "frozen").toString());
        assertEquals("资金预测分析表", setting(report, "tabreport", "text"));
        // pasteAll is one of the spread's default items, yet the context menu lacks it, and asking
        // the runner for it throws.
        assertEquals("paste all is hidden", "the context menu of spreadap has no item pasteAll",
                assertThrows(IllegalArgumentException.class, () -> act("menu spreadap pasteAll")).getMessage());
    }

    @Test
    public void ar09SchemeWithoutItsBoardShowsTheError() {
        // Scheme 713 points at a board that is not in the store, so opening the board tab shows an
        // error instead of the board.
        FormView report = open("set analysescheme 713", "set predictcurrency [2013,2014]", "click reportfilterap", "select tabap tabpageap");
        assertEquals(Collections.singletonList("error: 当前预测分析方案关联的“大屏看板（LB-09）”不存在，请检查预测分析方案配置。"), report.takeMessages());
    }

    @Test
    public void ar10ExportWritesTheSheetForDownload() throws Exception {
        FormView report = searched("op exportexcel");
        String download = report.takeMessages().get(0);
        assertTrue(download, download.startsWith("download: ") && download.endsWith("资金预测分析表_集团.xlsx"));
        // The path after the download prefix is read back from the attachment file service and
        // parsed as an .xlsx workbook.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(download.substring("download: ".length()));
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            assertEquals("期初余额", workbook.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
            // The cell is numeric because writeXlsx writes Number values as numbers while the
            // sheet shows them formatted with two decimals.
            assertEquals(571000, workbook.getSheetAt(0).getRow(2).getCell(1).getNumericCellValue(), 0);
        }
        // Removing that permission record makes the export throw instead of writing a file.
        MemoryStore.delete("perm_userperm", 13L);
        assertEquals("无“引出数据”的权限，请联系管理员。", assertThrows(KDBizException.class, () -> act("op exportexcel")).getMessage());
    }

    @Test
    public void ar11EmptyRowsAreToggledAndThePrintIsSent() {
        // Scheme 712 renders rows for individual projects, and hiding empty rows hides only those
        // with no flows.
        FormView report = open("set analysescheme 712", "click reportfilterap", "op hideemptyrow");
        SpreadControl spread = report.getControl("spreadap");
        assertEquals("项目乙 has no flows", Arrays.asList("~", "项目乙", ""), row(spread, 5).subList(0, 3));
        assertTrue(spread.getRows().get(5).isHidden());
        assertFalse("项目甲 has January's sales", spread.getRows().get(6).isHidden());
        // Showing empty rows again unhides row 5, and the print operation leaves a print setting
        // on the spread control.
        assertFalse(((SpreadControl) act("op showemptyrow", "op print").getControl("spreadap")).getRows().get(5).isHidden());
        assertEquals("sent to the printer", setting(report, "spreadap", "print"));
    }

    @Test
    public void ar12CashFlowCalculationRerunsUnderTheLoadingMask() {
        // The calculation shows the loading mask, hides it afterwards, and leaves the opening
        // balance unchanged at 682000.00.
        FormView report = searched("op cashflowcalc");
        assertEquals(Arrays.asList("loading: 计算中，请稍候。", "loading: hidden"), report.takeMessages());
        assertEquals("682000.00", row(report.getControl("spreadap"), 9).get(1));
    }

    @Test
    public void ar13AssistantOpensWithTheSettingOrSaysNoneIsSet() {
        searched("op gptsession");
        String call = DispatchServiceHelper.takeCalls().get(0);
        // The assistant is opened through a dispatched service call whose recorded text carries
        // the scheme, the period count and the selected process.
        assertTrue(call, call.startsWith("ai.gai.GaiService.sideBarInit[page") && call.contains("月度智能预测方案")
                && call.contains("预测未来6期") && call.contains("\"selectedProcessId\":\"801\""));
        // The setting record is changed in the store directly, so the next operation reads it
        // disabled and only tips.
        MemoryStore.query("cff_predictsetting").get(0).set("enable", "0");
        assertEquals(Collections.singletonList("tip: 集团尚未设置月报项下的智能预测方案，请先前往“预测模型>智能预测方案设置”进行设置。"),
                act("op gptsession").takeMessages());
    }

    @Test
    public void ar14PickedSimulationBillComesBackAndCounts() {
        // Row 0 of the bill list is picked and confirmed, so the bill number and its tag return to
        // the report.
        FormView report = searched("click predictbizdata", "pick operatebilllistap 0", "op confirm");
        assertEquals("SIM-001", report.getModel().getValue("predictbizdata"));
        assertTrue(report.getModel().getValue("predictbizdatabillno_TAG").toString().contains("\"operatebilllistap\":[931"));
        // D5 is row 4, column 3: the sales of the second period, which rise from 120000.00 to
        // 150000.00.
        assertEquals("30000 more sales in January", "150000.00", row(act("click reportfilterap").getControl("spreadap"), 4).get(3));
    }

    @Test
    public void ar15DrillToForecastDetailsAndRefusals() {
        // D5 holds a forecast amount with one detail, so the drill opens a list with exactly that
        // bill.
        FormView list = searched("select spreadap D5", "menu spreadap linkSearchForecastDetail");
        assertEquals(Collections.singletonList("FD-001"), ((ListView) list).getRows().stream().map(row -> row.getString("billno")).collect(Collectors.toList()));
        FormView report = act("close", "select spreadap B4", "menu spreadap linkSearchForecastDetail");
        assertEquals(Collections.singletonList("tip: 请选择非小计/合计的“数值类型”单元格进行联查，且对应预测项目应满足：流向为“流入/流出”；预测方法非“公式项”。"), report.takeMessages());
        // B3:F5 covers three rows by five columns, fifteen cells, more than the ten this drill
        // accepts.
        assertEquals(Collections.singletonList("tip: 一次仅支持选择小于或等于10个单元格数值操作“联查收支预测底稿”，请确认查询范围。"),
                act("select spreadap B3:F5", "menu spreadap linkSearchForecastDetail").takeMessages());
        assertEquals("the payments are formula-free but hold no detail", Collections.singletonList("tip: 所选单元格没有可联查的收支预测底稿。"),
                act("select spreadap F8", "menu spreadap linkSearchForecastDetail").takeMessages());
        // Without that permission record the drill stops with a tip and opens no list.
        MemoryStore.delete("perm_userperm", 11L);
        assertEquals(Collections.singletonList("tip: 无“收支预测底稿”的“查询”权限，请联系管理员。"),
                act("select spreadap D5", "menu spreadap linkSearchForecastDetail").takeMessages());
    }

    @Test
    public void ar16DrillFromAnOpeningBalanceToTheStockBalances() {
        // B3 is the first period's opening balance, whose drill lists the two seeded stock
        // balances.
        FormView list = searched("select spreadap B3", "menu spreadap linkSearchStockBalance");
        assertEquals(Arrays.asList("SB-002", "SB-003"), ((ListView) list).getRows().stream().map(row -> row.getString("billno")).collect(Collectors.toList()));
        assertEquals("January is still to come", Collections.singletonList("tip: 所选单元格没有可联查的存量资金余额。"),
                act("close", "select spreadap D3", "menu spreadap linkSearchStockBalance").takeMessages());
        // Two cells are selected, while this drill accepts one opening-balance cell only.
        assertEquals(Collections.singletonList("tip: 请选择当前或历史期间下的1个“期初额度”单元格进行联查，且应满足条件：非小计/合计单元格；预测项目的预测方法非“公式项”。"),
                act("select spreadap B3:C3", "menu spreadap linkSearchStockBalance").takeMessages());
    }

    @Test
    public void ar17DrillIntoTheMultiDimensionReport() {
        // Two adjacent cells of the sales row open the multi-dimension report with both currencies
        // and a scope passed as custom parameters.
        FormView multi = searched("select spreadap B5:C5", "menu spreadap linkSearchAnalyseReport");
        assertEquals("预测分析_集团", multi.getFormShowParameter().getCaption());
        assertEquals(Arrays.asList(2013L, 2014L), multi.getFormShowParameter().getCustomParam("predictcurrency"));
        assertTrue(multi.getFormShowParameter().getCustomParam("linkSearchSelectDimScope").toString().contains("2016"));
        FormView report = act("close", "select spreadap B4", "menu spreadap linkSearchAnalyseReport");
        assertEquals(Collections.singletonList("tip: 查询失败，请选择含“实际额度、预测额度”基础度量在内的非小计的数值操作多维查询分析。"), report.takeMessages());
        // A range down a column is refused, since the cells must follow each other in one row.
        assertEquals(Collections.singletonList("tip: 请选择同一行的连续单元格进行查询分析。"),
                act("select spreadap B5:B6", "menu spreadap linkSearchAnalyseReport").takeMessages());
        assertEquals(Collections.singletonList("tip: 暂不支持选择公式项预测项目的额度进行多维查询分析，请确认。"),
                act("select spreadap B9", "menu spreadap linkSearchAnalyseReport").takeMessages());
    }

    @Test
    public void ar18PredictionRecordCountsUntilThePredictionChanges() {
        // Choosing a prediction record shows its enable control, and the next search adds its
        // figures to the sheet.
        FormView report = searched("set predictionrecord 941");
        assertEquals(true, setting(report, "predictionrecordenable", "visible"));
        assertEquals("February's payments from the record", "90000.00", row(act("click reportfilterap").getControl("spreadap"), 7).get(5));
        // Changing the organisation clears the record, and the next search warns that the result
        // lacks those figures.
        report = act("set predictorg 2011");
        assertNull(report.getModel().getValue("predictionrecord"));
        assertEquals(Collections.singletonList("tip: 预测对象范围发生了变化，本次查询结果不含AI智能预测分析数据。"), act("click reportfilterap").takeMessages());
    }
}
