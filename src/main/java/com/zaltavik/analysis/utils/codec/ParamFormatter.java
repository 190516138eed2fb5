/*
 * Renders a map with its own toString; a null map gives "null".
 */
package com.zaltavik.analysis.utils.codec;

import java.util.Map;

/**
 * Formats request params for the log.
 */
public class ParamFormatter {

    public static String format(Map map) {
        return String.valueOf(map);
    }
}
