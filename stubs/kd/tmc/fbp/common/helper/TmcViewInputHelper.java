/*
 * Stand-in for the shared treasury library's page input helpers: filling entries, setting values
 * without the changed flag or without change events, locking fields.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class TmcViewInputHelper {

    /**
     * Fills an entry with one row per map (field key to value; "id" is the row's own key), first
     * deleting its rows when asked.
     */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows, boolean clearFirst) {
        if (clearFirst) {
            model.deleteEntryData(entryKey);
        }
        for (Map<String, Object> row : rows) {
            int index = model.createNewEntryRow(entryKey);
            for (Map.Entry<String, Object> field : row.entrySet()) {
                if ("id".equals(field.getKey())) {
                    model.getEntryRowEntity(entryKey, index).set("id", field.getValue());
                } else {
                    model.setValue(field.getKey(), field.getValue(), index);
                }
            }
        }
    }

    /** Replaces the entry's rows with one row per map. */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows) {
        batchFillEntity(entryKey, model, rows, true);
    }

    /** Sets a value (change listeners hear it) and keeps the model's changed flag as it was. */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        setValWithoutDataChanged(model, key, value, -1);
    }

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value, int row) {
        boolean changed = model.getDataChanged();
        model.setValue(key, value, row);
        model.setDataChanged(changed);
    }

    /** Sets a value that no change listener hears. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        setValWithoutPropChgEvt(view, model, key, value, -1);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        model.beginInit();
        model.setValue(key, value, row);
        model.endInit();
        view.updateView(key);
    }

    /** Locks the fields. */
    public static void registerDisableStatus(IFormView view, String... keys) {
        view.setEnable(false, keys);
    }
}
