/*
 * Stand-in for the host platform's JSON serialization, handed on to fastjson; dates are written as
 * "yyyy-MM-dd HH:mm:ss", and a query condition keeps its nested conditions.
 */
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.orm.query.QFilter;

public class SerializationUtils {

    public static String toJsonString(Object object) {
        return object instanceof QFilter ? ((QFilter) object).toSerializedString()
                : JSON.toJSONString(object, SerializerFeature.WriteDateUseDateFormat);
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return clazz == QFilter.class ? clazz.cast(QFilter.fromSerializedString(json)) : JSON.parseObject(json, clazz);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }
}
