/*
 * Exercises the smart forecasting setting list and form and the business-bill picker against the
 * prediction seed. Each test chains actions, such as opening the list, searching by system, then
 * creating or editing a setting. It then checks the page cache, model values, control settings and
 * queued tips. Some tests also read the saved setting back through PredictSettingRepository, or
 * decode the picker's return data with CffSerializeUtil.
 */
package kd.tmc.cff.formplugin.prediction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tmc.cff.UserActions;
import kd.tmc.cff.business.dto.predict.PredictSettingDTO;
import kd.tmc.cff.business.repository.PredictSettingRepository;
import kd.tmc.cff.common.utils.CffSerializeUtil;

/** The smart forecasting setting list and form (PR-06..PR-18) and the business-bill picker (PR-19, PR-20). */
public class PredictSettingTest extends UserActions {

    private static final String SEED = "seed examples/prediction.seed.json";

    /**
     * System 203 has an enabled model, 6001, so a new setting opens under it; the list must be
     * searched first because "op new" takes the system from the list filter.
     */
    private FormView newSettingOfS30() {
        return act(SEED, "list cff_predictsetting", "search bodysys 203", "op new");
    }

    @Test
    public void listOpensOnTheDefaultSystemAndShowsPermittedSettings() {
        // The list opens on system 201 with the permitted system ids cached, and shows no rows
        // until a search runs.
        ListView list = (ListView) act(SEED, "list cff_predictsetting");
        assertEquals("201", list.getPageCache().get("currModelId"));
        assertEquals("[201,202,203,204]", list.getPageCache().get("authBodySystemIds"));
        assertTrue(list.getRows().isEmpty());
        // A search with no system shows one setting, while searching system 203 caches that id and
        // shows its one row.
        act("search bodysys");
        assertEquals(Collections.singletonList("华东智能预测"), listColumn(list, "name"));
        act("search bodysys 203");
        assertEquals("[203]", list.getPageCache().get("cache:predictionmodel:bodysys:id"));
        assertEquals(1, list.getRows().size());
    }

    @Test
    public void newNeedsASystemWithAnEnabledModelAndTakesItsDefaults() {
        // System 201 has no enabled model yet, so "op new" gives a tip and stays on the list.
        ListView list = (ListView) act(SEED, "list cff_predictsetting", "op new");
        assertEquals(Collections.singletonList("tip: 体系下暂无可用状态的预测模型，请先前往“资金预测>预测模型>预测模型”进行配置。"), list.takeMessages());
        // Under 203 the new form takes the system and its enabled model, and the content panel can
        // be edited.
        FormView form = act("search bodysys 203", "op new");
        assertEquals(203L, form.getModel().getDataEntity().getLong("bodysys"));
        assertEquals(6001L, form.getModel().getDataEntity().getLong("predictionmodel"));
        assertEquals(true, setting(form, "conentpanel", "enable"));
    }

    @Test
    public void enabledSettingShowsItsFactorsAndOpensLocked() {
        FormView form = act(SEED, "edit cff_predictsetting 7001");
        // Factor names are joined with a full-width semicolon for display.
        assertEquals("季节；利率", form.getModel().getValue("impactfactorsshow", 0));
        // An enabled setting opens with the panel locked, save hidden and the change status at
        // "0". Its factor dialog opens in VIEW status.
        assertEquals(false, setting(form, "conentpanel", "enable"));
        assertEquals(false, setting(form, "bar_save", "visible"));
        assertEquals("0", form.getPageCache().get("dataChangeStatus"));
        assertEquals("VIEW", act("click impactfactorsshow#0").getFormShowParameter().getStatus().name());
        // The repository reads the stored data period and the first row's item scope.
        PredictSettingDTO dto = PredictSettingRepository.getById(7001L);
        assertEquals(36, (int) dto.getDataPeriod());
        assertEquals(Collections.singletonList(3051L), dto.getParamEntryList().get(0).getPredictItemScope());
    }

    @Test
    public void longestPeriodTypeSetsTheDataPeriodRange() {
        // The model list is opened in between to give system 201 a model by one-click add. "close"
        // then returns to the setting list, so "op new" now opens a form there.
        FormView form = act(SEED, "list cff_predictsetting", "search bodysys 201", "list cff_predictionmodel", "search bodysys 201",
                "op listoneclickadd", "close", "op new", "lookup useperiodtype");
        assertEquals(Arrays.asList("月报", "周报"), listColumn(form, "name"));
        // Picking both period types sets the data period to 36 with a range of 0 to 60. Type 22
        // alone gives 54, and no type gives 0.
        FormView setting = act("pick 0 1");
        assertEquals(36, setting.getModel().getValue("dataperiod"));
        assertEquals("{item={min=0, max=60}}", setting(setting, "dataperiod", "metadata").toString());
        act("set useperiodtype [22]");
        assertEquals(54, setting.getModel().getValue("dataperiod"));
        act("set useperiodtype []");
        assertEquals(0, setting.getModel().getValue("dataperiod"));
    }

    @Test
    public void itemLookupOffersTheModelsItemsOfTheRowsAttributeAndOrgLookupTheSystemsOrgs() {
        FormView form = newSettingOfS30();
        // The org lookup offers only the system's orgs; "close" returns to the form before the
        // parameter row is added.
        assertEquals(Collections.singletonList("华东公司"), listColumn(act("op newentry_org", "lookup org#0"), "name"));
        // With cash-flow attribute 2 the model has no items, so the lookup stays on the form and
        // queues a tip.
        assertEquals(form, act("close", "op newentry", "set cashflowattr#0 2", "lookup predictitemscope#0"));
        assertEquals(Collections.singletonList("tip: 无可添加的预测项目，请先配置体系下的预测模型。"), form.takeMessages());
        // Attribute 1 offers the model's items; changing the attribute later clears the items
        // already picked.
        act("set cashflowattr#0 1", "lookup predictitemscope#0", "pick 0");
        List<DynamicObject> items = form.getModel().getEntryEntity("paramentry").get(0).getDynamicObjectCollection("predictitemscope");
        assertEquals("E01 华东收款", items.get(0).get("fbasedataid").toString());
        act("set cashflowattr#0 3");
        assertTrue(form.getModel().getEntryEntity("paramentry").get(0).getDynamicObjectCollection("predictitemscope").isEmpty());
    }

    @Test
    public void repeatedItemsWithinOneAttributeAreRefusedOnSave() {
        FormView form = newSettingOfS30();
        // Rows 0 and 2 share attribute 1; row 1 has attribute 2, so it cannot clash with them.
        act("op newentry", "set cashflowattr#0 1", "set predictitemscope#0 [3051]", "op newentry", "set cashflowattr#1 2", "op newentry",
                "set cashflowattr#2 1");
        assertTrue(form.takeMessages().isEmpty());
        // Giving row 2 the item already on row 0 triggers the tip at once; rows are counted from 1
        // in the message, so they read as rows 1 and 3.
        act("set predictitemscope#2 [3051]");
        String repeated = "tip: 每个预测项目仅支持配置一条预测参数，目前第1行和第3行存在重复的预测项目，请修改。";
        assertEquals(Collections.singletonList(repeated), form.takeMessages());
        // Save repeats the same tip and does not save, so no org row is kept and the model still
        // counts as changed.
        act("op newentry_org", "op save");
        assertEquals(Collections.singletonList(repeated), form.takeMessages());
        assertTrue(form.getModel().getEntryEntity("orgentry").isEmpty());
        assertTrue(form.getModel().getDataChanged());
        // Deleting the duplicate row lets the save pass, which clears the changed flag.
        act("op deleteentry", "op save");
        assertTrue(form.takeMessages().isEmpty());
        assertTrue(!form.getModel().getDataChanged());
    }

    @Test
    public void eleventhParameterRowIsRefused() {
        FormView form = newSettingOfS30();
        // Ten parameter rows are accepted without a tip.
        for (int i = 0; i < 10; i++) {
            act("op newentry");
        }
        assertTrue(form.takeMessages().isEmpty());
        // The eleventh is refused, leaving the row count at 10.
        act("op newentry");
        assertEquals(10, form.getModel().getEntryRowCount("paramentry"));
        assertEquals(Collections.singletonList("tip: 智能预测参数最多可设置10个，请确认。"), form.takeMessages());
    }

    @Test
    public void algorithmAndFactorDialogsOpenForTheRowAndComeBackIntoIt() {
        FormView form = newSettingOfS30();
        // Algorithm settings open only for a row that has an algorithm; here the second row does
        // not.
        act("op newentry", "op newentry", "op algosetting");
        assertEquals(Collections.singletonList("tip: 请先选择智能预测算法。"), form.takeMessages());
        // After the algorithm is set on row 1, the settings dialog opens in EDIT status.
        FormShowParameter algo = act("set predictalgo#1 1", "op algosetting").getFormShowParameter();
        assertEquals("cff_predictalgo", algo.getFormId());
        assertEquals("EDIT", algo.getStatus().name());
        act("set arima_p 5", "op confirm");
        // Confirming writes the parameter JSON into row 1's tag, and reopening the dialog passes
        // that same JSON back in.
        String params = (String) form.getModel().getValue("paramsettingjson_tag", 1);
        assertTrue(params.contains("\"paramName\":\"arima_p\",\"paramValue\":\"5\""));
        assertEquals(params, act("op algosetting").getFormShowParameter().getCustomParam("paramsettingjson"));
        FormShowParameter factors = act("close", "click impactfactorsshow#1").getFormShowParameter();
        // The factor dialog gets the row index 1, so its result lands on row 1 and row 0 shows an
        // empty string.
        assertEquals(1, (int) factors.<Integer>getCustomParam("impactfactor_select_index"));
        act("op newentry", "set impactname#0 汇率", "op newentry", "set impactname#1 利率", "op confirm");
        assertEquals("汇率；利率", form.getModel().getValue("impactfactorsshow", 1));
        assertEquals("", form.getModel().getValue("impactfactorsshow", 0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void billPickerReselectsThePassedBillsAndReturnsPicksWithBillNumbers() {
        // The picker opens with org scope 12 and with bill 4022 and bill number SK-001 already
        // chosen. The finance list shows JK-002 and the operate list is empty.
        FormView dialog = act(SEED, "open cff_predict_bizdatadialog {\"orgIdScope\": \"[12]\", "
                + "\"predictbizdatabillno_TAG\": \"{\\\"operatebilllistap\\\": [4022], \\\"billNoList\\\": [\\\"SK-001\\\"]}\"}");
        kd.bos.list.BillList finance = dialog.getControl("financebilllistap");
        assertEquals(Collections.singletonList("JK-002"), finance.getRows().stream().map(row -> row.getString("billno")).collect(Collectors.toList()));
        kd.bos.list.BillList operate = dialog.getControl("operatebilllistap");
        assertTrue(operate.getRows().isEmpty());
        act("op confirm");
        // With nothing picked, confirming returns an empty map once the serializer's type tag is
        // stripped.
        assertEquals("{}", dialog.getReturnData().toString().replace("\"@type\":\"java.util.HashMap\"", ""));
        dialog = act("open cff_predict_bizdatadialog {\"predictbizdatabillno_TAG\": \"{\\\"operatebilllistap\\\": [4022]}\"}",
                "pick financebilllistap 1");
        act("op confirm");
        // The return holds bill numbers JK-002 and SK-001, finance bill 4002 and operate bill
        // 4022, and the dialog closes.
        Map<String, List<Object>> picks = CffSerializeUtil.deserializeJson((String) dialog.getReturnData(), Map.class);
        assertEquals(Arrays.asList("JK-002", "SK-001"), picks.get("billNoList"));
        assertEquals(Collections.singletonList(4002L), picks.get("financebilllistap"));
        assertEquals(Collections.singletonList(4022L), picks.get("operatebilllistap"));
        assertTrue(dialog.isClosed());
    }
}
