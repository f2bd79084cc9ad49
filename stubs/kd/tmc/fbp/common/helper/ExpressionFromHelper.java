/*
 * Stand-in for the shared treasury library's expression-form helper: the fields of a bill that an
 * expression may use, read from the metadata, and the expression editor's answer written back to
 * the page.
 */
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.cff.utils.ExpressionFormUtils;

public class ExpressionFromHelper {

    /**
     * Field key to caption, fields without a caption left out: the header's fields (the primary key "id" first when asked), then, when
     * asked, the fields of every entry under their own keys (a key the header holds stays the header's).
     */
    public static Map<String, LocaleString> getFieldColumn(String entityNumber, boolean includePK, boolean includeEntries) {
        MainEntityType bill = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, LocaleString> columns = new LinkedHashMap<>();
        if (includePK) {
            columns.put("id", new LocaleString("id"));
        }
        for (EntityType entity : bill.getAllEntities().values()) {
            if (entity != bill && !includeEntries) {
                continue;
            }
            for (IDataEntityProperty field : entity.getFields().values()) {
                if (field.getDisplayName() != null) {
                    columns.putIfAbsent(field.getName(), field.getDisplayName());
                }
            }
        }
        return columns;
    }

    /**
     * Writes the editor's condition (JSON) and its text into the fields, on the entry's current
     * row for entry fields: the library's form of the application's ExpressionFormUtils helper.
     */
    public static void dealCallbackOfCloseForm(ClosedCallBackEvent evt, String signCondiDesc, String signCondiSave, AbstractFormPlugin plugin) {
        ExpressionFormUtils.dealCallbackOfCloseForm(evt, signCondiDesc, signCondiSave, -1, plugin);
    }
}
