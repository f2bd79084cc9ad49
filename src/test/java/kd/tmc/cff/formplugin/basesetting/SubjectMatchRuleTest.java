/*
 * Tests the subject match-rule list and form of S01: the list scopes rows to permitted systems and
 * caches the chosen system, and a new rule takes that system. Loaded rules are locked according to
 * their enabled state. The item lookup is limited to the system's items, the condition editor
 * needs a business bill first and returns its text onto the row, and the entry has a row limit.
 */
package kd.tmc.cff.formplugin.basesetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.tmc.cff.UserActions;

/** The subject match-rule list and form of system S01. */
public class SubjectMatchRuleTest extends UserActions {

    private static final String SEED = "seed examples/formularules.seed.json";

    @Test
    public void listShowsPermittedSystemsRulesAndRemembersTheSystem() {
        FormView list = act(SEED, "list cff_subjectmatchrule");
        assertEquals(Arrays.asList("SMR01", "SMR02"), listColumn(list, "number"));
        // The list caches the chosen system ids, and clearing the search removes the entry.
        assertEquals("[101]", list.getPageCache().get("bodysys"));
        act("search bodysys");
        assertEquals(null, list.getPageCache().get("bodysys"));
    }

    @Test
    public void newRuleTakesTheChosenSystem() {
        FormView rule = act(SEED, "list cff_subjectmatchrule", "op new");
        assertEquals("S01", ((DynamicObject) rule.getModel().getValue("bodysys")).getString("number"));
        // With the system search cleared, a new rule opens with no system.
        rule = act("close", "search bodysys", "op new");
        assertEquals(null, rule.getModel().getValue("bodysys"));
    }

    @Test
    public void loadedRuleIsReadOnlyWhenEnabledElseItsKeysAreLocked() {
        // Enabled rule 601 opens read-only; rule 602 opens editable but with its business bill
        // locked, while name has no settings.
        assertEquals(OperationStatus.VIEW, act(SEED, "edit cff_subjectmatchrule 601").getFormShowParameter().getStatus());
        FormView rule = act("close", "edit cff_subjectmatchrule 602");
        assertEquals(OperationStatus.EDIT, rule.getFormShowParameter().getStatus());
        assertEquals(false, rule.getControl("businessbill").getSettings().get("enable"));
        assertTrue(rule.getControl("name").getSettings().isEmpty());
    }

    @Test
    public void subjectLookupOffersTheSystemsInflowAndOutflowItems() {
        FormView lookup = act(SEED, "list cff_subjectmatchrule", "op new", "lookup defsubject");
        assertEquals(Arrays.asList("S01", "S02", "S03"), listColumn(lookup, "number"));
        // The lookup passes the system id 101 to the item list as customBodySys.
        assertEquals(101L, lookup.getFormShowParameter().<Object>getCustomParam("customBodySys"));
    }

    @Test
    public void conditionNeedsTheBillAndComesBackOntoTheRow() {
        FormView rule = act(SEED, "list cff_subjectmatchrule", "op new", "op newentry", "click condition");
        assertEquals(Collections.singletonList("tip: 请先选择适用业务单据。"), rule.takeMessages());
        // Setting the business bill empties the entry, discarding the row added earlier.
        act("set businessbill cff_stockbalance");
        assertEquals(0, rule.getModel().getEntryRowCount("entry"));
        FormView editor = act("op newentry", "click condition");
        assertEquals("fpm_apply_conditio", editor.getFormShowParameter().getFormId());
        String tree = editor.getFormShowParameter().getCustomParam("treenodes");
        // The editor's field tree comes from the chosen bill, so it holds billno but not org.
        assertTrue(tree.contains("\"id\":\"billno\""));
        assertFalse(tree.contains("\"id\":\"org\""));
        act("return \"{\\\"filterCondition\\\":{\\\"filterRow\\\":[]},\\\"exprTran\\\":\\\"余额 大于 0\\\"}\"");
        // The returned exprTran becomes the row's condition text, and the whole JSON goes to the
        // row's tag.
        assertEquals("余额 大于 0", rule.getModel().getValue("condition", 0));
        assertTrue(rule.getModel().getValue("conditiondata_tag", 0).toString().contains("大于"));
    }

    @Test
    public void entryHoldsAtMostTwentyRows() {
        // Rule 602 already holds 20 rows, so a new row is refused with a tip.
        FormView rule = act(SEED, "edit cff_subjectmatchrule 602", "op newentry");
        assertEquals(Collections.singletonList("tip: 分录行数最大可支持20行，请确认。"), rule.takeMessages());
        assertEquals(20, rule.getModel().getEntryRowCount("entry"));
    }
}
