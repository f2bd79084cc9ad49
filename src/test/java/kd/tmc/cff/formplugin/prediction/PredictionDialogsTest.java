/*
 * Opens the impact-factor and algorithm-parameter dialogs directly with JSON custom parameters,
 * edits them, then decodes the return data with CffSerializeUtil. The checks cover prefilled rows,
 * the ten-row cap and the shape of each dialog's result.
 */
package kd.tmc.cff.formplugin.prediction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.tmc.cff.UserActions;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.cff.formplugin.prediction.dto.PredictImpactFactorsDTO;
import kd.tmc.cff.formplugin.prediction.dto.PredictParamSettingDTO;
import kd.tmc.cff.formplugin.prediction.dto.PredictParamSettingInfoDTO;

public class PredictionDialogsTest extends UserActions {

    @Test
    @SuppressWarnings("unchecked")
    public void impactFactorsPrefillCapAtTenAndReturnUnderCallersIndex() {
        // Builds a JSON array of nine factors, f1 to f9. The escaped quotes are needed because the
        // array travels as a string value inside the outer JSON parameter.
        StringBuilder nine = new StringBuilder("[");
        for (int i = 1; i <= 9; i++) {
            nine.append(i > 1 ? "," : "").append("{\\\"impactName\\\":\\\"f").append(i).append("\\\"}");
        }
        // Index 4 is not used by the dialog's rows; it comes back as the key of the returned map.
        FormView dialog = act("open cff_impactfactor {\"impactfactor_select_index\": 4, \"impactfactors\": \"" + nine + "]\"}");
        assertEquals(9, dialog.getModel().getEntryRowCount("entryentity"));
        // The nine prefilled rows plus one new row reach the cap of ten, which is still accepted
        // without a tip.
        act("op newentry");
        assertEquals(10, dialog.getModel().getEntryRowCount("entryentity"));
        assertEquals(Collections.emptyList(), dialog.takeMessages());
        // An eleventh row is refused with a tip, and the row count stays at 10.
        act("op newentry");
        assertEquals(10, dialog.getModel().getEntryRowCount("entryentity"));
        assertEquals(Collections.singletonList("tip: 影响因子最多可设置10个，请确认。"), dialog.takeMessages());
        act("set impactdesc#0 说明", "op confirm");
        assertTrue(dialog.isClosed());
        // The result is keyed by the caller's index and holds all ten rows, including the blank
        // tenth row with an empty name.
        Map<Integer, List<PredictImpactFactorsDTO>> returned = CffSerializeUtil.deserializeJson((String) dialog.getReturnData(), Map.class);
        List<PredictImpactFactorsDTO> factors = returned.get(4);
        assertEquals(10, factors.size());
        assertEquals("f1", factors.get(0).getImpactName());
        assertEquals("说明", factors.get(0).getImpactDesc());
        assertEquals("", factors.get(9).getImpactName());
    }

    @Test
    public void impactFactorsWithoutParameterStartEmpty() {
        // An empty factor array opens the dialog with no rows.
        FormView dialog = act("open cff_impactfactor {\"impactfactors\": \"[]\"}");
        assertEquals(0, dialog.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void algorithmParametersShowPassedValuesAndReturnEveryGroup() {
        // Two arima groups are passed, and the dialog shows the first group's arima_p of 4.
        FormView dialog = act("open cff_predictalgo {\"predictalgo\": \"arima\", \"paramsettingjson\": "
                + "\"[{\\\"algoName\\\":\\\"arima\\\",\\\"paramSettingInfos\\\":[{\\\"paramName\\\":\\\"arima_p\\\",\\\"paramValue\\\":\\\"4\\\"}]},"
                + "{\\\"algoName\\\":\\\"arima\\\",\\\"paramSettingInfos\\\":[{\\\"paramName\\\":\\\"arima_p\\\",\\\"paramValue\\\":\\\"9\\\"}]}]\"}");
        assertEquals("arima", dialog.getModel().getValue("predictalgo"));
        assertEquals(4, dialog.getModel().getValue("arima_p"));
        act("set smoothing_alpha 0.25", "set smoothing_beta 0", "op confirm");
        // The return lists an arima group and a smoothing group.
        List<PredictParamSettingDTO> returned = CffSerializeUtil.deserializeList((String) dialog.getReturnData(), PredictParamSettingDTO.class);
        assertEquals("arima", returned.get(0).getAlgoName());
        assertEquals("smoothing", returned.get(1).getAlgoName());
        List<String> arima = returned.get(0).getParamSettingInfos().stream()
                .map(info -> info.getParamName() + "=" + info.getParamValue() + "/" + info.getSourceName()).collect(Collectors.toList());
        // Arima keeps 4 and adds d and q at 1, each with its source name.
        assertEquals("[arima_p=4/p, arima_d=1/d, arima_q=1/q]", arima.toString());
        PredictParamSettingInfoDTO alpha = returned.get(1).getParamSettingInfos().get(0);
        assertEquals("0.25", alpha.getParamValue());
        // The second smoothing parameter comes back with a null value, and arima_tip is not
        // returned as a parameter.
        assertNull(returned.get(1).getParamSettingInfos().get(1).getParamValue());
        assertFalse(returned.get(0).getParamSettingInfos().stream().anyMatch(info -> "arima_tip".equals(info.getParamName())));
    }
}
