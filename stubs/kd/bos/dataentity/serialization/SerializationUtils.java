/*
 * Stand-in for the host platform's JSON serialization, handed on to fastjson; dates are written as
 * "yyyy-MM-dd HH:mm:ss", a query condition keeps its nested conditions, and JSON read into a map
 * holds plain maps and lists.
 */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.orm.query.QFilter;

public class SerializationUtils {

    public static String toJsonString(Object object) {
        return object instanceof QFilter ? ((QFilter) object).toSerializedString()
                : JSON.toJSONString(object, SerializerFeature.WriteDateUseDateFormat);
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        if (Map.class.isAssignableFrom(clazz) && clazz.isAssignableFrom(LinkedHashMap.class)) {
            return clazz.cast(plain(JSON.parse(json, Feature.OrderedField)));
        }
        return clazz == QFilter.class ? clazz.cast(QFilter.fromSerializedString(json)) : JSON.parseObject(json, clazz);
    }

    /** As the host reads JSON into maps: objects become LinkedHashMaps, arrays ArrayLists. */
    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(key, plain(item)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        return value;
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }
}
