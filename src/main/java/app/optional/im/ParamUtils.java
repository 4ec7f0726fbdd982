/*
 * Static readers for each bridge call's params map, plus writers that turn service models into
 * plain Maps and Lists through JSON. Every reader accepts a null map.
 */
package app.optional.im;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads bridge call params and turns models into bridge values. Numbers may arrive as any Number
 * (Double when the map came from JSON); a missing value reads as null, 0 or false.
 */
public class ParamUtils {

    public static String getString(Map params, String key) {
        Object value = params == null ? null : params.get(key);
        // Non-strings are turned into text, so a Long 5 gives "5" and a Double 5.0 gives "5.0".
        return value == null ? null : String.valueOf(value);
    }

    public static int getInt(Map params, String key) {
        return getIntOrDefault(params, key, 0);
    }

    public static int getIntOrDefault(Map params, String key, int defaultValue) {
        Number value = getNumber(params, key);
        // Only Number values count, so a String such as "5" gives the default. Doubles are
        // truncated, so 2.9 gives 2.
        return value == null ? defaultValue : value.intValue();
    }

    public static long getLong(Map params, String key) {
        Number value = getNumber(params, key);
        return value == null ? 0 : value.longValue();
    }

    public static boolean getBoolean(Map params, String key) {
        Object value = params == null ? null : params.get(key);
        // Anything that is not a Boolean goes through its text: "TRUE" gives true, while 1, "yes"
        // or a missing value give false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public static List<Long> getLongList(Map params, String key) {
        Object value = params == null ? null : params.get(key);
        if (!(value instanceof List)) {
            return null;
        }
        List<Long> list = new ArrayList<>();
        for (Object item : (List) value) {
            // Numbers are narrowed to long, and other items are parsed as decimal text. An item
            // that does not parse, null included, throws NumberFormatException.
            list.add(item instanceof Number ? ((Number) item).longValue() : Long.parseLong(String.valueOf(item)));
        }
        return list;
    }

    public static Map<String, String> getStringMap(Map params, String key) {
        Object value = params == null ? null : params.get(key);
        if (!(value instanceof Map)) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for (Object entry : ((Map) value).entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            // Keys and values become text through String.valueOf; a null value stays null rather
            // than becoming "null".
            map.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
        }
        return map;
    }

    /**
     * The nested map, or a JSON string, under key as an instance of cls; null when absent.
     */
    public static <T> T getObject(Map params, String key, Class<T> cls) {
        Object value = params == null ? null : params.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return JsonUtils.gson.fromJson((String) value, cls);
        }
        // A map or other object is turned into a JSON tree and then bound to cls, so the keys in
        // the map must match the field names of cls.
        return JsonUtils.gson.fromJson(JsonUtils.gson.toJsonTree(value), cls);
    }

    /**
     * A model as a map of its fields (nested models as maps); null for null.
     */
    public static Object toBridgeValue(Object model) {
        if (model == null) {
            return null;
        }
        JsonElement tree = JsonUtils.gson.toJsonTree(model);
        // Reading back as Object gives Maps, Lists, Strings, Booleans, and Longs or Doubles; null
        // fields are absent because this Gson does not write nulls.
        return JsonUtils.gson.fromJson(tree, Object.class);
    }

    public static List toBridgeList(List models) {
        if (models == null) {
            return null;
        }
        List list = new ArrayList();
        for (Object model : models) {
            list.add(toBridgeValue(model));
        }
        return list;
    }

    public static HashMap resultMap(int code, String message) {
        HashMap map = new HashMap();
        // The code is stored as an Integer.
        map.put("code", code);
        map.put("message", message);
        return map;
    }

    private static Number getNumber(Map params, String key) {
        Object value = params == null ? null : params.get(key);
        return value instanceof Number ? (Number) value : null;
    }
}
