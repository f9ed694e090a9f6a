// Stand-in for the host platform's serialization helpers, through fastjson.
package kd.bos.dataentity.serialization;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String serializeToBase64(Object obj) {
        return Base64.getEncoder().encodeToString(String.valueOf(JSON.toJSONString(obj)).getBytes(StandardCharsets.UTF_8));
    }

    /** Null for null or blank input. */
    public static <T> T fromJsonString(String json, Class<T> type) {
        return json == null || json.isBlank() ? null : JSON.parseObject(json, type);
    }
}
