/*
 * Drives the multi-dimension search report through scripted user actions. Most tests seed the
 * analysis-report data, open and search the forecast analysis report, select cells B5:E5 of its
 * sheet, and follow the sheet's link menu into the multi-dimension report. They then check the
 * drilled report's filter, its grid and its member lookups. The drilled, rows and cells helpers
 * give every check the same starting view and compare the sheet as lists of strings. The order of
 * steps matters because the drill reads the report that the search step left open.
 */
package kd.tmc.cff.formplugin.analysereport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static kd.tmc.cff.formplugin.analysetpl.AnalyseSchemePreviewTest.row;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.spread.SpreadControl;
import kd.bos.mvc.form.FormView;
import kd.tmc.cff.UserActions;

/**
 * The multi-dimension query report drilled into from the forecast analysis report, on the seed of
 * examples/multidimreport.txt (the analysis report's), today being 2026-12-16.
 */
public class MultiDimSearchReportTest extends UserActions {

    /**
     * The seed step loads both seed files and fixes the current day, so the period columns fall on
     * the seeded figures.
     */
    private static final String[] SEED = {"seed examples/analysereport.seed.json", "seed examples/multidimreport.seed.json", "today 2026-12-16"};

    /**
     * The two predictcurrency ids set here must reappear in the drilled report's filter, as ar19
     * checks.
     */
    private static final String[] SEARCHED = {"open cff_analyse_report", "set predictcurrency [2013,2014]"};
    /**
     * The selected range decides which members the drilled report is limited to, which ar22's
     * lookups check.
     */
    private static final String[] DRILL = {"click reportfilterap", "select spreadap B5:E5", "menu spreadap linkSearchAnalyseReport"};

    /** Drilled from the sales receipts of December and January (forecast and actual), then the given actions. */
    private FormView drilled(String... more) {
        // The seed, search and drill steps run in this order because the drill acts on the
        // searched report; any extra actions then run on the drilled view.
        act(SEED);
        act(SEARCHED);
        act(DRILL);
        return act(more);
    }

    /** The sheet's rows from the third, the first five cells each. */
    private static List<List<String>> rows(FormView view) {
        SpreadControl spread = view.getControl("spreadap");
        // Starts at sheet row 2, past the two header rows, and keeps five cells per row so that
        // later columns stay out of the comparison; a row narrower than five cells would make
        // subList throw.
        return IntStream.range(2, spread.getRows().size()).mapToObj(row -> row(spread, row).subList(0, 5)).collect(Collectors.toList());
    }

    private static List<String> cells(String... cells) {
        return Arrays.asList(cells);
    }

    @Test
    public void ar19OpenedFromTheReportCopiesItsFilterAndSearchesByOrganization() {
        FormView multi = drilled();
        assertEquals(Arrays.asList(2013L, 2014L), AnalyseReportTest.ids(multi, "predictcurrency"));
        assertEquals("1011", multi.getModel().getValue("dimtype"));
        assertEquals(Arrays.asList("预测组织(1011)", "币别(1012)", "预测项目(1013)", "项目(1016)"), multi.getControl("dimtype").getSettings().get("comboItems"));
        assertEquals(true, multi.getControl("reportfilterap").getSettings().get("collapse"));
        assertTrue(multi.getPageCache().get("selectDimScope").contains("2016"));
        // The group row is the sum of the two companies: 100000 + 71000 = 171000 and 30000 + 14200
        // = 44200. The third column's 120000 comes from the east company alone.
        assertEquals(Arrays.asList(cells("集团", "171000.00", "44200.00", "120000.00", ""), cells("华东公司", "100000.00", "30000.00", "120000.00", ""),
                cells("华南公司", "71000.00", "14200.00", "", "")), rows(multi));
        // Opened directly, without a drill, the report has no data rows below its headers.
        assertEquals("opened on its own it stays empty", 0, rows(act("close", "close", "open cff_multidimsearchreport")).size());
    }

    @Test
    public void ar20SwitchingTheDimensionOrTheMembersSearchesAgain() {
        // Switching to dimension 1012 searches again, so the same figures are regrouped by
        // currency.
        FormView multi = drilled("set dimtype 1012");
        assertEquals("币别", multi.getControl("memberscope").getSettings().get("caption"));
        assertEquals(Arrays.asList(cells("人民币", "100000.00", "30000.00", "120000.00", ""), cells("美元", "71000.00", "14200.00", "", "")), rows(multi));
        assertEquals(Collections.singletonList(cells("美元", "71000.00", "14200.00", "", "")), rows(act("set memberscope [2014]")));
        // Members chosen under the currency dimension do not belong to 1011, so switching back
        // clears memberscope.
        assertTrue("members of another dimension are dropped", ((List<?>) act("set dimtype 1011").getModel().getValue("memberscope")).isEmpty());
    }

    @Test
    public void ar21SearchShowsTheSeededFiguresWithSimulationBillsEmptyRowsAndExport() throws Exception {
        act(SEED);
        act(SEARCHED);
        // Confirming the first operate bill from predictbizdata before the drill adds a simulation
        // bill, which lifts the east company's third column from 120000 to 150000.
        act("click predictbizdata", "pick operatebilllistap 0", "op confirm");
        FormView multi = act(DRILL);
        assertEquals("HD's January with the simulation bill", cells("华东公司", "100000.00", "30000.00", "150000.00", ""), rows(multi).get(1));
        // On the project dimension 项目乙 has no figures. Its sheet row (2 header rows + 1 = row
        // index 3) is hidden, yet rows still lists it.
        multi = act("set dimtype 1016", "op hideemptyrow");
        assertEquals(Arrays.asList(cells("项目甲", "", "", "120000.00", ""), cells("项目乙", "", "", "", "")), rows(multi));
        assertTrue(((SpreadControl) multi.getControl("spreadap")).getRows().get(3).isHidden());
        // The first message is "download: " followed by the file path, and the file name ends with
        // the report title and the dimension name.
        String download = act("op exportexcel").takeMessages().get(0);
        assertTrue(download, download.endsWith("资金预测分析表_项目.xlsx"));
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(download.substring("download: ".length()));
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            // Workbook row 2 is the first data row, and cell 3 is its fourth cell, so this reads
            // 项目甲's 120000.
            assertEquals(120000, workbook.getSheetAt(0).getRow(2).getCell(3).getNumericCellValue(), 0);
        }
        // With dimtype cleared, refresh only shows a tip and runs no search.
        assertEquals(Collections.singletonList("tip: 请先选择查询维度。"), act("set dimtype", "op refresh").takeMessages());
    }

    @Test
    public void ar22MemberLookupListsOnlyMembersUnderTheDrilledCells() {
        // Each lookup lists only the members under the drilled cells; for the forecast-item
        // dimension that leaves one item.
        assertEquals(Arrays.asList("JT", "HD", "HN"), listColumn(drilled("lookup memberscope"), "number"));
        assertEquals(Arrays.asList("CNY", "USD"), listColumn(act("close", "set dimtype 1012", "lookup memberscope"), "number"));
        assertEquals("the drilled item only", Collections.singletonList("S11"), listColumn(act("close", "set dimtype 1013", "lookup memberscope"), "number"));
    }
}
