package com.evralix.sharearn.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Getters around org.json that never throw: a null object or a missing key gives "", 0 or null.
 */
public class JSONUtil {

    /** Parses a JSON object; null when the text is null, empty or not a JSON object. */
    public static JSONObject getJSON(String json) {
        try {
            // A null argument throws NullPointerException, which the broad catch also turns into
            // null.
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject getJSON(JSONObject o, String key) {
        return o == null ? null : o.optJSONObject(key);
    }

    public static JSONArray getJSONArray(JSONObject o, String key) {
        return o == null ? null : o.optJSONArray(key);
    }

    public static JSONObject getJSONByIndex(JSONArray a, int i) {
        return a == null ? null : a.optJSONObject(i);
    }

    public static int getInt(JSONObject o, String key) {
        // optInt coerces numeric strings, so "12" gives 12. Anything else gives 0.
        return o == null ? 0 : o.optInt(key);
    }

    public static long getLong(JSONObject o, String key) {
        return o == null ? 0 : o.optLong(key);
    }

    /** "" for a null object, a missing key or a JSON null. */
    public static String getString(JSONObject o, String key) {
        // isNull is also true for a missing key. This keeps optString's "null" text for a JSON
        // null from being returned.
        return o == null || o.isNull(key) ? "" : o.optString(key);
    }
}
