/*
 * Wraps org.json calls so callers handle no checked exceptions: put and parse rethrow
 * JSONException as RuntimeException, and putArray writes a list as a JSONArray.
 */
package com.telreno.spades.service.offline;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtil {
    private JSONUtil() {
    }

    /**
     * A null or empty list leaves the key absent instead of writing an empty array.
     */
    public static <T> void putArray(JSONObject o, String key, List<T> val) {
        if (val != null && !val.isEmpty()) {
            put(o, key, new JSONArray(val));
        }
    }

    public static void put(JSONArray a, Object val) {
        a.put(val);
    }

    public static void put(JSONObject o, String key, Object val) {
        try {
            o.put(key, val);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static JSONObject parse(String input) {
        try {
            return new JSONObject(input);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
