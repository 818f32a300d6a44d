/*
 * Re-serializes a JSON string with indentation and keeps null-valued map entries, which fastjson
 * would otherwise drop; the private constructor prevents instances.
 */
package kd.hr.hpfs.formplugin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * @Description JSON格式化
 */
public class ChgFormattedJsonUtils {

    private ChgFormattedJsonUtils() {
    }

    /**
     * 缩进格式化JSON，空值保留
     */
    public static String formatPrettyJson(String json) {
        return JSON.toJSONString(JSON.parse(json), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
    }
}
