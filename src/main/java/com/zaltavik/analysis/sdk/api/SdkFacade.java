/*
 * Exposes static entry points that delegate to the AnalysisController singleton for
 * initialization, privacy, layer, conversion and A/B-test data requests, id lookups and setters,
 * extra parameters and event logging. The extra parameters live in the controller state as a map
 * that is created on first use. The logging methods share one order of steps. First, if the
 * controller reports that a refresh is needed, they enqueue a session-start event. Next, they
 * return if the key is not enabled. Finally, they encode the payload, create a high-priority
 * EventPayload of the matching type and enqueue it.
 */
package com.zaltavik.analysis.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.abtest.UserAbTestDataListener;
import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.basicdata.userdllayer.UserDlLayerDataListener;
import com.zaltavik.analysis.utils.CommonUtils;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import analysis.ConfigKeys;
import analysis.collector.internal.impl.EventRecord;
import analysis.event.EventPayload;
import analysis.controller.AnalysisController;

public class SdkFacade {

    /**
     * Same as initializeWithFlag with flag true, with no callback.
     */
    public static void initializeDefault(Context context, String appId, String appKey) {
        AnalysisController.getInstance().initialize(context, appId, appKey, true, null);
    }

    public static void initializeWithFlag(Context context, String appId, String appKey, boolean flag) {
        AnalysisController.getInstance().initialize(context, appId, appKey, flag, null);
    }

    /**
     * Passes flag true and the given callback.
     */
    public static void initialize(Context context, String appId, String appKey, SdkInitCallback listener) {
        AnalysisController.getInstance().initialize(context, appId, appKey, true, listener);
    }

    public static void disableAccessPrivacyInformation() {
        AnalysisController.getInstance().disableAccessPrivacyInformation();
    }

    public static boolean getAccessPrivacyInformation() {
        return AnalysisController.getInstance().getAccessPrivacyInformation();
    }

    public static void getUserDlLayerData(Map<String, Object> extraParam, UserDlLayerDataListener listener) {
        AnalysisController.getInstance().fetchUserDlLayerData(extraParam, listener);
    }

    public static void getConversionData(Map<String, Object> requestParams, AFConversionDataResultListener listener) {
        AnalysisController.getInstance().requestConversionData(requestParams, listener);
    }

    public static void getConversionData(String json, AFConversionDataResultListener listener) {
        AnalysisController.getInstance().requestConversionDataJson(json, listener);
    }

    public static String getAid(Context context) {
        String aid = "";
        // Any Throwable from reading the aid yields "" instead of propagating to the caller.
        try {
            aid = CommonUtils.readAid(context);
        } catch (Throwable t) {
            aid = "";
        }
        return aid;
    }

    public static String getDid(Context context) {
        String did = "";
        // A failure to read the device id gives "" rather than an exception.
        try {
            did = CommonUtils.getDeviceId(context);
        } catch (Throwable t) {
            did = "";
        }
        return did;
    }

    /**
     * Only sets the static flag; the logging methods read it on each call to decide whether to
     * write a debug line.
     */
    public static void enalbeDebugMode(boolean flag) {
        ALYSDKConstant.sDebugMode = flag;
    }

    public static void getUserAdLayerData(UserAdLayerDataListener listener) {
        AnalysisController.getInstance().requestAdUserLayer(listener);
    }

    public static void getPayUserLayerData(PayUserLayerDataListener listener) {
        AnalysisController.getInstance().requestPayUserLayer(listener);
    }

    public static void registGetUserIdListener(GetUerIdListener listener) {
        AnalysisController.getInstance().registGetUserIdListener(listener);
    }

    public static void unregistGetUserIdListener(GetUerIdListener listener) {
        AnalysisController.getInstance().unregistGetUserIdListener(listener);
    }

    public static void registerDlLayerListenerForKey(String key, UserDlLayerDataListener listener) {
        AnalysisController.getInstance().requestDlLayer(key, listener);
    }

    /**
     * Asks for A/B-test data with an empty key.
     */
    public static void registerAbTestListener(UserAbTestDataListener listener) {
        AnalysisController.getInstance().requestAbTestData("", listener);
    }

    public static void registerAbTestListenerForKey(String key, UserAbTestDataListener listener) {
        AnalysisController.getInstance().requestAbTestData(key, listener);
    }

    public static void setFirebaseId(String firebaseId) {
        // A null or empty id is logged as a warning and never reaches the controller.
        if (TextUtils.isEmpty(firebaseId)) {
            Logger.warn("firebaseId is empty ");
            return;
        }
        AnalysisController.getInstance().setFirebaseId(firebaseId);
    }

    public static void setAFId(String afId) {
        if (TextUtils.isEmpty(afId)) {
            Logger.warn("invalidated afid ");
            return;
        }
        AnalysisController.getInstance().setAfId(afId);
    }

    /**
     * Unlike the Firebase and AF setters, this passes null or empty values straight through.
     */
    public static void setCustomerId(String customerId) {
        AnalysisController.getInstance().setCustomerId(customerId);
    }

    public static String getOpenId(Context context) {
        // With preferences not yet initialized, the given context initializes them first. A null
        // context in that state returns "" without reading the id.
        if (PreferenceUtils.isInitialized()) {
            return CommonUtils.getOpenId();
        }
        if (context != null) {
            PreferenceUtils.init(context);
            return CommonUtils.getOpenId();
        }
        return "";
    }

    /**
     * Reads the id without checking that preferences are initialized.
     */
    public static String getOpenId() {
        return CommonUtils.getOpenId();
    }

    public static String getProductId() {
        return AnalysisController.getInstance().getState().appId;
    }

    public static String getUserId() {
        return AnalysisController.getInstance().getState().userId;
    }

    public static String getCustomerId() {
        return AnalysisController.getInstance().getCustomerId();
    }

    public static void setExtra(Map<String, String> extra) {
        // A null or empty map is ignored. Otherwise its entries are merged in, replacing values
        // with the same key. Because the map is a ConcurrentHashMap, a null key or value makes
        // putAll throw NullPointerException.
        if ((extra != null) && (extra.size() != 0)) {
            if (AnalysisController.getInstance().getState().extraParams == null) {
                AnalysisController.getInstance().getState().extraParams = new ConcurrentHashMap();
            }
            AnalysisController.getInstance().getState().extraParams.putAll(extra);
        }
    }

    public static Map<String, String> getExtraMap() {
        if (AnalysisController.getInstance().getState().extraParams == null) {
            AnalysisController.getInstance().getState().extraParams = new ConcurrentHashMap();
        }
        // Returns the live state map itself, so changes the caller makes to it change the
        // parameters held by the controller.
        return AnalysisController.getInstance().getState().extraParams;
    }

    public static void clearExtra() {
        if (AnalysisController.getInstance().getState().extraParams != null) {
            // Clears in place, so a map earlier returned by getExtraMap is emptied too.
            AnalysisController.getInstance().getState().extraParams.clear();
        }
    }

    public static void logEvent(String key) {
        // The session check runs before the key check, so even a disabled key can trigger a
        // session-start event.
        if (AnalysisController.getInstance().needsRefresh()) {
            sendSessionEvent();
        }
        if (!(AnalysisController.getInstance().isKeyEnabled(key))) {
            return;
        }
        if (ALYSDKConstant.sDebugMode) {
            Logger.debug("logEvent key: " + key);
        }
        // A plain event carries a null value.
        EventPayload event = EventRecord.EventFactory.create(key, ALYSDKConstant.EVENT_TYPE_EVENT, EventRecord.EventLevel.ALYEventLevel_High_Prority, null);
        AnalysisController.getInstance().enqueueEvent(event);
    }

    public static void logEventWithMap(String key, Map<String, String> map) {
        // A single map becomes a one-element list; a null map gives a list holding one null
        // element.
        List list = new ArrayList();
        list.add(map);
        logEventWithList(key, list);
    }

    public static void logEventWithList(String key, List<Map<String, String>> list) {
        if (AnalysisController.getInstance().needsRefresh()) {
            sendSessionEvent();
        }
        if (!(AnalysisController.getInstance().isKeyEnabled(key))) {
            return;
        }
        String encodedList = EventRecord.EventFactory.encodeList(list);
        // A non-null list whose encoding comes back empty is dropped. A null list is still sent
        // with whatever encodeList returned.
        if ((list != null) && (TextUtils.isEmpty(encodedList))) {
            return;
        }
        if (ALYSDKConstant.sDebugMode) {
            Logger.debug("logEvent key: " + key + ", value: " + list);
        }
        EventPayload event = EventRecord.EventFactory.create(key, ALYSDKConstant.EVENT_TYPE_LIST, EventRecord.EventLevel.ALYEventLevel_High_Prority, encodedList);
        AnalysisController.getInstance().enqueueEvent(event);
    }

    public static void logEventWithValue(String key, String value) {
        if (AnalysisController.getInstance().needsRefresh()) {
            sendSessionEvent();
        }
        if (!(AnalysisController.getInstance().isKeyEnabled(key))) {
            return;
        }
        String encodedValue;
        // A null or empty value is sent as "" without encoding. A non-empty value whose encoding
        // is empty drops the event.
        if (!(TextUtils.isEmpty(value))) {
            encodedValue = EventRecord.EventFactory.encodeValue(value);
            if (TextUtils.isEmpty(encodedValue)) {
                return;
            }
        } else {
            encodedValue = "";
        }
        if (ALYSDKConstant.sDebugMode) {
            Logger.debug("logEvent key: " + key + ", value: " + value);
        }
        EventPayload event = EventRecord.EventFactory.create(key, ALYSDKConstant.EVENT_TYPE_KEY_VALUE, EventRecord.EventLevel.ALYEventLevel_High_Prority, encodedValue);
        AnalysisController.getInstance().enqueueEvent(event);
    }

    public static void count(String key) {
        if (AnalysisController.getInstance().needsRefresh()) {
            sendSessionEvent();
        }
        if (!(AnalysisController.getInstance().isKeyEnabled(key))) {
            return;
        }
        // Each count sends the encoded value "1". It is dropped only if encoding returns null, not
        // if it returns an empty string.
        String value = EventRecord.EventFactory.encodeValue("1");
        if (value == null) {
            return;
        }
        EventPayload event = EventRecord.EventFactory.create(key, ALYSDKConstant.EVENT_TYPE_COUNT, EventRecord.EventLevel.ALYEventLevel_High_Prority, value);
        // Among these logging methods, only count stamps the event with CommonUtils.getDate before
        // enqueueing.
        event.date = CommonUtils.getDate();
        AnalysisController.getInstance().enqueueEvent(event);
    }

    // Reports a session start with the current time and resets the refresh timer.
    public static void sendSessionEvent() {
        String timestamp = "" + (System.currentTimeMillis());
        // The session timestamp is encoded like other values, but an empty result is not checked
        // here and is still enqueued.
        timestamp = EventRecord.EventFactory.encodeValue(timestamp);
        EventPayload event = EventRecord.EventFactory.create(ConfigKeys.StringConfig.EVENT_SESSION_START, ALYSDKConstant.EVENT_TYPE_KEY_VALUE, EventRecord.EventLevel.ALYEventLevel_High_Prority, timestamp);
        AnalysisController.getInstance().enqueueEvent(event);
        AnalysisController.getInstance().updateRefreshTime();
    }

    public static boolean isSdkInitialized() {
        // Reports the controller's own initialized state, with no checks added here.
        return AnalysisController.getInstance().isInitialized();
    }
}
