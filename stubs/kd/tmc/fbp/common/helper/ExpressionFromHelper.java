/*
 * Stand-in for the shared treasury library's helpers of the expression (condition) editor: the
 * fields of an entity that an expression may use, and the editor's answer written back to the
 * page.
 */
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.cff.utils.ExpressionFormUtils;

public class ExpressionFromHelper {

    /**
     * The fields of the entity and of its entries that have a caption, key to caption. This
     * stand-in offers all of them, whatever the two choices of the library's field kinds.
     */
    public static Map<String, LocaleString> getFieldColumn(String entityNumber, boolean onlyPropField, boolean includeEntry) {
        Map<String, LocaleString> fields = new LinkedHashMap<>();
        for (EntityType entity : EntityMetadataCache.getDataEntityType(entityNumber).getAllEntities().values()) {
            for (IDataEntityProperty field : entity.getFields().values()) {
                if (field.getDisplayName() != null) {
                    fields.putIfAbsent(field.getName(), field.getDisplayName());
                }
            }
        }
        return fields;
    }

    /**
     * Writes the editor's condition (JSON) and its text into the fields, on the entry's current
     * row for entry fields: the library's form of the application's ExpressionFormUtils helper.
     */
    public static void dealCallbackOfCloseForm(ClosedCallBackEvent evt, String signCondiDesc, String signCondiSave, AbstractFormPlugin plugin) {
        ExpressionFormUtils.dealCallbackOfCloseForm(evt, signCondiDesc, signCondiSave, -1, plugin);
    }
}
