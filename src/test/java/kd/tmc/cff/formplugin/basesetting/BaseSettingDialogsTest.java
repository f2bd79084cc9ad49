/*
 * JUnit tests that drive several small base-setting forms through scripted user actions and check
 * their defaults, tips and returned data. Each test passes command strings to the inherited act,
 * which returns a view, then reads model values, control settings and queued messages from it. A
 * seed file is loaded only where a test needs stored records. The forms covered are the amount
 * batch dialog, the custom-plugin dialog, the metric and subject member forms, and the period
 * batch form.
 */
package kd.tmc.cff.formplugin.basesetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tmc.cff.UserActions;
import kd.tmc.fbp.common.util.DateUtils;

public class BaseSettingDialogsTest extends UserActions {

    @Test
    public void batchInsertWarnsOnCeilingBelowFloorAndReturnsAmounts() {
        // The currency parameter is an id; the dialog resolves it to the stored record, so its
        // number reads USD.
        FormView dialog = act("seed examples/basesetting.seed.json", "open cff_cashflow_batchinsert {\"currency\": 2}");
        assertEquals("USD", ((DynamicObject) dialog.getModel().getValue("currency")).getString("number"));
        act("set capitalceiling 100");
        // With only the ceiling set there is nothing to compare yet, so no tip is queued.
        assertEquals(Collections.emptyList(), dialog.takeMessages());
        act("set capitalfloor 500");
        // Setting floor 500 above ceiling 100 raises the tip, but the values stay as typed.
        assertEquals(Collections.singletonList("tip: 最佳现金持有量上限额度不可小于下限额度，请检查。"), dialog.takeMessages());
        act("set description 备用金", "click btnok");
        // The earlier tip does not block OK: the dialog still closes with ceiling 100 below floor
        // 500.
        assertTrue(dialog.isClosed());
        Map<?, ?> returned = (Map<?, ?>) dialog.getReturnData();
        // compareTo ignores scale, so a returned 100.00 still equals 100.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) returned.get("capitalceiling")));
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) returned.get("capitalfloor")));
        assertEquals("备用金", returned.get("description"));
    }

    @Test
    public void customPluginDialogFillsFromParentJsonAndReturnsEdits() {
        // The parent value is a JSON string nested inside the parameter JSON, hence the escaped
        // quotes.
        FormView dialog = act("open cff_customplugin {\"parentview.customplugin\": \"{\\\"pluginAddress\\\":\\\"a.B\\\",\\\"pluginDesc\\\":\\\"old\\\"}\"}");
        assertEquals("a.B", dialog.getModel().getValue("classname"));
        assertEquals("old", dialog.getModel().getValue("description"));
        act("set description new", "op confirm");
        assertTrue(dialog.isClosed());
        // The dialog writes the edits back into the same two JSON keys it read from.
        assertEquals(Collections.singletonMap("returndata.customplugin", "{\"pluginAddress\":\"a.B\",\"pluginDesc\":\"new\"}"), dialog.getReturnData());
    }

    @Test
    public void customPluginDialogWithoutJsonReturnsEmptyTexts() {
        FormView dialog = act("open cff_customplugin");
        act("op confirm");
        // With no parent JSON both keys are still returned, as empty strings.
        assertEquals(Collections.singletonMap("returndata.customplugin", "{\"pluginAddress\":\"\",\"pluginDesc\":\"\"}"), dialog.getReturnData());
    }

    @Test
    public void newMetricMemberGetsDefaultsAndIsNotDirty() {
        FormView form = act("open cff_member_metric");
        assertEquals("money", form.getModel().getValue("metricdatatype"));
        assertEquals("analyse", form.getModel().getValue("metrictype"));
        assertEquals("forecast", form.getModel().getValue("metricuse"));
        assertEquals("METRIC", form.getModel().getValue("dimtype"));
        // The defaults above are applied without marking the model changed.
        assertFalse(form.getModel().getDataChanged());
        assertEquals(true, form.getControl("bar_confirm").getSettings().get("visible"));
        assertEquals(true, form.getControl("name").getSettings().get("enable"));
    }

    @Test
    public void storedMetricMemberKeepsItsValues() {
        FormView form = act("seed examples/basesetting.seed.json", "edit cff_member_metric 22");
        assertEquals("Subjects", form.getModel().getValue("dimtype"));
        // A stored record keeps its own values: dimtype is not reset to METRIC and an empty
        // metricuse stays empty.
        assertEquals("", form.getModel().getValue("metricuse"));
        assertEquals(true, form.getControl("description").getSettings().get("enable"));
    }

    @Test
    public void subjectParentLookupHasItsCaption() {
        FormView lookup = act("seed examples/basesetting.seed.json", "open cff_member_subject", "lookup parent");
        assertEquals("预测项目成员", lookup.getFormShowParameter().getCaption());
        // Picking row 1 in the lookup returns to the member form with that parent filled.
        FormView form = act("pick 1");
        assertEquals("S0101", ((DynamicObject) form.getModel().getValue("parent")).getString("number"));
    }

    @Test
    public void periodTypeLookupLeavesOutOrganizationTypes() {
        FormView form = act("seed examples/basesetting.seed.json", "open cff_period_batchadd");
        Date minDate = (Date) form.getControl("startyear").getSettings().get("minDate");
        // The lower bound of the start-year picker is compared with the same DateUtils result for
        // ten years back from today.
        assertEquals(DateUtils.getLastYear(DateUtils.getCurrentDate(), 10), minDate);
        ListView lookup = (ListView) act("lookup reporttype");
        assertEquals("请选择期间类型", lookup.getFormShowParameter().getCaption());
        List<String> numbers = lookup.getRows().stream().map(row -> row.getString("number")).collect(Collectors.toList());
        // Only M and W remain, in this order, so any excluded period type in the seed is filtered
        // out.
        assertEquals(Arrays.asList("M", "W"), numbers);
        act("pick 0");
        assertEquals("M", ((DynamicObject) form.getModel().getValue("reporttype")).getString("number"));
    }
}
