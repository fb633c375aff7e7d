/*
 * Top-level members of a JSON object text as a Map.
 */
package com.obbetia.ApartmentLock.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Values keep their org.json types: nested objects stay JSONObject, arrays JSONArray, and JSON
 * null becomes JSONObject.NULL. Text that is not an object throws JSONException.
 */
public class JsonUtil {
    public static Map<String, Object> getMapForJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.get(key));
        }
        return map;
    }
}
