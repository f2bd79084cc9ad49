/*
 * JUnit tests for the match-rule edit form, checking which fields lock, what each lookup offers
 * and which fields an edit clears. Each test seeds the cash-flow data and opens a new rule or
 * stored rule 901 or 902 through act. Entry rows are flattened by rowTypes into dimension type,
 * dimension detail and default member numbers, and lookup results are read as one column with the
 * inherited listColumn.
 */
package kd.tmc.cff.formplugin.basesetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.tmc.cff.UserActions;

/** Match rules of system S01: MR01 (enabled, forecast) and MR02 (practical, on the pay bill). */
public class CffMatchRuleEditTest extends UserActions {

    private static final String SEED = "seed examples/cashflowsetting.seed.json";

    private static List<String> rowTypes(FormView form) {
        // A missing detail or member prints as "null" through string concatenation, while an empty
        // type prints as "".
        return form.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("entry_dimensiontype") + ":" + row.getString("entry_dimensiondetail.number") + ":"
                        + row.getString("entry_defmember.number")).collect(Collectors.toList());
    }

    @Test
    public void enabledRuleLocksItsSwitchesAndMemberCells() {
        FormView form = act(SEED, "edit cff_matchrule 901");
        assertEquals(false, form.getControl("ismatchrule").getSettings().get("enable"));
        assertEquals(false, form.getControl("subjectmatchrule").getSettings().get("enable"));
        Map<String, Object> cells = form.getControl("entry_defmember").getSettings();
        // In enabled rule 901 the two switches and every default-member cell are disabled.
        assertEquals(Arrays.asList(false, false), Arrays.asList(cells.get("enable#0"), cells.get("enable#1")));
        form = act("close", "edit cff_matchrule 902");
        cells = form.getControl("entry_defmember").getSettings();
        // In rule 902 only cells 1 and 2 are enabled, and the switch gets no enable setting at
        // all.
        assertEquals(Arrays.asList(false, true, true, false), Arrays.asList(cells.get("enable#0"), cells.get("enable#1"), cells.get("enable#2"), cells.get("enable#3")));
        assertNull(form.getControl("ismatchrule").getSettings().get("enable"));
        assertEquals(Arrays.asList("cff_dimension:ORG:null", "cff_dimension:Subjects:null", "cff_dimension:CUSTOM01:null"), rowTypes(form));
    }

    @Test
    public void lookupsFollowTheFetchPurposeTheRowsDimensionAndTheBill() {
        act(SEED, "open cff_matchrule", "set bodysys 101");
        // With no fetch purpose the bill lookup lists all six bills in this order.
        assertEquals(Arrays.asList("cff_forecast_detail", "cff_cashflow_setting", "cff_stockbalance", "cas_paybill", "cdm_payablebill", "ap_finapbill"),
                listColumn(act("lookup businessbill"), "number"));
        // The fetch purpose narrows the bill list: forecast gives two bills, practical gives
        // another two.
        assertEquals(Arrays.asList("cff_inoutcollect", "fbd_predict_biz_data"), listColumn(act("close", "set fetchpurpose forecast", "lookup businessbill"), "number"));
        assertEquals(Arrays.asList("cas_paybill", "cdm_payablebill"), listColumn(act("close", "set fetchpurpose practical", "lookup businessbill"), "number"));
        FormView form = act("close", "lookup subjectmatchrule");
        // Without a business bill the subject-rule lookup opens nothing and queues the tip.
        assertEquals(Collections.singletonList("tip: 请先选择“业务单据”。"), form.takeMessages());
        assertEquals(Collections.singletonList("SR01"), listColumn(act("set businessbill 601", "lookup subjectmatchrule"), "number"));
        // Row 2 of rule 902 is the CUSTOM01 row, and its member lookup offers only P01.
        assertEquals(Collections.singletonList("P01"), listColumn(act("close", "close", "edit cff_matchrule 902", "lookup entry_defmember#2"), "number"));
        // A new row with no dimension yet gets an empty member lookup.
        assertTrue(listColumn(act("close", "op newentry", "lookup entry_defmember#3"), "number").isEmpty());
    }

    @Test
    public void fetchPurposeDropsDetailRowsAndSwitchesMatchingOff() {
        FormView form = act(SEED, "open cff_matchrule", "op newentry", "set entry_dimensiontype#0 cff_detailplanfields", "op newentry",
                "set entry_dimensiontype#1 cff_dimension", "set ismatchrule true", "set fetchpurpose other");
        // Purpose other keeps both rows but turns matching off.
        assertEquals(2, form.getModel().getEntryRowCount("entryentity"));
        assertEquals(false, form.getModel().getValue("ismatchrule"));
        act("set ismatchrule true", "set fetchpurpose executecontrol");
        // Purpose executecontrol drops the detail-plan row, leaving only the dimension row.
        assertEquals(Collections.singletonList("cff_dimension:null:null"), rowTypes(form));
        assertEquals(false, form.getModel().getValue("ismatchrule"));
    }

    @Test
    public void billAndMatchingSwitchClearTheirDependents() {
        FormView form = act(SEED, "edit cff_matchrule 902", "set subjectmatchrule 801", "set businessbill 602");
        // Changing the bill clears the subject rule; bill 602 still leaves the real condition in
        // place.
        assertNull(form.getModel().getValue("subjectmatchrule"));
        assertEquals("amount > 0", form.getModel().getValue("applycondition_real"));
        act("set subjectmatchrule 802", "set businessbill 604");
        assertNull(form.getModel().getValue("subjectmatchrule"));
        // Bill 604 also empties the three condition fields.
        assertEquals(Arrays.asList("", "", ""), Arrays.asList(form.getModel().getValue("applycondition"),
                form.getModel().getValue("applycondition_real"), form.getModel().getValue("applycondition_real_TAG")));
        act("set subjectmatchrule 802", "set ismatchrule false");
        // Turning matching off keeps the chosen subject rule; turning it back on clears it.
        assertEquals("SR02", ((DynamicObject) form.getModel().getValue("subjectmatchrule")).getString("number"));
        act("set ismatchrule true");
        assertNull(form.getModel().getValue("subjectmatchrule"));
    }

    @Test
    public void subjectRulePutsItsDefaultSubjectIntoTheFirstEmptySubjectRow() {
        FormView form = act(SEED, "edit cff_matchrule 902", "op newentry", "set entry_dimensiondetail#3 1013", "lookup subjectmatchrule", "pick 0");
        // The picked rule fills its default subject S01 into row 1, the first Subjects row without
        // a member, not into the new row 3.
        assertEquals(Arrays.asList("cff_dimension:ORG:null", "cff_dimension:Subjects:S01", "cff_dimension:CUSTOM01:null", ":Subjects:null"), rowTypes(form));
        act("set subjectmatchrule", "set subjectmatchrule 802");
        // Once row 1 holds S01, the next rule fills the next empty Subjects row, row 3.
        assertEquals(":Subjects:S01", rowTypes(form).get(3));
    }
}
