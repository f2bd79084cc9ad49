/*
 * Stand-in for the host platform's metadata service. Each form or entity is one JSON file,
 * metadata/<number>.json on the class path (src/main/resources), holding:
 *   "fields":  {key: type}, type one of text, combo, mulcombo, integer, long, decimal, amount, boolean,
 *              date, or "basedata:<entity>", "mulbasedata:<entity>" (multi-select), "itemclass:<type field>"
 *              (base data of the entity the type field names), or "alias:<field>" for a second name
 *              of a field; "=<default>" may follow the type (e.g. "combo=1"); the primary key
 *              "id" is a long unless the fields give it another type
 *   "entries": {entryKey: {key: type}}; an entry with a "pid" field (parent row id) is a tree entry
 *   "entity":  another file whose fields this form edits (a form over another form's entity)
 *   "captions": {key: caption} of the entity (its own number), its entries and fields (an entity
 *              without one shows its name; a field without one has none)
 * and the form parts read by kd.bos.mvc.FormConfig (plugins, controls, operations, list).
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TreeEntryProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String number) {
        MainEntityType cached = TYPES.get(number);
        if (cached != null) {
            return cached;
        }
        JSONObject metadata = getFormMetadata(number);
        String entity = metadata.getString("entity");
        if (entity != null && !entity.equals(number)) {
            return getDataEntityType(entity);
        }
        MainEntityType type = new BillEntityType(number);
        JSONObject fields = metadata.getJSONObject("fields");
        if (fields == null || !fields.containsKey("id")) {
            type.addProperty(new DynamicProperty("id", "long", null));
        }
        addFields(type, fields);
        JSONObject entries = metadata.getJSONObject("entries");
        if (entries != null) {
            for (String entryKey : entries.keySet()) {
                EntryType entryType = new EntryType(entryKey);
                entryType.addProperty(new DynamicProperty("id", "long", null));
                entryType.addProperty(new DynamicProperty("seq", "integer", null));
                addFields(entryType, entries.getJSONObject(entryKey));
                type.addProperty(entryType.getProperty("pid") != null ? new TreeEntryProp(entryKey, entryType) : new EntryProp(entryKey, entryType));
            }
        }
        JSONObject captions = metadata.getJSONObject("captions");
        for (EntityType part : captions == null ? new ArrayList<EntityType>() : type.getAllEntities().values()) {
            if (captions.containsKey(part.getName())) {
                part.setDisplayName(new LocaleString(captions.getString(part.getName())));
            }
            for (IDataEntityProperty property : part.getProperties()) {
                if (captions.containsKey(property.getName())) {
                    ((DynamicProperty) property).setDisplayName(new LocaleString(captions.getString(property.getName())));
                }
            }
        }
        TYPES.put(number, type);
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            String spec = fields.getString(key);
            int eq = spec.indexOf('=');
            String kind = eq < 0 ? spec : spec.substring(0, eq);
            String defaultText = eq < 0 ? null : spec.substring(eq + 1);
            if (kind.startsWith("basedata:")) {
                type.addProperty(new BasedataProp(key, kind.substring("basedata:".length())));
            } else if (kind.startsWith("mulbasedata:")) {
                type.addProperty(new MulBasedataProp(key, kind.substring("mulbasedata:".length())));
            } else if (kind.startsWith("itemclass:")) {
                type.addProperty(new ItemClassProp(key, kind.substring("itemclass:".length())));
            } else if ("amount".equals(kind)) {
                type.addProperty(new AmountProp(key, defaultText));
            } else if ("date".equals(kind)) {
                type.addProperty(new DateTimeProp(key, defaultText));
            } else {
                type.addProperty(new DynamicProperty(key, kind, defaultText));
            }
        }
    }

    /** The raw metadata file of a form or entity. */
    public static JSONObject getFormMetadata(String number) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + number + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for " + number);
            }
            return JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
