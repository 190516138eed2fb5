/*
 * Sends the SDK's log lines to android.util.Log under one tag, with several alias methods for each
 * level. All the debug aliases go through debugLine, which reads ALYSDKConstant.sDebugMode on
 * every call, so changing the flag takes effect at once. Warnings and errors are always written.
 */
package com.zaltavik.analysis.utils;

import android.util.Log;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;

/**
 * The SDK's log, under one tag. Debug lines are written only in debug mode.
 */
public class Logger {

    private static final String TAG = "AnalysisSDK";

    public static void d(String msg) {
        debugLine(msg);
    }

    public static void debug(String msg) {
        debugLine(msg);
    }

    public static void debugLog(String msg) {
        debugLine(msg);
    }

    public static void logDebug(String msg) {
        debugLine(msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    private static void debugLine(String msg) {
        if (ALYSDKConstant.sDebugMode) {
            Log.d(TAG, msg);
        }
    }
}
