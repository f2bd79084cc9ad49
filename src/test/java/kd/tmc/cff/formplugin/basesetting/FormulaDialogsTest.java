/*
 * Drives the metric formula dialog and the forecast-item formula dialog through scripted user
 * actions, then checks their tree nodes, field values, messages and returned data. Each test opens
 * a dialog with metric or subject, which run the seed action first so every case starts from the
 * same stored records. Further clicks, field sets and operations go through act, and the
 * assertions read the dialog's model afterwards. The metric dialog writes bracketed ids and
 * describes them by name. The forecast-item dialog also shows item numbers in expression_show and
 * maps them back to ids in expression.
 */
package kd.tmc.cff.formplugin.basesetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.tmc.cff.UserActions;

/** The metric and forecast-item formula dialogs of system S01. */
public class FormulaDialogsTest extends UserActions {

    /**
     * Action that loads the formula-rules seed; passing it first to act resets the stores so each
     * test sees the same models, metrics and items.
     */
    private static final String SEED = "seed examples/formularules.seed.json";
    /**
     * Single message both dialogs give for a malformed expression; its own text names consecutive
     * operators, unpaired brackets and empty brackets as the causes.
     */
    private static final String INVALID = "请检查表达式的正确性。可能出现的情况包括：连续的算术符号、“[]”不成对出现、“[]”中包含的内容为空。";

    /**
     * Opens the metric dialog for model 101 and metric 2055 with only 2051 and 2052 enabled,
     * prefilled with the expression; the expression is spliced into the JSON unescaped, so it must
     * hold no quote or backslash.
     */
    private FormView metric(String expression) {
        return act(SEED, "open cff_metricformula {\"model\": 101, \"id\": 2055, \"enableIds\": \"[2051, 2052]\", \"expression\": \""
                + expression + "\"}");
    }

    /**
     * Params are raw JSON members placed after the model, so callers write their own escaping, as
     * the tree-node test does with triple backslashes.
     */
    private FormView subject(String params) {
        return act(SEED, "open cff_subjectformula {\"model\": 101, " + params + "}");
    }

    private static Object value(FormView view, String field) {
        return view.getModel().getValue(field);
    }

    /**
     * Reads the tree's nodes setting, which the assertions compare with a text rendering: the
     * root, children in brackets, and "(grey)" after a disabled node.
     */
    private static Object nodes(FormView view, String tree) {
        return view.getControl(tree).getSettings().get("nodes");
    }

    @Test
    public void metricDialogOffersBaseForecastMetricsGreyingThoseNotEnabled() {
        FormView dialog = metric("[2051]");
        // Enabled ids 2051 and 2052 are 预测金额 and 实际金额, so only 调整金额 and the root are greyed.
        assertEquals("指标项 (grey) [预测金额, 实际金额, 调整金额 (grey)]", nodes(dialog, "accounttreeviewap"));
        assertEquals("表达式符号 [计算符号 [+, -, *, /, (, )]]", nodes(dialog, "calcctreeviewap"));
        assertEquals("[2051]", value(dialog, "expression"));
    }

    @Test
    public void metricClicksAppendEnabledMetricsAndSymbolsOnly() {
        FormView dialog = metric("[2051]");
        // Clicks on the greyed 调整金额, the root 指标项 and the group 计算符号 append nothing; only "-" and
        // 实际金额 do, turning [2051] into [2051]-[2052].
        act("click calcctreeviewap -", "click accounttreeviewap 调整金额", "click accounttreeviewap 指标项",
                "click calcctreeviewap 计算符号", "click accounttreeviewap 实际金额");
        assertEquals("[2051]-[2052]", value(dialog, "expression"));
        assertEquals("[预测金额]-[实际金额]", value(dialog, "expressiondesc"));
    }

    @Test
    public void metricChangesAreCheckedAndDescribed() {
        FormView dialog = metric("");
        // Every set rebuilds the description by swapping each [id] for its metric name while
        // keeping operators, brackets and literals.
        act("set expression [2051]*([2052]-[2051])/2");
        assertEquals("[预测金额]*([实际金额]-[预测金额])/2", value(dialog, "expressiondesc"));
        // An id with no metric replaces the whole description with a not-found message naming
        // 2099.
        act("set expression [2051]+[2099]");
        assertEquals("ID：2099对应的度量指标项不存在，请删除。", value(dialog, "expressiondesc"));
        // Cases cover a doubled sign, mixed signs, empty brackets, an unclosed parenthesis, an
        // operator before a closing one, adjacent operands and an unclosed square bracket.
        for (String wrong : Arrays.asList("[2051]++[2052]", "[2051]*/[2052]", "[2051]+[]", "[2051]+([2052]", "([2051]+)*[2052]", "[2051][2052]", "[2051")) {
            // Resetting to a valid [2051] first makes each wrong value arrive as a change from a
            // good expression rather than from the previous bad one.
            act("set expression [2051]", "set expression " + wrong);
            // The invalid message lands in expressiondesc_tag here, not in expressiondesc.
            assertEquals(wrong, INVALID, value(dialog, "expressiondesc_tag"));
        }
        act("set expression ([2051])+([2052])");
        assertEquals("([预测金额])+([实际金额])", value(dialog, "expressiondesc"));
        // "[2051]" is 6 characters and 998 copies of "+1" add 1996, giving 2002, just over the
        // 2000 limit, so the dialog reports an error and keeps [2051].
        act("set expression [2051]", "set expression [2051]" + String.join("", Collections.nCopies(998, "+1")));
        assertEquals(Collections.singletonList("error: 公式长度小于等于2000个字符。"), dialog.takeMessages());
        assertEquals("[2051]", value(dialog, "expression"));
    }

    @Test
    public void metricConfirmRefusesATrailingSignThenReturnsTheFormula() {
        FormView dialog = metric("[2051]+[2052]");
        // A trailing sign passes the change but fails the confirm check: an error is shown and the
        // dialog stays open.
        act("set expression [2051]-", "op comfirm");
        assertEquals(Collections.singletonList("error: " + INVALID), dialog.takeMessages());
        assertFalse(dialog.isClosed());
        act("set expression [2051]-[2052]", "op comfirm");
        assertTrue(dialog.isClosed());
        // The return data is a map holding the id expression and its name description.
        Map<?, ?> returned = (Map<?, ?>) dialog.getReturnData();
        assertEquals("[2051]-[2052]", returned.get("expression"));
        assertEquals("[预测金额]-[实际金额]", returned.get("expressiondesc"));
    }

    @Test
    public void subjectDialogShowsItemsAndTheGivenFormulaByNumberAndName() {
        // The given [2016]-[2018] appears as numbers S01 and S02 and as names; enableSeniorFunc
        // adds the 数学函数 group and rootname renames the tree root.
        FormView dialog = subject("\"id\": 2019, \"express\": \"[2016]-[2018]\", \"enableSeniorFunc\": true, \"rootname\": \"项目\"");
        assertEquals("项目 [期初余额, 销售收款, 采购付款]", nodes(dialog, "accounttreeviewap"));
        assertEquals("表达式符号 [计算符号 [+, -, *, /, (, )], 数学函数 [ABS, MAX, MIN, ROUND]]", nodes(dialog, "calcctreeviewap"));
        assertEquals("[S01]-[S02]", value(dialog, "expression_show"));
        assertEquals("[销售收款]-[采购付款]", value(dialog, "expressiondesc"));
        // With editable false the expression control is disabled and a click on an item appends
        // nothing, leaving the expression empty.
        dialog = act("close", "open cff_subjectformula {\"model\": 101, \"id\": 2019, \"editable\": false}", "click accounttreeviewap 期初余额");
        assertEquals(false, dialog.getControl("expression").getSettings().get("enable"));
        assertEquals("", value(dialog, "expression"));
    }

    @Test
    public void subjectClicksAppendNumbersFunctionsAndOnlyAllowedSymbols() {
        FormView dialog = subject("\"id\": 2019, \"enableSeniorFunc\": true");
        // Trace: 销售收款 gives [2016], "*" appends, ABS appends "ABS(", 期初余额 gives [2015] and ")"
        // closes it, yielding [2016]*ABS([2015]).
        act("click accounttreeviewap 销售收款", "click calcctreeviewap *", "click calcctreeviewap ABS",
                "click accounttreeviewap 期初余额", "click calcctreeviewap )");
        assertEquals("[2016]*ABS([2015])", value(dialog, "expression"));
        assertEquals("[S01]*ABS([S00])", value(dialog, "expression_show"));
        // computeItemRange allows only + and -, so "*" draws a tip and is not appended; with
        // enableShowNumber false, expression_show holds ids rather than numbers.
        dialog = act("close", "open cff_subjectformula {\"model\": 101, \"id\": 2019, \"enableShowNumber\": false, \"computeItemRange\": [\"+\", \"-\"]}",
                "click accounttreeviewap 期初余额", "click calcctreeviewap *");
        assertEquals(Collections.singletonList("tip: 当前业务指标的计算公式不支持除了“+、-”之外的表达式运算。"), dialog.takeMessages());
        assertEquals("[2015]", value(dialog, "expression_show"));
        // enableIds [2016] leaves 期初余额 (2015) unclickable, so the expression stops at "[2016]+".
        dialog = act("close", "open cff_subjectformula {\"model\": 101, \"id\": 2019, \"enableIds\": \"[2016]\"}",
                "click accounttreeviewap 销售收款", "click calcctreeviewap +", "click accounttreeviewap 期初余额");
        assertEquals("[2016]+", value(dialog, "expression"));
    }

    @Test
    public void subjectChangesAreCheckedForSignsBracketsAndCircles() {
        FormView dialog = subject("\"id\": 2019");
        // The same malformed forms written with item numbers; here the message appears in
        // expressiondesc itself.
        for (String wrong : Arrays.asList("[S01]*/[S02]", "([S01]-[S02]", "[S01])-([S02]", "[S01][S02]")) {
            act("set expression_show " + wrong);
            assertEquals(wrong, INVALID, value(dialog, "expressiondesc"));
        }
        // Numbers S01 and S02 map to ids 2016 and 2018 in expression and to names in the
        // description, while the literal 2 passes through.
        act("set expression_show ([S01]+[S02])*2");
        assertEquals("([2016]+[2018])*2", value(dialog, "expression"));
        assertEquals("([销售收款]+[采购付款])*2", value(dialog, "expressiondesc"));
        // Item 2016 (销售收款) cannot use 经营净流量 because that item's formula already contains 销售收款; the
        // check runs on a tree click.
        dialog = act("close", "open cff_subjectformula {\"model\": 101, \"id\": 2016, \"enableShowNumber\": false}", "click accounttreeviewap 经营净流量");
        String circle = "循环公式校验不通过：所选预测项目的计算公式中包含当前“销售收款”预测项目。";
        assertEquals(circle, value(dialog, "expressiondesc"));
        // The same circular check runs when the formula is typed by number, and again when S03
        // only appears as a function argument.
        dialog = act("close", "open cff_subjectformula {\"model\": 101, \"id\": 2016}", "set expression_show [S03]");
        assertEquals("numbers shown", circle, value(dialog, "expressiondesc"));
        act("set expression_show 2*MAX([S02],[S03])");
        assertEquals(circle, value(dialog, "expressiondesc"));
    }

    @Test
    public void subjectConfirmReturnsIdsAndNamesOrRefuses() {
        FormView dialog = subject("\"id\": 2019");
        // Unlike the metric dialog, the forecast-item dialog reports a trailing sign on confirm as
        // a tip, not an error.
        act("set expression_show [S01]-", "op comfirm");
        assertEquals(Collections.singletonList("tip: " + INVALID), dialog.takeMessages());
        act("set expression_show [S01]-[S02]", "op comfirm");
        assertTrue(dialog.isClosed());
        Map<?, ?> returned = (Map<?, ?>) dialog.getReturnData();
        assertEquals("[2016]-[2018]", returned.get("expression"));
        assertEquals("[销售收款]-[采购付款]", returned.get("expressiondesc"));
    }

    @Test
    public void subjectDialogOnGivenNodesRefusesUnknownFactorsAndReturnsThem() {
        // treenodelist replaces the item tree with factors A and B; A carries a display name in
        // expression_name_show, and B carries only a number.
        FormView dialog = subject("\"id\": 9, \"treenodelist\": \"[{\\\"id\\\":\\\"A\\\",\\\"parentid\\\":\\\"0\\\",\\\"text\\\":\\\"因子A\\\","
                + "\\\"data\\\":{\\\"expression_name_show\\\":\\\"因子A\\\"}},{\\\"id\\\":\\\"B\\\",\\\"parentid\\\":\\\"0\\\",\\\"text\\\":\\\"因子B\\\","
                + "\\\"data\\\":{\\\"number\\\":\\\"B\\\"}}]\"");
        // C is not among the given nodes, so the description becomes a not-found message naming C.
        act("set expression_show [A]+[C]");
        assertEquals("当前设置的C取值因子不存在，请删除。", value(dialog, "expressiondesc"));
        // Setting expression_show after the click replaces whatever the click appended.
        act("click accounttreeviewap 因子A", "set expression_show [A]*[B]", "op comfirm");
        Map<?, ?> returned = (Map<?, ?>) dialog.getReturnData();
        // A is returned under its display name and B under its number; computeNameList keeps the
        // ids in formula order.
        assertEquals("[因子A]*[B]", returned.get("expression_show"));
        assertEquals("[\"A\",\"B\"]", returned.get("computeNameList"));
    }
}
