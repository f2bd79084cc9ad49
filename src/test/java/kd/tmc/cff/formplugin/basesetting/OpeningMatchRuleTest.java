/*
 * Exercises the value match-rule dialog reached from a new opening-value rule of S01. open builds
 * the rule, fills its dimension combination with the first looked-up member, confirms, and then
 * clicks the match-config field to open the dialog. The tests read the dialog's entry rows and
 * lookups and the tips raised while fields are edited. They then walk the confirm checks one at a
 * time and trace the returned rows back onto the rule's text and tag fields.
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

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tmc.cff.UserActions;

/** The value match-rule dialog, opened from a new opening-value rule of S01 combining the opening balance item. */
public class OpeningMatchRuleTest extends UserActions {

    /**
     * Action chain: seed, rule list, new rule, combination dialog, member lookup on row 0, first
     * pick, confirm, then open the match dialog.
     */
    private FormView open() {
        return act("seed examples/formularules.seed.json", "list cff_openingvaluerule", "op new", "click dimcombina_text", "lookup member#0",
                "pick 0", "op btnok", "click h_valuematchconfig_text");
    }

    /**
     * Delegates to OpeningValueRuleTest.rows on entryentity, so reference cells come back as their
     * number.
     */
    private static List<String> rows(FormView view, String field) {
        return OpeningValueRuleTest.rows(view, "entryentity", field);
    }

    @Test
    public void rowsFollowTheDimensionsOutsideTheCombinationWithDefaults() {
        FormView dialog = open();
        // One row per dimension outside the chosen combination; PERIOD defaults to "contains" and
        // every other row to "equals".
        assertEquals(Arrays.asList("ORG", "CURRENCY", "PERIOD", "CUSTOM01", "M01"), rows(dialog, "dimname"));
        assertEquals(Arrays.asList("equals", "equals", "contains", "equals", "equals"), rows(dialog, "maprelation"));
        assertEquals(Arrays.asList("number", "number", "", "name", ""), rows(dialog, "matchprop"));
        assertEquals(Arrays.asList("org", "currency", "bizdate", "", "balance"), rows(dialog, "businessbillfield"));
        Map<String, Object> memberMap = dialog.getControl("dimensionmembermap").getSettings();
        // Rows 2 and 4 (PERIOD, M01) have their member-map cell disabled, while row 3 (CUSTOM01)
        // carries no enable setting.
        assertEquals(Arrays.asList(false, false, null), Arrays.asList(memberMap.get("enable#2"), memberMap.get("enable#4"), memberMap.get("enable#3")));
        List<?> items = (List<?>) dialog.getControl("businessbillfield").getSettings().get("comboItems");
        assertTrue(items.containsAll(Arrays.asList("资金组织(org)", "业务日期(bizdate)", "余额(balance)")));
    }

    @Test
    public void lookupsFollowTheSystemAndTheRowsFields() {
        open();
        assertEquals(6, ((ListView) act("lookup dimname#0")).getRows().size());
        // Row 3 has no business-bill field, so the member-map lookup is refused with a tip.
        FormView dialog = act("close", "lookup dimensionmembermap#3");
        assertEquals("tip: 请选择业务单据字段。", dialog.takeMessages().get(0));
        assertEquals(Arrays.asList("MAP01", "MAP03"), listColumn(act("lookup dimensionmembermap#0"), "number"));
        // Choosing currency as row 0's auxiliary field narrows the schemes offered from MAP01 and
        // MAP03 to MAP03.
        assertEquals(Collections.singletonList("MAP03"), listColumn(act("close", "set secondbusinessbill#0 currency", "lookup dimensionmembermap#0"), "number"));
        act("pick 0");
        assertEquals("MAP03", rows(dialog, "dimensionmembermap").get(0));
        // Three closes return to the start; opened with no parent rule, the dialog has no system,
        // so the dimension lookup asks for one.
        FormView orphan = act("close", "close", "close", "open cff_opening_matchrule", "lookup dimname");
        assertEquals("tip: 请选择基本信息>体系。", orphan.takeMessages().get(0));
    }

    @Test
    public void fieldEditsWarnOfSharedOrRepeatedFieldsAndDropTheScheme() {
        FormView dialog = open();
        // Putting org on the currency row as well maps two dimensions to one field, so the tip
        // names both.
        act("set businessbillfield#1 org");
        assertEquals(Collections.singletonList("tip: 保存失败。维度与业务单据的映射关系不允许出现多对一，请检查“币别”、“预测组织”对应的业务单据字段配置。"),
                dialog.takeMessages());
        // The auxiliary field may not equal the row's main field.
        act("set secondbusinessbill#0 org");
        assertEquals(Collections.singletonList("tip: 预测组织对应的业务单据字段与辅助业务字段选项不可相同。"), dialog.takeMessages());
        // Changing the auxiliary field clears the member-map scheme chosen under the old one.
        act("set dimensionmembermap#0 3001", "set secondbusinessbill#0 currency");
        assertNull(dialog.getModel().getValue("dimensionmembermap", 0));
    }

    @Test
    public void confirmChecksEachRuleThenReturnsTheRows() {
        FormView dialog = open();
        String[][] cases = {
            {"set businessbillfield#1", "tip: 保存失败。请填写“币别”维度映射匹配的业务单据字段。", "set businessbillfield#1 currency"},
            {"set secondbusinessbill#0 currency", "tip: 保存失败。维度“预测组织”启用辅助业务单据字段匹配，维度成员映射方案不允许为空。", "set dimensionmembermap#0 3003"},
            {"set businessbillfield#4 billno", "tip: 保存失败。请检查“预测金额”对应的业务单据字段配置，确保二者数据类型一致。", "set businessbillfield#4 balance"},
            {"set businessbillfield#2 enddate", null, "set businessbillfield#2 billno"},
            {"set businessbillfield#3 balance", "tip: 保存失败。维度与业务单据的映射关系不允许出现多对一，请检查“项目”、“预测金额”对应的业务单据字段配置。", "set businessbillfield#3"}};
        // Each step sets a field and then its follow-up in one act call, and the loop discards
        // messages; at the end row 2 holds billno and row 3 holds no field.
        for (String[] step : cases) {
            act(step[0], step[2]);
            dialog.takeMessages();
        }
        act("op btnok");
        // Confirm stops at the first failing rule: row 2, 预测期间, now maps to billno, whose type
        // does not match.
        assertEquals(Collections.singletonList("tip: 保存失败。请检查“预测期间”对应的业务单据字段配置，确保二者数据类型一致。"), dialog.takeMessages());
        assertFalse(dialog.isClosed());
        // With bizdate on row 2 every check passes, the dialog closes, and act returns the rule
        // view.
        FormView rule = act("set businessbillfield#2 bizdate", "op btnok");
        assertTrue(dialog.isClosed());
        assertEquals("[1011,1012,1014,1016]", ((Map<?, ?>) dialog.getReturnData()).get("returndata.dimcombain.commonlist"));
        // The match text joins rows with "and"; row 0 shows main and auxiliary fields as 资金组织/币别,
        // and row 3, which has no field, shows empty quotes.
        assertEquals("“预测组织“ 等于 “资金组织/币别“ and “币别“ 等于 “币别“ and “预测期间“ 包含 “业务日期“ and “项目“ 等于 ““ and “预测金额“ 等于 “余额“",
                rule.getModel().getValue("h_valuematchconfig_text"));
        assertTrue(rule.getModel().getValue("h_valuematchconfig_tag").toString().contains("\"dimMemberMapId\":3003"));
    }
}
