/*
 * Stand-in for the shared treasury library's expression-form helper: the fields of a bill that an
 * expression may use, read from the metadata.
 */
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class ExpressionFromHelper {

    /**
     * Field key to caption (the key when the metadata gives none): the header's fields (the primary key "id" first when asked), then, when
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
                LocaleString caption = field.getDisplayName();
                columns.putIfAbsent(field.getName(), caption == null ? new LocaleString(field.getName()) : caption);
            }
        }
        return columns;
    }
}
