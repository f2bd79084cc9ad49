/*
 * Checks the scheme form's preview operation. A scheme with a valid board opens a preview form in
 * a new main tab, embeds its board form in the tab panel and lays the scheme's dimensions and
 * metrics into a report sheet. A scheme whose board is missing stays on the scheme form with an
 * error. The public row helper flattens one sheet row into strings, and the multi-dimension report
 * test reuses it.
 */
package kd.tmc.cff.formplugin.analysetpl;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.form.ShowType;
import kd.bos.form.spread.SpreadControl;
import kd.bos.mvc.form.FormView;
import kd.tmc.cff.UserActions;

/** Previewing a saved analysis scheme: the board tab and the report tab. */
public class AnalyseSchemePreviewTest extends UserActions {

    private static final String SEED = "seed examples/analysereport.seed.json";

    /**
     * Returns one string per column up to getColCount. A cell covered by a merge reads "~", a null
     * value reads "", and any other value uses toString. For example, a header spanning two
     * columns reads "预测期间", "~".
     */
    public static List<String> row(SpreadControl spread, int row) {
        List<String> cells = new ArrayList<>();
        for (int col = 0; col < spread.getColCount(); col++) {
            SpreadControl.SpreadCell cell = spread.getCell(row, col);
            cells.add(cell.isCovered() ? "~" : cell.getValue() == null ? "" : cell.getValue().toString());
        }
        return cells;
    }

    private FormView preview(String schemeId) {
        // The returned view is whichever form is current after the preview: the preview form, or
        // the scheme form when the preview is refused.
        return act(SEED, "edit cff_analyse_scheme " + schemeId, "op preview");
    }

    @Test
    public void at21PreviewOpensTheSavedSchemeInANewTab() {
        FormView preview = preview("711");
        assertEquals("cff_analscm_preview", preview.getFormShowParameter().getFormId());
        assertEquals("“AS01”分析方案预览", preview.getFormShowParameter().getCaption());
        assertEquals(ShowType.MainNewTabPage, preview.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("711", preview.getFormShowParameter().getCustomParam("analyse_scheme_id"));
    }

    @Test
    public void at21SchemeWithoutItsBoardIsRefused() {
        FormView scheme = preview("713");
        assertEquals("cff_analyse_scheme", scheme.getFormShowParameter().getFormId());
        assertEquals(Collections.singletonList("error: 当前预测分析方案关联的“大屏看板（LB-09）”不存在，请检查预测分析方案配置。"), scheme.takeMessages());
    }

    @Test
    public void at22BoardTabShowsTheBoardFormInTheTabPanel() {
        FormView preview = preview("711");
        // Takes the board as the most recently opened view, which holds only if the board opens
        // after the preview.
        FormView board = FormView.getOpenViews().get(FormView.getOpenViews().size() - 1);
        assertEquals("gbs_rp_design_show", board.getFormShowParameter().getFormId());
        assertEquals(preview, board.getParentView());
        assertEquals("tabpanel", board.getFormShowParameter().getOpenStyle().getTargetKey());
        // Compares the map's toString output, so the keys, their values and their order must all
        // match.
        assertEquals("{preview=true, appnum=gbs, permitemid=47150e89000000ac, configtag=LB-01, entityname=gbs_rp_design_show, schemeId=711}",
                board.getFormShowParameter().getCustomParams().toString());
    }

    @Test
    public void at23ReportTabShowsTheSchemesDimensionsAndMetrics() {
        FormView preview = preview("711");
        assertEquals("资金预测分析表", preview.getControl("tabreport").getSettings().get("text"));
        SpreadControl spread = preview.getControl("spreadap");
        // Row 0 holds the row-dimension caption and the column-dimension caption, which spans both
        // metric columns. Row 1 is covered under the row caption and names the metrics. Item rows
        // run from row 2 to row 9.
        assertEquals(Arrays.asList("预测项目", "预测期间", "~"), row(spread, 0));
        assertEquals(Arrays.asList("~", "预测金额", "实际金额"), row(spread, 1));
        assertEquals(Arrays.asList("期初余额", "", ""), row(spread, 2));
        assertEquals(Arrays.asList("期末余额", "", ""), row(spread, 9));
        // The frozen setting pins one column and two rows, matching the header block.
        assertEquals("{\"col\":1,\"flc\":\"#666666\",\"row\":2,\"trailingCol\":0,\"trailingRow\":0}", spread.getSettings().get("frozen").toString());
        // Ten rows by three columns is the size of the sheet checked above: rows 0 to 9 and
        // columns 0 to 2.
        assertEquals("the next render deletes these", "10x3", preview.getPageCache().get("cache:book:row") + "x" + preview.getPageCache().get("cache:book:col"));
        spread = preview("712").getControl("spreadap");
        // Scheme 712 adds a second row dimension: the item shows in row 4 beside its first
        // project, and row 5's first cell is covered because the item spans both project rows.
        assertEquals(Arrays.asList("经营流入", "项目甲", ""), row(spread, 4));
        assertEquals(Arrays.asList("~", "项目乙", ""), row(spread, 5));
    }
}
