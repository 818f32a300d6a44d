// Stand-in of the platform's JSON serialization, through fastjson: what is written as a Set is
// read back as a List.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(plain(value), SerializerFeature.WriteNonStringKeyAsString);
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return (T) plain(JSON.parseObject(text, type));
    }

    /** Maps and lists as plain LinkedHashMap and ArrayList (a Set stays a set); data entities are written by their serializer. */
    private static Object plain(Object value) {
        if (value instanceof java.util.Map) {
            java.util.Map<Object, Object> map = new java.util.LinkedHashMap<>();
            ((java.util.Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof java.util.Collection) {
            java.util.Collection<Object> list = value instanceof java.util.Set ? new java.util.LinkedHashSet<>()
                : new java.util.ArrayList<>();
            ((java.util.Collection<?>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        return value;
    }
}
