package kd.tmc.cff.common.utils;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.entity.MainEntityType;

/**
 * JSON that keeps its types: class names are written with the values, so a map read back as
 * Map.class still has its Integer keys and its DTO values.
 */
public class CffSerializeUtil {

    public static String serializeJson(Object object) {
        return JSON.toJSONString(object, SerializerFeature.WriteClassName);
    }

    public static <T> T deserializeJson(String json, Class<T> clazz) {
        // Read by the class names first: a map asked for as Map.class keeps its DTO values.
        Object value = JSON.parseObject(json, Object.class, Feature.SupportAutoType);
        return clazz.isInstance(value) ? clazz.cast(value) : JSON.parseObject(json, clazz, Feature.SupportAutoType);
    }

    public static String serialize(Object object) {
        return serializeJson(object);
    }

    public static <T> T deserialize(String json, Class<T> clazz) {
        return deserializeJson(json, clazz);
    }

    public static <T> List<T> deserializeList(String json, Class<T> clazz) {
        return JSON.parseObject(json, new TypeReference<List<T>>(clazz) {}.getType(), Feature.SupportAutoType);
    }

    /** 数据包序列化为字符串（如页面间传递的图表组件） */
    public static String serializerToString(DynamicObject dataEntity) {
        return DataEntitySerializer.serializerToString(dataEntity);
    }

    /** 字符串反序列化为指定实体的数据包 */
    public static DynamicObject deSerializerFromString(MainEntityType type, String json) {
        return DataEntitySerializer.deSerializerFromString(json, type);
    }
}
