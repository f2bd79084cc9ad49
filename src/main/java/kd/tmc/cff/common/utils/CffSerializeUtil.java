/*
 * Turns objects into strings and back. JSON carries fastjson class names so deserializeJson can
 * rebuild concrete types. compress adds gzip and Base64 on top, and deCompress and deCompressList
 * undo both layers before the same typed parse. serialize and deserialize are aliases of the JSON
 * pair, and the last two methods pass DynamicObject data packages to the platform serializer.
 */
package kd.tmc.cff.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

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
        // WriteClassName writes an @type entry beside each object's values, which the readers
        // below use to restore concrete classes.
        return JSON.toJSONString(object, SerializerFeature.WriteClassName);
    }

    /** 序列化（不写对象引用）后压缩（gzip、Base64），用于页面缓存中较大的对象 */
    public static String compress(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) {
            // With reference detection off, a repeated object is written in full each time instead
            // of as a $ref link, so the graph must be free of cycles.
            zip.write(JSON.toJSONString(object, SerializerFeature.WriteClassName, SerializerFeature.DisableCircularReferenceDetect)
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Runs after the try block because closing the gzip stream writes its trailer; reading the
        // bytes inside the block would give an incomplete archive.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static <T> T deCompress(String text, Class<T> clazz) {
        return text == null ? null : deserializeJson(unzip(text), clazz);
    }

    public static <T> List<T> deCompressList(String text, Class<T> clazz) {
        // Unlike deCompress, an empty string also gives null.
        return text == null || text.isEmpty() ? null : deserializeList(unzip(text), clazz);
    }

    private static String unzip(String text) {
        try (GZIPInputStream zip = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)));
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read signals end of stream with -1.
            for (int read = zip.read(buffer); read > 0; read = zip.read(buffer)) {
                bytes.write(buffer, 0, read);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T deserializeJson(String json, Class<T> clazz) {
        // Read by the class names first: a map asked for as Map.class keeps its DTO values.
        Object value = JSON.parseObject(json, Object.class, Feature.SupportAutoType);
        // If the class-name parse already yields clazz, that is returned. Otherwise the JSON is
        // parsed a second time with clazz as the target, as when the JSON has no @type for a DTO.
        return clazz.isInstance(value) ? clazz.cast(value) : JSON.parseObject(json, clazz, Feature.SupportAutoType);
    }

    public static String serialize(Object object) {
        return serializeJson(object);
    }

    public static <T> T deserialize(String json, Class<T> clazz) {
        return deserializeJson(json, clazz);
    }

    public static <T> List<T> deserializeList(String json, Class<T> clazz) {
        // Passing clazz to TypeReference binds T, so fastjson builds elements of clazz rather than
        // generic JSON objects.
        return JSON.parseObject(json, new TypeReference<List<T>>(clazz) {}.getType(), Feature.SupportAutoType);
    }

    /** 数据包序列化为字符串（如页面间传递的图表组件） */
    public static String serializerToString(DynamicObject dataEntity) {
        return DataEntitySerializer.serializerToString(dataEntity);
    }

    /** 字符串反序列化为指定实体的数据包 */
    public static DynamicObject deSerializerFromString(MainEntityType type, String json) {
        // The platform call takes the JSON first and the type second, the reverse of this method's
        // parameters.
        return DataEntitySerializer.deSerializerFromString(json, type);
    }
}
