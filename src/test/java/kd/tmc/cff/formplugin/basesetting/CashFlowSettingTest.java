/*
 * JUnit tests for the cash-flow setting form, which builds an organization tree for a chosen
 * system and holds a ceiling and floor amount per member. Tests seed the same data, then use act
 * to open the list or an existing setting and apply edits, lookups and operations. Results are
 * read through three helpers that flatten the tree, a field value and the model list into strings,
 * so whole states compare with one assertion. Tips and confirmations are read with takeMessages,
 * which hands back the messages queued since the last call.
 */
package kd.tmc.cff.formplugin.basesetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tmc.cff.UserActions;

/** The cash-flow setting form on system S01, whose organizations are 集团本部 > 华东公司 > 上海公司 and 集团本部 > 华南公司. */
public class CashFlowSettingTest extends UserActions {

    private static final String SEED = "seed examples/cashflowsetting.seed.json";

    /** The tree rows as "member pid-member ceiling/floor description". */
    private static List<String> rows(FormView form) {
        // Rows link to their parent by pid against another row's id, so the whole entry list is
        // kept for the lookup.
        List<DynamicObject> rows = form.getModel().getEntryEntity("treeentry");
        return rows.stream().map(row -> {
            // A row whose pid matches no id is a root and gets no "<parent" part; for example HD
            // with pid of JT prints "HD<JT".
            DynamicObject parent = rows.stream().filter(p -> p.getLong("id") == row.getLong("pid")).findFirst().orElse(null);
            // stripTrailingZeros with toPlainString prints 1000.00 as "1000" and 0.00 as "0", not
            // in exponent form.
            return row.getString("member.number") + (parent == null ? "" : "<" + parent.getString("member.number")) + " "
                    + row.getBigDecimal("capitalceiling").stripTrailingZeros().toPlainString() + "/"
                    + row.getBigDecimal("capitalfloor").stripTrailingZeros().toPlainString() + " " + row.getString("description");
        }).collect(Collectors.toList());
    }

    /**
     * Base data prints as its number; any other value goes through String.valueOf, so null prints
     * "null" and an empty text prints "".
     */
    private static String value(FormView form, String field) {
        Object value = form.getModel().getValue(field);
        return value instanceof DynamicObject ? ((DynamicObject) value).getString("number") : String.valueOf(value);
    }

    /**
     * Joins the number of each selected prediction model with commas; with no model selected the
     * result is "".
     */
    private static String models(FormView form) {
        return form.getModel().getDataEntity().getDynamicObjectCollection("predictionmodel").stream()
                .map(row -> row.getString("fbasedataid.number")).collect(Collectors.joining(","));
    }

    @Test
    public void newSettingTakesTheListsSystemItsFirstModelAndItsOrganizationTree() {
        // Searching the list by system 101 before the new operation makes the new setting take
        // that system.
        FormView form = act(SEED, "list cff_cashflow_setting", "search bodysys 101", "op new");
        assertEquals("S01", value(form, "bodysys"));
        assertEquals("M01", models(form));
        // The tree follows the organization hierarchy depth first, each new row with zero amounts
        // and an empty description.
        assertEquals(Arrays.asList("JT 0/0 ", "HD<JT 0/0 ", "SH<HD 0/0 ", "HN<JT 0/0 "), rows(form));
        // Building the tree for a new setting does not count as a user change.
        assertFalse(form.getModel().getDataChanged());
    }

    @Test
    public void rebuildKeepsTheAmountsOfMembersStillInTheSystem() {
        FormView form = act(SEED, "edit cff_cashflow_setting 301");
        assertEquals(Arrays.asList("JT 1000/400 集团", "HD<JT 600/200 华东", "SH<HD 0/0 ", "HN<JT 300/100 "), rows(form));
        // Switching to system 102 leaves only HN in the tree and clears the models.
        act("set bodysys 102");
        assertEquals(Collections.singletonList("HN 0/0 "), rows(form));
        assertEquals("", models(form));
        // Clearing the system empties the tree and queues the tip asking for a system first.
        act("set bodysys");
        assertEquals(Collections.emptyList(), rows(form));
        assertEquals(Collections.singletonList("tip: 请先填写体系。"), form.takeMessages());
    }

    @Test
    public void copyRebuildsTheTreeWithItsAmountsAndLocksTheCombination() {
        FormView copy = act(SEED, "edit cff_cashflow_setting 301", "op copy");
        assertEquals(OperationStatus.ADDNEW, copy.getFormShowParameter().getStatus());
        assertEquals(Arrays.asList("JT 1000/400 集团", "HD<JT 600/200 华东", "SH<HD 0/0 ", "HN<JT 300/100 "), rows(copy));
        // The copied combination text box is disabled.
        assertEquals(false, copy.getControl("dimcombina_text").getSettings().get("enable"));
    }

    @Test
    public void enabledStoredSettingOpensForViewing() {
        // Setting 302 is the enabled one and opens read-only, while 301 opens for editing.
        assertEquals(OperationStatus.VIEW, act(SEED, "edit cff_cashflow_setting 302").getFormShowParameter().getStatus());
        assertEquals(OperationStatus.EDIT, act("close", "edit cff_cashflow_setting 301").getFormShowParameter().getStatus());
    }

    @Test
    public void modelLookupNeedsASystemAndOffersItsModels() {
        act(SEED, "edit cff_cashflow_setting 301");
        FormView lookup = act("lookup predictionmodel");
        // The first list filter of the model lookup is on bodysys, so only models of the form's
        // system are listed.
        assertEquals("bodysys", ((ListShowParameter) lookup.getFormShowParameter()).getListFilterParameter().getQFilters().get(0).getProperty());
        assertEquals(2, ((ListView) lookup).getRows().size());
        FormView form = act("close", "set bodysys");
        // Drains the tip from clearing the system, so the next assertion sees only the lookup's
        // own tip.
        form.takeMessages();
        // With no system the lookup opens nothing and act returns the same form object.
        assertTrue(act("lookup predictionmodel") == form);
        assertEquals(Collections.singletonList("tip: 请先填写体系。"), form.takeMessages());
    }

    @Test
    public void newModelResetsTheCombinationAndCurrency() {
        // Picking model row 1 replaces the model, which resets the combination fields set just
        // before.
        FormView form = act(SEED, "edit cff_cashflow_setting 301", "set dimcombina x", "set dimcombina_text y", "lookup predictionmodel", "pick 1");
        assertEquals("M02", models(form));
        // Currency becomes null, which the value helper prints as "null".
        assertEquals(Arrays.asList("", "", "null"), Arrays.asList(value(form, "dimcombina"), value(form, "dimcombina_text"), value(form, "currency")));
    }

    @Test
    public void expandAndCollapseSwapTheLabels() {
        FormView form = act(SEED, "edit cff_cashflow_setting 301", "click expandlabel");
        // Expanding sets collapse false on the tree and shows the collapse-all label; collapsing
        // does the reverse.
        assertEquals(false, form.getControl("treeentry").getSettings().get("collapse"));
        assertEquals(true, form.getControl("closeall").getSettings().get("visible"));
        act("click closeall");
        assertEquals(true, form.getControl("treeentry").getSettings().get("collapse"));
        assertEquals(false, form.getControl("closelabel").getSettings().get("visible"));
    }

    @Test
    public void ceilingBelowFloorGetsATipAndTheValueStays() {
        // Row 3 is HN with ceiling 300, so a floor of 500 breaks ceiling ≥ floor.
        FormView form = act(SEED, "edit cff_cashflow_setting 301", "set capitalfloor#3 500");
        assertEquals(Collections.singletonList("tip: 最佳现金持有量上限额度不可小于下限额度，请检查。"), form.takeMessages());
        // The tip does not undo the edit: the floor stays 500.
        assertEquals("HN<JT 300/500 ", rows(form).get(3));
        // Ceiling 200 is still below floor 500 and gives one tip; 800 is above it and gives none,
        // so exactly one message is queued.
        act("set capitalceiling#3 200", "set capitalceiling#3 800");
        assertEquals(Collections.singletonList("tip: 最佳现金持有量上限额度不可小于下限额度，请检查。"), form.takeMessages());
    }

    @Test
    public void combinationDialogOffersSharedDimensionsAndSetsTheCurrency() {
        FormView dialog = act(SEED, "edit cff_cashflow_setting 301", "click dimcombina_text");
        assertEquals("cff_dimcombina_config", dialog.getFormShowParameter().getFormId());
        String filter = dialog.getFormShowParameter().getCustomParam("filterstr");
        // The filter passed to the dialog lists the dimensions the combination may use, ending
        // with CURRENCY and CUSTOM01.
        assertTrue(filter, filter.contains("\"CURRENCY\",\"CUSTOM01\"]"));
        FormView form = act("lookup member#0", "pick 1", "op btnok");
        // Picking a currency member in the dialog fills the display text, sets the setting's
        // currency and stores the combination as JSON.
        assertEquals("美元", value(form, "dimcombina_text"));
        assertEquals("USD", value(form, "currency"));
        assertTrue(value(form, "dimcombina").contains("\"dimensionMemberId\":2015"));
        // Removing all models makes the next click on the combination refuse with a tip.
        act("set predictionmodel []");
        form.takeMessages();
        act("click dimcombina_text");
        assertEquals(Collections.singletonList("tip: 请先选择预测模型。"), form.takeMessages());
    }

    @Test
    public void batchSetWritesTheDialogsAmountsToTheSelectedRows() {
        FormView form = act(SEED, "edit cff_cashflow_setting 301", "op batchset");
        // Without selected rows the operation stops with a tip and opens no dialog.
        assertEquals(Collections.singletonList("tip: 请选择要执行的数据。"), form.takeMessages());
        FormView dialog = act("pick treeentry 1 2", "op batchset");
        // The batch dialog starts with the setting's currency, CNY here.
        assertEquals("CNY", value(dialog, "currency"));
        act("set capitalceiling 70", "set capitalfloor 20", "set description 批量", "click btnok");
        // Only the selected rows 1 and 2 (HD and SH) take 70/20 and the description; JT and HN
        // keep their values.
        assertEquals(Arrays.asList("JT 1000/400 集团", "HD<JT 70/20 批量", "SH<HD 70/20 批量", "HN<JT 300/100 "), rows(form));
    }

    @Test
    public void clearEmptiesTheSelectedRows() {
        FormView form = act(SEED, "edit cff_cashflow_setting 301", "op cleardata");
        assertEquals(Collections.singletonList("tip: 请选择要执行的数据。"), form.takeMessages());
        act("pick treeentry 0 3", "op cleardata");
        // Rows 0 and 3 lose both amounts and their description; unselected rows keep theirs.
        assertEquals(Arrays.asList("JT 0/0 ", "HD<JT 600/200 华东", "SH<HD 0/0 ", "HN<JT 0/0 "), rows(form));
    }

    @Test
    public void recalculationAddsTheLeavesIntoTheSelectedParentsOnly() {
        // Rows 2 and 3 are SH and HN, both leaves, so the calculation refuses them with a tip.
        FormView form = act(SEED, "edit cff_cashflow_setting 301", "set capitalceiling#2 50", "set capitalfloor#2 5", "pick treeentry 2 3", "op calculate");
        assertEquals(Collections.singletonList("tip: 请选择一条上级预测组织记录执行计算上级额度。"), form.takeMessages());
        act("pick treeentry 0", "op calculate");
        // Selecting the parent JT asks for confirmation first; answering Cancel leaves its amounts
        // unchanged.
        assertEquals(Collections.singletonList("confirm (OKCancel): 此操作将会基于末级组织额度聚合重算后更新所选的上级额度，确定继续执行吗?"), form.takeMessages());
        act("answer Cancel");
        assertEquals("JT 1000/400 集团", rows(form).get(0));
        act("op calculate", "answer OK");
        // JT becomes the sum of the leaves SH and HN: 50+300=350 and 5+100=105; HD is not selected
        // and keeps 600/200 though it is SH's parent.
        assertEquals(Arrays.asList("JT 350/105 集团", "HD<JT 600/200 华东", "SH<HD 50/5 ", "HN<JT 300/100 "), rows(form));
    }
}
