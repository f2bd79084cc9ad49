/*
 * JUnit tests for the dimension-combination dialog, opened over cash-flow setting 301 with JSON
 * parameters. The open helper seeds the systems data, edits 301 and opens the dialog, while later
 * tests reopen it through act after closing. Parameters choose the fixed first dimension, an
 * existing combination to load, a dimension filter and the fromcashflow flag. The tests check row
 * defaults and locking, what the dimension and member lookups offer, and the JSON the dialog
 * returns on OK.
 */
package kd.tmc.cff.formplugin.basesetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.UserActions;

/** The dimension-combination dialog, opened from a cash-flow setting of system S01. */
public class DimCombinaConfigTest extends UserActions {

    private FormView open(String params) {
        return act("seed examples/systems.seed.json", "edit cff_cashflow_setting 301", "open cff_dimcombina_config " + params);
    }

    private static String cell(FormView dialog, String field, int row) {
        Object value = dialog.getModel().getValue(field, row);
        // Reads the number of the base data in one entry cell, or null when the cell is empty.
        return value == null ? null : ((DynamicObject) value).getString("number");
    }

    @Test
    public void newCombinationStartsWithTheAskedDimensionLocked() {
        FormView dialog = open("{\"dimension\": \"CURRENCY\"}");
        assertEquals("CURRENCY", cell(dialog, "dimension", 0));
        // The asked dimension fills row 0 and its cell is disabled.
        assertEquals(false, dialog.getControl("dimension").getSettings().get("enable#0"));
        dialog = act("close", "open cff_dimcombina_config {\"dimension\": \"NONE\"}");
        // An unknown dimension number falls back to Subjects in row 0.
        assertEquals("Subjects", cell(dialog, "dimension", 0));
        dialog = act("close", "open cff_dimcombina_config {\"parentview.dimcombain.value\": "
                + "\"[{\\\"dimensionId\\\":1016,\\\"dimensionMemberId\\\":2017},{\\\"dimensionId\\\":1012,\\\"dimensionMemberId\\\":2013}]\"}");
        // A loaded combination is read as dimension and member ids, and rows keep the order of the
        // JSON array.
        assertEquals(Arrays.asList("CUSTOM01", "CURRENCY"), Arrays.asList(cell(dialog, "dimension", 0), cell(dialog, "dimension", 1)));
        assertEquals(Arrays.asList("P01", "CNY"), Arrays.asList(cell(dialog, "member", 0), cell(dialog, "member", 1)));
    }

    @Test
    public void dimensionLookupLeavesOutFixedAndUsedDimensions() {
        open("{\"dimension\": \"Subjects\"}");
        FormView lookup = act("op newentry", "lookup dimension#1");
        // Subjects is fixed in row 0, so the lookup for a new row offers only CUSTOM01.
        assertEquals(Collections.singletonList("CUSTOM01"), listColumn(lookup, "number"));
        // Serialized twice: the inner call gives the filter's JSON, the outer turns it into a
        // quoted string that fits as a text value in the parameter JSON.
        String filter = SerializationUtils.toJsonString(SerializationUtils.toJsonString(new QFilter("number", "in", Arrays.asList("Subjects", "CURRENCY"))));
        lookup = act("close", "close", "open cff_dimcombina_config {\"dimension\": \"CURRENCY\", \"filterstr\": " + filter + "}",
                "op newentry", "lookup dimension#1");
        // With the filter allowing Subjects and CURRENCY, and CURRENCY fixed in row 0, only
        // Subjects is offered.
        assertEquals(Collections.singletonList("Subjects"), listColumn(lookup, "number"));
        lookup = act("close", "close", "open cff_dimcombina_config {\"dimension\": \"CURRENCY\", \"fromcashflow\": \"true\", \"filterstr\": "
                + filter + "}", "op newentry", "lookup dimension#1");
        // With fromcashflow set the lookup offers nothing for the added row.
        assertTrue(listColumn(lookup, "number").isEmpty());
    }

    @Test
    public void subjectMemberLookupOffersOpeningItemsInTheTreeFormToo() {
        open("{\"dimension\": \"Subjects\"}");
        ListView lookup = (ListView) act("lookup member#0");
        assertEquals(Collections.singletonList("S00"), listColumn(lookup, "number"));
        ListShowParameter parameter = (ListShowParameter) lookup.getFormShowParameter();
        assertEquals("bos_listf7", parameter.getFormId());
        assertEquals(3, parameter.getTreeFilterParameter().getQFilters().size());
        // The member lookup uses the list form with a tree, whose three tree filters include one
        // on dimtype.
        assertEquals("dimtype", parameter.getTreeFilterParameter().getQFilters().get(1).getProperty());
    }

    @Test
    public void rowsNeedADimensionBeforeAMemberAndRowZeroStays() {
        FormView dialog = open("{\"dimension\": \"CURRENCY\"}");
        act("lookup member#0", "pick 0", "op newentry");
        // The member cell of a new row stays disabled until its dimension is chosen.
        assertEquals(false, dialog.getControl("member").getSettings().get("enable#1"));
        act("lookup dimension#1", "pick 0");
        assertEquals(true, dialog.getControl("member").getSettings().get("enable#1"));
        act("lookup member#1", "pick 0", "set dimension#1 1016");
        // Changing the row's dimension clears the member picked for the old one.
        assertNull(cell(dialog, "member", 1));
        act("set member#0 2014", "op deleteentry");
        assertEquals(Collections.singletonList("error: 删除行失败，币别不允许删除，请确认。"), dialog.takeMessages());
        // Row 0 holds the fixed currency dimension, so deleting fails with an error and both rows
        // remain.
        assertEquals(2, dialog.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void okRefusesARowWithoutMemberAndReturnsTheCombination() {
        FormView dialog = open("{\"dimension\": \"CURRENCY\"}");
        act("lookup member#0", "pick 1", "op newentry", "lookup dimension#1", "pick 0", "op btnok");
        // OK is refused while row 1 has no member, and the dialog stays open.
        assertEquals(Collections.singletonList("tip: 操作失败。维度成员字段值不能为空，请确认。"), dialog.takeMessages());
        assertFalse(dialog.isClosed());
        act("lookup member#1", "pick 0", "op btnok");
        assertTrue(dialog.isClosed());
        Map<String, Object> returned = (Map<String, Object>) dialog.getReturnData();
        assertEquals("[{\"dimensionId\":1012,\"dimensionMemberId\":2014,\"dimensionMemberName\":\"美元\",\"dimensionName\":\"币别\"},"
                + "{\"dimensionId\":1013,\"dimensionMemberId\":2015,\"dimensionMemberName\":\"期初余额\",\"dimensionName\":\"预测项目\"}]",
                returned.get("returndata.dimcombain.value"));
        // Besides the member JSON the dialog returns the dimension ids in row order, here 1012
        // then 1013.
        assertEquals("[1012,1013]", returned.get("returndata.dimcombain.commonlist"));
    }
}
