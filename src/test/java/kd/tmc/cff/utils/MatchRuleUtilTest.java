/*
 * Tests how MatchRuleUtil finds the fields of the pay bill and fills a field combo with them.
 * getFieldType accepts a header key or an "entry.field" path, and gives null when a field sits at
 * a different level from the one named. The combo checks read back the "comboItems" setting that
 * initFieldComboEditControl puts on the control. Each item is the caption followed by the key in
 * brackets.
 */
package kd.tmc.cff.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.form.field.ComboEdit;

/** Field lookups and field combos of a business bill (the pay bill: header and its detail entry). */
public class MatchRuleUtilTest {

    /**
     * Fills a new ComboEdit, then sorts its items so that the assertions do not depend on the
     * order the util adds them in; if the setting is absent, the call to stream throws a
     * NullPointerException.
     */
    private static List<String> items(String bill, String link) {
        ComboEdit combo = new ComboEdit("field");
        MatchRuleUtil.initFieldComboEditControl(bill, link, combo);
        @SuppressWarnings("unchecked")
        List<String> items = (List<String>) combo.getSettings().get("comboItems");
        return items.stream().sorted().collect(Collectors.toList());
    }

    @Test
    public void fieldTypeIsFoundInTheHeaderOrUnderItsEntry() {
        assertEquals("amount", MatchRuleUtil.getFieldType("amount", "cas_paybill").getName());
        assertEquals("detailamount", MatchRuleUtil.getFieldType("detailentry.detailamount", "cas_paybill").getName());
        // detailamount exists only under detailentry, so naming it without its entry finds
        // nothing.
        assertNull(MatchRuleUtil.getFieldType("detailamount", "cas_paybill"));
        // amount is a header field, so putting it under the entry finds nothing.
        assertNull(MatchRuleUtil.getFieldType("detailentry.amount", "cas_paybill"));
    }

    @Test
    public void comboOffersTheHeaderOrTheHeaderAndTheLinkedEntry() {
        List<String> header = Arrays.asList("业务日期(bizdate)", "付款组织(org)", "付款金额(amount)", "单据编号(billno)", "币别(currency)");
        assertEquals(header, items("cas_paybill", "cas_paybill"));
        List<String> withEntry = items("cas_paybill", "detailentry");
        assertTrue(withEntry.containsAll(header));
        assertTrue(withEntry.containsAll(Arrays.asList("付款明细.明细金额(detailentry.detailamount)", "付款明细.备注(detailentry.remark)")));
        // Eight items are the five header fields, the two entry fields named above and one more
        // entry item that is not checked.
        assertEquals(8, withEntry.size());
        // Both an entry key the bill lacks and an empty bill id give an empty list rather than an
        // error.
        assertTrue(items("cas_paybill", "otherentry").isEmpty());
        assertTrue(items("", "detailentry").isEmpty());
    }
}
