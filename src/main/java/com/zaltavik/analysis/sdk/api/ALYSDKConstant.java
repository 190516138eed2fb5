/*
 * Holds SDK-wide constants and mutable static switches for debug mode, logging, test mode and
 * caching.
 */
package com.zaltavik.analysis.sdk.api;

public class ALYSDKConstant {

    public static final int DEFAULT_STATE = 0x00000001;
    public static boolean sDebugMode = false;
    public static boolean sDebugLog = false;
    public static boolean sVerboseLog = false;
    public static boolean testMode = false;
    public static boolean sEnableCache = true;

    /**
     * These event type codes are passed to EventFactory.create by SdkFacade: plain event,
     * key-value (also used for session start), list and count.
     */
    static final int EVENT_TYPE_EVENT = 3;
    static final int EVENT_TYPE_KEY_VALUE = 4;
    static final int EVENT_TYPE_LIST = 5;
    static final int EVENT_TYPE_COUNT = 6;

    public static final int SDK_VERSION_CODE = 0x00001011;
    public static final String SDK_VERSION_NAME = "4.1.1.3 ";

    public static final String CHARSET_NAME = "UTF-8";
    public static final boolean DEBUG = false;

}
