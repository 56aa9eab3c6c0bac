package com.dorbefen.locationmanager.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON helpers. */
public final class Util {
    private Util() {}

    /** Converts a JSONObject to a Map, nested objects to maps and arrays to lists. */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        // LinkedHashMap keeps the keys in the order json.keys() returns them.
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(json.get(key)));
        }
        return map;
    }

    /** {@link #toMap}, for JSON that the SDK built itself. */
    public static Map<String, Object> toMapUnchecked(JSONObject json) {
        try {
            return toMap(json);
        } catch (JSONException e) {
            // JSON the SDK built itself should always parse, so a JSONException here is a broken
            // invariant. It is rethrown unchecked so callers need not catch it.
            throw new IllegalStateException(e);
        }
    }

    /** Converts a JSONArray to a List, nested objects to maps and arrays to lists. */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
        return list;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) return toList((JSONArray) value);
        // JSONObject.NULL becomes Java null, so callers never see the sentinel. Strings, numbers
        // and booleans pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
