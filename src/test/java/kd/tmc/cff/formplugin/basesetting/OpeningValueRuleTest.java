/*
 * Covers the opening-value rule list and form of S01 and the dialogs the form opens: dimension
 * combination, value match rule, custom plugin and condition editor. Tests run actions through act
 * on the formulas seed and inspect list columns, page caches, control settings and model values.
 * newRule builds a new rule whose combination is the first member, and rows flattens an entry
 * column into strings. OpeningMatchRuleTest shares rows.
 */
package kd.tmc.cff.formplugin.basesetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tmc.cff.UserActions;

/** The opening-value rule list and form of system S01, and the value match-rule dialog it opens. */
public class OpeningValueRuleTest extends UserActions {

    private static final String SEED = "seed examples/formularules.seed.json";
    /**
     * A "return" action that hands the open condition editor a result with one filter row and
     * display text; the doubled escaping keeps the JSON inside a quoted action argument.
     */
    private static final String CONDITION = "return \"{\\\"filterCondition\\\":{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billno\\\"}]},"
            + "\\\"exprTran\\\":\\\"单据编号 包含 BZ\\\"}\"";

    /** A new rule of S01 whose dimension combination is the opening balance item. */
    private FormView newRule() {
        // Seed, list, new rule, open the combination dialog, look up members on row 0, pick the
        // first and confirm.
        return act(SEED, "list cff_openingvaluerule", "op new", "click dimcombina_text", "lookup member#0", "pick 0", "op btnok");
    }

    /**
     * Reference cells (DynamicObject) give their number, all others their string value;
     * package-visible so the match-rule test can reuse it.
     */
    static List<String> rows(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream()
                .map(row -> row.get(field) instanceof DynamicObject ? row.getDynamicObject(field).getString("number") : row.getString(field))
                .collect(Collectors.toList());
    }

    private static Object value(FormView view, String field) {
        return view.getModel().getValue(field);
    }

    @Test
    public void listShowsCombinationNamesAndThePluginAsExpression() {
        FormView list = act(SEED, "list cff_openingvaluerule");
        assertEquals(Arrays.asList("人民币", "期初余额/美元"), listColumn(list, "dimcombina_text"));
        // Formula rules show "combination=items joined by their operators"; plugin rules show
        // "description/class name".
        assertEquals(Arrays.asList("人民币=活期+定期", "理财取数/kd.tmc.cff.opening.WealthPlugin"), listColumn(list, "expression"));
    }

    @Test
    public void listShowsPermittedSystemsRulesUnlessALinkSearchChild() {
        FormView list = act(SEED, "list cff_openingvaluerule");
        assertEquals(Arrays.asList("OV01", "OV02"), listColumn(list, "number"));
        // The list caches the permitted system ids under bodysys.id.
        assertEquals("[101]", list.getPageCache().get("bodysys.id"));
        ListShowParameter child = new ListShowParameter();
        child.setBillFormId("cff_openingvaluerule");
        // Opened as a link-search child with no parent, the list drops the system scope, shows
        // OV03 too, and hides the new button.
        child.setCustomParam("param_from_link_search_child", true);
        list = FormView.show(child, null);
        assertEquals(Arrays.asList("OV01", "OV02", "OV03"), listColumn(list, "number"));
        assertEquals(false, list.getControl("tblnew").getSettings().get("visible"));
    }

    @Test
    public void newIsRefusedWithoutASystem() {
        // Clearing the system search leaves no system, so new is refused and the list stays the
        // current view.
        FormView list = act(SEED, "list cff_openingvaluerule", "search bodysys", "op new");
        assertEquals(Collections.singletonList("tip: 请先选择体系。"), list.takeMessages());
        assertEquals(list, runner.current());
    }

    @Test
    public void newRuleTakesTheChosenSystem() {
        FormView rule = act(SEED, "list cff_openingvaluerule", "search bodysys 101", "op new");
        assertEquals("S01", ((DynamicObject) value(rule, "bodysys")).getString("number"));
    }

    @Test
    public void savedRuleShowsItsTextsAndIsLockedWhenEnabled() {
        // Rule 501 is enabled: texts are rebuilt from stored data without marking the model dirty,
        // and the entry and save button are locked.
        FormView rule = act(SEED, "edit cff_openingvaluerule 501");
        assertEquals("人民币", value(rule, "dimcombina_text"));
        assertEquals("“预测组织“ 等于 “资金组织“ and “预测金额“ 等于 “余额“", value(rule, "h_valuematchconfig_text"));
        assertEquals(Arrays.asList("单据编号 包含 HQ", ""), rows(rule, "expressentry", "calacondition_text"));
        assertFalse(rule.getModel().getDataChanged());
        assertEquals(false, rule.getControl("expressentry").getSettings().get("enable"));
        assertEquals(false, rule.getControl("bar_save").getSettings().get("visible"));
        rule = act("close", "edit cff_openingvaluerule 502");
        assertEquals("理财取数/kd.tmc.cff.opening.WealthPlugin", value(rule, "customplugin_text"));
        // 502's name control carries no enable setting, so it is not locked.
        assertNull(rule.getControl("name").getSettings().get("enable"));
        rule = act("close", "edit cff_openingvaluerule 503");
        assertEquals("美元/华南公司", value(rule, "dimcombina_text"));
    }

    @Test
    public void orgLookupListsTheSystemsOrganizationsOnly() {
        // The org lookup lists only organizations of the rule's system, HD and HN; a rule opened
        // without a system gets an empty list.
        FormView lookup = act(SEED, "edit cff_openingvaluerule 502", "op neworgentry", "lookup org#0");
        assertEquals(Arrays.asList("HD", "HN"), listColumn(lookup, "number"));
        lookup = act("close", "close", "open cff_openingvaluerule", "op neworgentry", "lookup org#0");
        assertTrue(((ListView) lookup).getRows().isEmpty());
    }

    @Test
    public void dataSourceDecidesWhatMustBeFilledAndClearsTheOther() {
        // Data source 2 clears calculation names and makes the plugin mandatory, while data source
        // 1 clears both plugin fields and makes the formula mandatory.
        FormView rule = act(SEED, "edit cff_openingvaluerule 501", "op newentry", "set datasource 2");
        assertEquals(Collections.singletonList(""), rows(rule, "expressentry", "calaname"));
        assertEquals(true, rule.getControl("customplugin_text").getSettings().get("mustInput"));
        assertEquals(false, rule.getControl("expressentry").getSettings().get("mustInput:calaname"));
        rule = act("close", "edit cff_openingvaluerule 502", "set datasource 1");
        assertEquals("", value(rule, "customplugin_tag"));
        assertEquals("", value(rule, "customplugin_text"));
        assertEquals(true, rule.getControl("expressentry").getSettings().get("mustInput:calaformula"));
    }

    @Test
    public void combinationDialogSetsTheCombinationAndAChangeDropsTheMatchRule() {
        FormView rule = newRule();
        assertEquals("期初余额", value(rule, "dimcombina_text"));
        assertEquals("[1013]", rule.getPageCache().get("dimcombina.commonlist"));
        // The rule is disabled from the list before 501 is edited; changing its combination to the
        // second member empties the match-config tag.
        rule = act("close", "pick 0", "op disable", "edit cff_openingvaluerule 501", "click dimcombina_text", "lookup member#0", "pick 1", "op btnok");
        assertEquals("美元", value(rule, "dimcombina_text"));
        assertEquals("", value(rule, "h_valuematchconfig_tag"));
    }

    @Test
    public void matchRuleNeedsACombinationAndOpensReadOnlyOnAnEnabledRule() {
        // Without a combination the match dialog does not open and a tip asks for one.
        FormView rule = act(SEED, "list cff_openingvaluerule", "op new", "click h_valuematchconfig_text");
        assertEquals(Collections.singletonList("tip: 请先设置基本信息的“适用维度组合”范围。"), rule.takeMessages());
        FormView dialog = act("close", "edit cff_openingvaluerule 501", "click h_valuematchconfig_text");
        // On an enabled rule the dialog opens in VIEW status, with rows only for ORG and M01.
        assertEquals(OperationStatus.VIEW, dialog.getFormShowParameter().getStatus());
        assertEquals(Arrays.asList("ORG", "M01"), rows(dialog, "entryentity", "dimname"));
    }

    @Test
    public void customPluginDialogSetsTextAndJson() {
        // The plugin dialog writes "description/class" to the text and value fields and a JSON
        // object with the class and description to the tag.
        FormView rule = act(SEED, "edit cff_openingvaluerule 502", "click customplugin_text", "set classname a.Fx", "set description 外币", "op confirm");
        assertEquals("外币/a.Fx", value(rule, "customplugin_text"));
        assertEquals("外币/a.Fx", value(rule, "customplugin"));
        assertEquals("{\"pluginAddress\":\"a.Fx\",\"pluginDesc\":\"外币\"}", value(rule, "customplugin_tag"));
    }

    @Test
    public void conditionEditorGetsTheBalanceFieldsAndItsConditionComesBackOntoTheRow() {
        FormView editor = act(SEED, "edit cff_openingvaluerule 502", "set calaname#0 活期", "click calacondition_text");
        Map<String, Object> params = editor.getFormShowParameter().getCustomParams();
        // The editor receives the balance entity, a tree-node JSON with its fields, and an XML
        // function-type list.
        assertEquals("cff_stockbalance", params.get("entitynumber"));
        assertTrue(params.get("treenodes").toString().contains("\"id\":\"balance\",\"parentid\":\"cff_stockbalance\",\"text\":\"余额\""));
        assertTrue(params.get("functiontypes").toString().startsWith("<FunctionTypes>"));
        FormView rule = act(CONDITION);
        assertEquals(Collections.singletonList("单据编号 包含 BZ"), rows(rule, "expressentry", "calacondition_text"));
        // A returned condition with an empty filter row list leaves the row's earlier condition
        // text in place.
        act("click calacondition_text", "return \"{\\\"filterCondition\\\":{\\\"filterRow\\\":[]}}\"");
        assertEquals(Collections.singletonList("单据编号 包含 BZ"), rows(rule, "expressentry", "calacondition_text"));
    }

    @Test
    public void calculationItemsMakeTheDescriptionUpToFive() {
        FormView rule = newRule();
        // Formula codes set the sign before each item: code 1 on the first row adds none, 2 gives
        // "-" and 3 gives "*", so the tag reads R=X0-X1*X2.
        act("op newentry", "set calaname#0 活期", "set calaformula#0 1", "op newentry", "set calaname#1 保证金", "set calaformula#1 2",
                "op newentry", "set calaname#2 汇率", "set calaformula#2 3");
        assertEquals("期初余额=活期-保证金*汇率", value(rule, "expression"));
        assertEquals("R=X0-X1*X2", value(rule, "expression_tag"));
        // Three more rows would make six, but the sixth is refused with a tip, leaving five.
        act("op newentry", "op newentry", "op newentry");
        assertEquals(Collections.singletonList("tip: 计算项最多可支持5个，请确认。"), rule.takeMessages());
        // Deleting the 保证金 row leaves four; setting row 0's code to 2 puts "-" before 活期, and the
        // empty rows add nothing.
        act("set calaname#1 保证金", "op deleteentry", "set calaformula#0 2");
        assertEquals("期初余额=-活期*汇率", value(rule, "expression"));
        assertEquals(4, rule.getModel().getEntryRowCount("expressentry"));
    }
}
