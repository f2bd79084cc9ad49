/*
 * Stand-in for the host platform's record serializer: a record as JSON, field by field (a
 * base-data field as its primary key, a multi-select one as the list of keys, an entry as its
 * rows), and back into a record of a given type, references looked up in the store.
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class DataEntitySerializer {

    public static String serializerToString(DynamicObject dataEntity) {
        return toJson(dataEntity).toJSONString();
    }

    private static JSONObject toJson(DynamicObject dataEntity) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            Object value = dataEntity.get(property.getName());
            if (value instanceof MulBasedataDynamicObjectCollection) {
                JSONArray ids = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    ids.add(row.get("fbasedataid.id"));
                }
                value = ids;
            } else if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toJson(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            json.put(property.getName(), value);
        }
        return json;
    }

    public static DynamicObject deSerializerFromString(String json, DynamicObjectType type) {
        return fromJson(JSON.parseObject(json), type);
    }

    private static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        DynamicObject dataEntity = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (!json.containsKey(property.getName())) {
                continue;
            }
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                JSONArray rows = json.getJSONArray(property.getName());
                for (int i = 0; rows != null && i < rows.size(); i++) {
                    dataEntity.getDynamicObjectCollection(property.getName())
                            .add(fromJson(rows.getJSONObject(i), ((EntryProp) property).getItemType()));
                }
            } else {
                dataEntity.set(property.getName(), ((DynamicProperty) property).convert(json.get(property.getName())));
            }
        }
        return dataEntity;
    }
}
