// Host: reads metadata/<id>.json from the class path (src/main/resources and stubs/resources).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class Metadata {

    private static final Map<String, JSONObject> CACHE = new HashMap<>();

    private Metadata() {
    }

    public static synchronized JSONObject raw(String id) {
        return CACHE.computeIfAbsent(id, key -> {
            try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + key + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("no metadata for " + key);
                }
                byte[] bytes = new byte[in.available()];
                int read = 0;
                while (read < bytes.length) {
                    read += in.read(bytes, read, bytes.length - read);
                }
                return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static boolean exists(String id) {
        return Metadata.class.getClassLoader().getResource("metadata/" + id + ".json") != null;
    }
}
