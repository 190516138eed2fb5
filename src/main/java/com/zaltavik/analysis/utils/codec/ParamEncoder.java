/*
 * Base64-encodes a string's UTF-8 bytes into a single line.
 */
package com.zaltavik.analysis.utils.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Transport encoding of parameter values: Base64 of the UTF-8 bytes, which the server decodes.
 */
public class ParamEncoder {

    public static String encode(String value) {
        // A null value becomes the empty string instead of throwing.
        if (value == null) {
            return "";
        }
        // NO_WRAP leaves out the line breaks that Base64 would otherwise insert, so the output
        // fits in one parameter value.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
