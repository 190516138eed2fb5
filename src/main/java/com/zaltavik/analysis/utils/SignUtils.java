/*
 * Builds a query-style string from a map; a LinkedHashMap of {a=1, b=2} gives "a=1&b=2".
 */
package com.zaltavik.analysis.utils;

import java.util.Map;

public class SignUtils {

    /**
     * key=value pairs joined with '&' in the map's order, values as they are.
     */
    public static String joinParams(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            // The separator goes before every pair except the first, so there is never a trailing
            // '&'. An empty map gives "".
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
