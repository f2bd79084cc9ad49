package kd.tmc.cff.common.utils;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON that keeps its types: class names are written with the values, so a map read back as
 * Map.class still has its Integer keys and its DTO values.
 */
public class CffSerializeUtil {

    public static String serializeJson(Object object) {
        return JSON.toJSONString(object, SerializerFeature.WriteClassName);
    }

    public static <T> T deserializeJson(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz, Feature.SupportAutoType);
    }

    public static String serialize(Object object) {
        return serializeJson(object);
    }

    public static <T> T deserialize(String json, Class<T> clazz) {
        return deserializeJson(json, clazz);
    }

    public static <T> List<T> deserializeList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }
}
