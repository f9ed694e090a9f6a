// Stand-in for the host platform's metadata service: the schema registry read from metadata/oatr.json and metadata/host.json.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    private static final String[] FILES = {"metadata/oatr.json", "metadata/host.json"};
    private static Map<String, MainEntityType> types;

    /** The entity's schema; an entity missing from the registry gets a lenient type without fields. */
    public static synchronized MainEntityType getDataEntityType(String entityNumber) {
        if (types == null) {
            types = load();
        }
        return types.computeIfAbsent(entityNumber, MainEntityType::new);
    }

    private static Map<String, MainEntityType> load() {
        Map<String, Map<String, String>> fields = new LinkedHashMap<>();
        Map<String, Map<String, Map<String, String>>> entries = new HashMap<>();
        Map<String, List<String>> dbIgnore = new HashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = MetadataServiceHelper.class.getClassLoader();
        }
        try {
            for (String file : FILES) {
                Enumeration<URL> urls = loader.getResources(file);
                while (urls.hasMoreElements()) {
                    JSONObject root;
                    try (InputStream in = urls.nextElement().openStream()) {
                        root = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                    for (String entity : root.keySet()) {
                        JSONObject def = root.getJSONObject(entity);
                        fields.computeIfAbsent(entity, key -> new LinkedHashMap<>()).putAll(strings(def.getJSONObject("fields")));
                        JSONObject entryDefs = def.getJSONObject("entries");
                        if (entryDefs != null) {
                            entryDefs.keySet().forEach(entry -> entries.computeIfAbsent(entity, key -> new LinkedHashMap<>())
                                    .put(entry, strings(entryDefs.getJSONObject(entry))));
                        }
                        JSONArray ignored = def.getJSONArray("dbIgnore");
                        if (ignored != null) {
                            dbIgnore.put(entity, ignored.toJavaList(String.class));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, MainEntityType> result = new HashMap<>();
        fields.forEach((entity, props) -> result.put(entity,
                new MainEntityType(entity, props, entries.get(entity), dbIgnore.get(entity))));
        return result;
    }

    private static Map<String, String> strings(JSONObject json) {
        Map<String, String> map = new LinkedHashMap<>();
        if (json != null) {
            json.forEach((key, value) -> map.put(key, String.valueOf(value)));
        }
        return map;
    }
}
