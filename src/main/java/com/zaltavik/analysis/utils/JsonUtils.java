/*
 * Serialises a map into a JSON object string, giving "{}" for a null map.
 */
package com.zaltavik.analysis.utils;

import org.json.JSONObject;

import java.util.Map;

public class JsonUtils {

    public static String toJson(Map map) {
        return map == null ? "{}" : new JSONObject(map).toString();
    }
}
