package kd.tmc.cff.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/** Field lookups and field combos of a business bill (the pay bill: header and its detail entry). */
public class MatchRuleUtilTest {

    private static List<String> items(String bill, String link) {
        ComboEdit combo = new ComboEdit("field");
        MatchRuleUtil.initFieldComboEditControl(bill, link, combo);
        @SuppressWarnings("unchecked")
        List<ComboItem> items = (List<ComboItem>) combo.getSettings().get("comboItems");
        return items.stream().map(item -> item.getValue() + "=" + item.getCaption()).sorted().collect(Collectors.toList());
    }

    @Test
    public void fieldTypeIsFoundInTheHeaderOrUnderItsEntry() {
        assertEquals("amount", MatchRuleUtil.getFieldType("amount", "cas_paybill").getName());
        assertEquals("detailamount", MatchRuleUtil.getFieldType("detailentry.detailamount", "cas_paybill").getName());
        assertNull(MatchRuleUtil.getFieldType("detailamount", "cas_paybill"));
        assertNull(MatchRuleUtil.getFieldType("detailentry.amount", "cas_paybill"));
    }

    @Test
    public void comboOffersTheHeaderOrTheHeaderAndTheLinkedEntry() {
        List<String> header = Arrays.asList("amount=付款金额", "billno=单据编号", "bizdate=业务日期", "currency=币别", "org=付款组织");
        assertEquals(header, items("cas_paybill", "cas_paybill"));
        List<String> withEntry = items("cas_paybill", "detailentry");
        assertTrue(withEntry.containsAll(header));
        assertTrue(withEntry.containsAll(Arrays.asList("detailentry.detailamount=付款明细.明细金额", "detailentry.remark=付款明细.备注")));
        assertEquals(8, withEntry.size());
        assertTrue(items("cas_paybill", "otherentry").isEmpty());
        assertTrue(items("", "detailentry").isEmpty());
    }
}
