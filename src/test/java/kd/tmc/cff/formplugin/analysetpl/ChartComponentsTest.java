/*
 * Covers the chart component editors opened from a new scheme's chart rows, and the factor dialog
 * opened from their data-setting cells. chart(row, ...) creates a scheme under system 101 and
 * clicks that row's chart cell, so the row's use type chooses the editor and its presets;
 * factors(...) goes one level deeper into the dialog. Many steps close the editor and click
 * another row of the same scheme, so the scheme's state carries over between them. The checks
 * cover presets, series caps, dimension limits, the parameters handed to the formula and condition
 * dialogs, and what a return hands back to the scheme.
 */
package kd.tmc.cff.formplugin.analysetpl;

import static kd.tmc.cff.formplugin.analysetpl.AnalyseSchemeTest.param;
import static kd.tmc.cff.formplugin.analysetpl.AnalyseSchemeTest.v;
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
import kd.tmc.cff.UserActions;

/** The chart component editors and the factor dialog (AT-24..AT-45). */
public class ChartComponentsTest extends UserActions {

    FormView chart(int row, String... more) {
        act(AnalyseSchemeTest.SEED, "list cff_analyse_scheme", "search bodysys 101", "op new", "click chart_dataset#" + row);
        return act(more);
    }

    static List<String> shown(FormView form, String field) {
        // Reads a column of the series rows of the tab currently shown.
        return AnalyseSchemeTest.rows(form, "seriesvalueentry_show", field);
    }

    static List<Object> ids(FormView form, String key) {
        // Reads a multi-select field on the form header rather than on an entry row.
        return form.getModel().getDataEntity().getDynamicObjectCollection(key).stream().map(row -> row.get("fbasedataid.id")).collect(Collectors.toList());
    }

    @Test
    public void componentIsSeededFromItsRow() {
        FormView form = chart(0);
        assertEquals("REVENUE_ANALYSE/REVENUE_ANALYSE/COMBINA_CHART/收支分析", v(form, "usetype") + "/" + v(form, "number") + "/" + v(form, "componenttype") + "/" + v(form, "name"));
        assertEquals("PERIOD/{\"type\":\"default\",\"value\":\"SelectWhenViewing\"}", v(form, "dim_x") + "/" + v(form, "dim_x_range"));
        assertEquals("[cff_forecast_detail] [2031, 2032]", ids(form, "datasouce") + " " + ids(form, "metrictypes"));
        // Row 7's editor offers the stock balance field among its value fields.
        assertTrue(chart(7).getControl("metricvalfield").getSettings().get("comboItems").toString().contains("余额(balance)"));
    }

    @Test
    public void customChartOffersTheForecastDetailFieldsAsValueFields() {
        // After row 4 is switched to CUSTOM, its editor reopens on the forecast detail source and
        // offers that source's fields.
        FormView custom = chart(4, "close", "set chart_usetype#4 CUSTOM", "click chart_dataset#4");
        assertEquals("[cff_forecast_detail]", ids(custom, "datasouce").toString());
        assertTrue(custom.getControl("metricvalfield").getSettings().get("comboItems").toString().contains("预测总额(totalforecastamt)"));
    }

    @Test
    public void returnedComponentIsRestoredAndAChangedUseTypeResetsIt() {
        // After beforereturn caches the component, reopening row 5 restores the text returned for
        // series row 2.
        FormView form = chart(5, "click datasetting_show#2", "return {\"expression\":\"[2015]\",\"expression_show\":\"[期初余额]\"}", "op beforereturn",
                "click chart_dataset#5");
        assertEquals("期初余额", v(form, "datasetting_show", 2));
        // After saving, a changed use type on row 2 reaches the editor as useTypeChange and resets
        // its head to the outflow preset.
        FormView inflow = act("close", "op beforesave", "set chart_usetype#2 TOTAL_OUTFLOW", "click chart_dataset#2");
        assertEquals("true/OUTFLOW/累计流出总额", param(inflow, "useTypeChange") + "/" + v(inflow, "indexitem_head") + "/" + v(inflow, "datasetting_head_show"));
    }

    @Test
    public void returnNeedsEverySeriesSettingThenHandsTheComponentBack() {
        // Row 6's preset series lack settings, so its return is refused and the editor stays open.
        // Row 0's presets are complete, so its return marks the row completed and caches the chart
        // under a key that ends in the row index.
        FormView liquidity = chart(6, "op beforereturn");
        assertEquals(Collections.singletonList("error: 请先完善“维度范围&统计数据设置”。"), liquidity.takeMessages());
        FormView scheme = act("close", "click chart_dataset#0", "op beforereturn");
        assertEquals("completed", v(scheme, "chart_setsts", 0));
        assertTrue(scheme.getPageCache().get("cache:analysescheme:newchart:0").contains("\"NET_INFLOW\""));
    }

    @Test
    public void presetSeriesAreKept() {
        // Preset row 1 cannot be deleted, while the added row 2 can.
        FormView form = chart(0, "click preset_show#1", "op deleteentry");
        assertEquals(Collections.singletonList("tip: 预置系列不支持删除。"), form.takeMessages());
        act("op newentry", "click preset_show#2", "op deleteentry");
        assertEquals(Arrays.asList("INFLOW", "OUTFLOW"), shown(form, "indexitems_show"));
    }

    @Test
    public void seriesOfEachChartAreCachedAndCappedAtFifteen() {
        FormView form = chart(0, "select tabap line_chart", "select tabap col_chart");
        assertEquals(Arrays.asList("INFLOW", "OUTFLOW"), shown(form, "indexitems_show"));
        // The cached series of every tab sit under the page id plus "seriesvalueentry", so the
        // line tab's NET_INFLOW is present while the column tab is shown.
        assertTrue(form.getPageCache().get(form.getPageId() + "seriesvalueentry").contains("NET_INFLOW"));
        for (int i = 0; i < 14; i++) {
            act("op newentry");
        }
        // 2 presets + 14 added = 16 rows, one over the cap of 15. Leaving the tab gives a tip, but
        // the rows are kept.
        act("select tabap line_chart");
        assertEquals(Collections.singletonList("tip: 指标项不可多于15个，请确认。"), form.takeMessages());
        assertEquals(16, form.getModel().getEntryRowCount("seriesvalueentry_show"));
    }

    @Test
    public void seriesDimensionsKeepTheSubjectAndAtMostThree() {
        // Unticking Subjects is refused, and four series dimensions exceed the cap of three; both
        // leave the value at Subjects.
        FormView form = chart(0, "op newentry", "set datasettingtag_show#2 x", "set leftseriesdim CUSTOM01", "set leftseriesdim Subjects,CUSTOM01,COMPANY,SETLTMENT");
        assertEquals(Arrays.asList("tip: 预测项目不允许取消勾选。", "tip: 系列维度最多可选3个，请检查。"), form.takeMessages());
        assertEquals("Subjects", v(form, "leftseriesdim"));
        act("set leftseriesdim Subjects,CUSTOM01");
        // Changing the series dimensions clears the tag on the added row 2 but keeps the preset
        // tag on row 0.
        assertEquals(Arrays.asList("{\"expressText\":\"每期流入合计\",\"multiDimCompute\":false}", ""), Arrays.asList(v(form, "datasettingtag_show", 0), v(form, "datasettingtag_show", 2)));
    }

    @Test
    public void dataSettingOpensTheFormulaOrTheFactorDialog() {
        FormView formula = chart(1, "click datasetting_show#0");
        // With Subjects as the only series dimension, the cell opens the subject formula form.
        assertEquals("cff_subjectformula 维度范围&统计数据设置 101 0 false", formula.getFormShowParameter().getFormId() + " " + formula.getFormShowParameter().getCaption()
                + " " + param(formula, "model") + " " + param(formula, "id") + " " + param(formula, "enableSeniorFunc"));
        FormView line = act("return {\"expression\":\"[2016]\",\"expressiondesc\":\"[销售收款]\"}");
        assertEquals("销售收款/{\"express\":\"[2016]\",\"expressText\":\"销售收款\",\"multiDimCompute\":false}", v(line, "datasetting_show", 0) + "/" + v(line, "datasettingtag_show", 0));
        // With two series dimensions, the same cell opens the factor dialog, and its seriesConfig
        // names one factor F1 over both dimensions.
        FormView factors = act("set leftseriesdim Subjects,CUSTOM01", "click datasetting_show#0");
        assertEquals("cff_dim_range_config 501 101", factors.getFormShowParameter().getFormId() + " " + param(factors, "predictModelId") + " " + param(factors, "bodySys"));
        assertEquals("{\"dimComputeInfo\":[{\"computeName\":\"F1\",\"dimCombinaList\":[{\"dimId\":1013,\"dimName\":\"预测项目\"},{\"dimId\":1016,\"dimName\":\"项目\"}]}],\"multiDimCompute\":false}",
                param(factors, "seriesConfig"));
    }

    @Test
    public void newSeriesRowsAreCustomOfTheShownChart() {
        FormView form = chart(0, "op newentry", "select tabap line_chart", "op newentry");
        // A new series row takes CUSTOM and the chart type of the tab shown, and gets a positive
        // entrykey.
        assertEquals("CUSTOM LINE_CHART", v(form, "indexitems_show", 1) + " " + v(form, "datatype_show", 1));
        assertTrue(form.getModel().getEntryRowEntity("seriesvalueentry_show", 1).getLong("entrykey") > 0);
        // On row 7's editor the added row follows its four presets, at index 4.
        assertEquals("CIRCLE_CHART", v(act("close", "click chart_dataset#7", "op newentry"), "datatype_show", 4));
    }

    @Test
    public void bizChartsPresetTheirSeriesAndHead() {
        FormView gap = chart(5);
        assertEquals(Arrays.asList("TOTAL_OUTFLOW", "TOTAL_INFLOW", "TOTAL_FUNDS"), shown(gap, "indexitems_show"));
        // The gap expression reads outflow minus inflow minus the opening balance.
        assertEquals("预测期内总流出-预测期内总流入-期初余额", v(gap, "bizmetricexpresstext_show"));
        FormView inflow = act("close", "click chart_dataset#2");
        assertEquals("INFLOW/total_amount/累计流入总额", v(inflow, "indexitem_head") + "/" + v(inflow, "periodvaltype") + "/" + v(inflow, "datasetting_head_show"));
        FormView funds = act("close", "click chart_dataset#4");
        assertEquals("EMPTY/period_begin", v(funds, "indexitem_head") + "/" + v(funds, "periodvaltype"));
    }

    @Test
    public void bizChartFollowsCashHoldingMainDimensionAndDataSource() {
        FormView gap = chart(5, "set cashflow true");
        // Turning on cashflow wraps the expression in parentheses and adds the lower cash holding
        // bound; two main dimensions clear the expression text.
        assertEquals("(预测期内总流出-预测期内总流入-期初余额)+最佳现金持有量下限", v(gap, "bizmetricexpresstext_show"));
        act("set maindim Subjects,CUSTOM01");
        assertEquals("", v(gap, "bizmetricexpresstext_show"));
        FormView custom = act("close", "set chart_usetype#4 CUSTOM", "click chart_dataset#4", "set datasouce [\"cff_stockbalance\"]");
        assertTrue(custom.getControl("metricvalfield").getSettings().get("comboItems").toString().contains("余额(balance)"));
    }

    @Test
    public void bizDataSettingLimitsSubjectsAndOperators() {
        FormView formula = chart(5, "click datasetting_show#2");
        // The gap's data setting allows only the + and - operators and a single subject, and the
        // returned text enters the expression in parentheses.
        assertEquals("[+, -] [2015]", param(formula, "computeItemRange") + " " + param(formula, "subjectIdRange"));
        FormView gap = act("return {\"expression\":\"[2015]\",\"expression_show\":\"[期初余额]\"}");
        assertEquals("预测期内总流出-预测期内总流入-(期初余额)", v(gap, "bizmetricexpresstext_show"));
        FormView head = act("close", "set chart_usetype#4 CUSTOM", "click chart_dataset#4", "click datasetting_head_show");
        // A custom chart's head setting is limited to three subjects.
        assertEquals("[2015, 2016, 2018]", String.valueOf(param(head, "subjectIdRange")));
        assertEquals("销售收款", v(act("return {\"expression\":\"[2016]\",\"expression_show\":\"[销售收款]\"}"), "datasetting_head_show"));
    }

    @Test
    public void circleChartPresetsTheFundKindsWithFilters() {
        FormView form = chart(7);
        // The four fund kinds each come with a preset filter. Row 2 filters on the billentity
        // name, and row 3's indexitems_show cell is locked.
        assertEquals(Arrays.asList("CURRENT_DEPOSIT", "FINANCE_DEPOSIT", "INVENTORY_NOTES", "OTHER_FUNDS"), shown(form, "indexitems_show"));
        assertEquals("来源业务单据.名称 在……中 ('应收票据')", v(form, "datasetting_show", 2));
        assertTrue(v(form, "datasettingtag_show", 2).contains("stockbalconfig.billentity.name"));
        assertEquals(Boolean.FALSE, form.getControl("indexitems_show").getSettings().get("enable#3"));
    }

    @Test
    public void circleConditionComesFromTheConditionDialog() {
        FormView dialog = chart(7, "click datasetting_show#1");
        // The condition dialog is built for the stock balance entity, and its exprTran is shown as
        // the row's setting.
        assertEquals("cff_abnormal_condition 适用条件 cff_stockbalance", dialog.getFormShowParameter().getFormId() + " " + dialog.getFormShowParameter().getCaption() + " " + param(dialog, "entitynumber"));
        assertTrue(param(dialog, "formula").toString().contains("\"in\"") && param(dialog, "functiontypes").toString().startsWith("<"));
        FormView form = act("return {\"exprTran\":\"余额 大于 0\",\"filterCondition\":{\"filterRow\":[]}}");
        assertEquals("余额 大于 0", v(form, "datasetting_show", 1));
        // Changing the series dimensions clears the settings of all four rows.
        act("set leftseriesdim Subjects");
        assertEquals("[, , , ]", shown(form, "datasetting_show").toString());
    }

    @Test
    public void combinedChartsPresetTheirColumns() {
        FormView revenue = chart(0);
        assertEquals("[INFLOW, OUTFLOW] [in, out]", shown(revenue, "indexitems_show") + " " + shown(revenue, "ways_show"));
        // Row 6's combined chart presets its own two columns.
        assertEquals(Arrays.asList("INVEST", "DEBT"), shown(act("close", "click chart_dataset#6"), "indexitems_show"));
    }

    @Test
    public void lineTabHasItsPresetsAlsoWhenNeverShown() {
        // Line-tab presets exist even when that tab is never shown, and a return still caches
        // them.
        assertEquals(Arrays.asList("NET_INFLOW"), shown(chart(0, "select tabap line_chart"), "indexitems_show"));
        assertEquals(Arrays.asList("CUR_PERIOD_WRONG"), shown(act("close", "click chart_dataset#6", "select tabap line_chart"), "indexitems_show"));
        act("close", "click chart_dataset#0", "op beforereturn");
        assertTrue(runner.current().getPageCache().get("cache:analysescheme:newchart:0").contains("NET_INFLOW"));
    }

    @Test
    public void liquidityChartMirrorsDimensionsAndLimitsSubjectsToFlows() {
        FormView form = chart(6, "set leftseriesdim Subjects,CUSTOM01");
        // The liquidity chart copies the left series dimensions to the right.
        assertEquals("Subjects,CUSTOM01", v(form, "rightseriesdim"));
        FormView dialog = act("click datasetting_show#0");
        // Its data setting is limited to two flow subjects.
        assertEquals("cff_dim_range_config [2016, 2018]", dialog.getFormShowParameter().getFormId() + " " + param(dialog, "subjectIdRange"));
    }

    @Test
    public void positionChartPresetsBalanceAndCashHoldingLimits() {
        FormView form = chart(1);
        assertEquals(Arrays.asList("PERIOD_END_BALANCE", "BEST_CASH_HOLD_TOP", "BEST_CASH_HOLD_LOW"), shown(form, "indexitems_show"));
        // Only the first preset computes the gap and only its cell is enabled, with FUNDS_GAP as
        // the target.
        assertEquals("[true, false, false] FUNDS_GAP", shown(form, "calcgap_show") + " " + v(form, "targetcomponent"));
        assertEquals("true false", form.getControl("calcgap_show").getSettings().get("enable#0") + " " + form.getControl("calcgap_show").getSettings().get("enable#1"));
    }

    @Test
    public void positionDataSettingOffersEndingSubjects() {
        assertEquals("[2019]", String.valueOf(param(chart(1, "click datasetting_show#0"), "subjectIdRange")));
    }

    @Test
    public void endingSubjectMustReachItsOpeningSubject() {
        // An ending subject whose formula lacks its opening subject is refused on return, and the
        // editor stays open. A flow subject passes, and control goes back to the scheme.
        FormView form = chart(1, "click datasetting_show#0", "return {\"expression\":\"[2019]\",\"expressiondesc\":\"[期末余额]\"}", "op beforereturn");
        assertEquals(Collections.singletonList("tip: 当前组件禁止选择公式中不包含对应期初的期末预测项目，请重新选择。"), form.takeMessages());
        assertEquals(form, runner.current());
        act("click datasetting_show#0", "return {\"expression\":\"[2016]\",\"expressiondesc\":\"[销售收款]\"}", "op beforereturn");
        assertEquals("cff_analyse_scheme", runner.current().getFormShowParameter().getFormId());
    }

    FormView factors(String... more) {
        // Opens the factor dialog for series row 2, which is added after Subjects and CUSTOM01
        // become the series dimensions.
        chart(0, "op newentry", "set leftseriesdim Subjects,CUSTOM01", "click datasetting_show#2");
        return act(more);
    }

    @Test
    public void factorDialogNamesItsColumnsAndLimitsMembers() {
        FormView dialog = factors();
        // Columns 1 and 2 are headed by the two series dimensions, and column 3 is hidden because
        // there is no third dimension.
        assertEquals("预测项目 项目 false", dialog.getControl("statisentry").getSettings().get("member1.header") + " "
                + dialog.getControl("statisentry").getSettings().get("member2.header") + " " + dialog.getControl("member3").getSettings().get("visible"));
        assertEquals(Arrays.asList("S00", "S01", "S02", "S09"), ((ListView) act("lookup member1#0")).getRows().stream().map(row -> row.getString("number")).collect(Collectors.toList()));
        assertEquals(2, ((ListView) act("close", "lookup member2#0")).getRows().size());
    }

    @Test
    public void factorsAreNumberedAndNamedInTheExpression() {
        FormView dialog = factors("set member1#0 2016", "set member2#0 2021", "op newentry", "set member1#1 2018", "set member2#1 2021");
        // Factors are numbered in row order, so the second row is F2.
        assertEquals("F2", v(dialog, "computename", 1));
        FormView formula = act("click expression");
        assertEquals("取值因子 计算表达式", param(formula, "rootname") + " " + formula.getFormShowParameter().getCaption());
        assertTrue(param(formula, "treenodelist").toString().contains("\"number\":\"采购付款|项目甲\""));
        act("return {\"expression\":\"[F1]-[F2]\",\"expressiondesc\":\"[F1]-[F2]\",\"computeNameList\":\"F1,F2\"}");
        // The description swaps each factor for its members joined by "|", and changing a member
        // updates it.
        assertEquals("销售收款|项目甲-采购付款|项目甲", v(dialog, "expressiondesc"));
        act("set member2#1 2022");
        assertEquals("销售收款|项目甲-采购付款|项目乙", v(dialog, "expressiondesc"));
    }

    @Test
    public void reopenedFactorsKeepEachMemberUnderItsDimension() {
        factors("set member1#0 2016", "set member2#0 2021", "op newentry", "set member2#1 2022", "set expression [F1]", "op confirm");
        FormView dialog = act("click datasetting_show#2");
        // A row that sets only its second member reopens with member1 empty, so the value is not
        // moved into the first column.
        assertEquals(Arrays.asList(null, 2022L), Arrays.asList(dialog.getModel().getValue("member1", 1),
                ((DynamicObject) dialog.getModel().getValue("member2", 1)).getPkValue()));
    }

    @Test
    public void confirmNeedsMembersAndOneCombinationBesidesSubjects() {
        FormView dialog = factors("set member1#0 2016", "set expression [F1]", "op confirm");
        // Confirm is refused while F1 has no member for a series dimension, and succeeds once one
        // is set, storing multiDimCompute true.
        assertEquals(Collections.singletonList("tip: 请先设置取值因子“F1”的维度成员范围。"), dialog.takeMessages());
        FormView form = act("set member2#0 2021", "op confirm");
        assertTrue(v(form, "datasettingtag_show", 2).contains("\"multiDimCompute\":true"));
        FormView gap = chart(5, "set maindim Subjects,CUSTOM01", "click datasetting_show#2", "set member1#0 2015", "set member2#0 2021", "op newentry",
                "set member1#1 2016", "set member2#1 2022", "set expression [F1]+[F2]", "op confirm");
        // On the gap chart, factors whose subject members differ are refused on confirm.
        assertTrue(gap.takeMessages().get(0).startsWith("tip: 保存失败，当前业务指标的取值因子配置项中，当预测项目成员不一致时"));
    }
}
