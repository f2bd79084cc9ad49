/*
 * Stand-in for the shared treasury library's page input helpers.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class TmcViewInputHelper {

    /** Fills an entry with one row per map (field key to value), first deleting its rows when asked. */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows, boolean clearFirst) {
        if (clearFirst) {
            model.deleteEntryData(entryKey);
        }
        for (Map<String, Object> row : rows) {
            int index = model.createNewEntryRow(entryKey);
            for (Map.Entry<String, Object> value : row.entrySet()) {
                model.setValue(value.getKey(), value.getValue(), index);
            }
        }
    }
}
