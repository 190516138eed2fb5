/*
 * Coordinates an analytics SDK around one shared SessionState. initialize opens the event
 * database, sets initialized and posts a refresh to a private handler thread. The refresh loads
 * the customer id, user id, privacy flag and refresh time from preferences, reapplies the cached
 * remote config, starts user id requests and replays buffered events. Events that arrive before
 * initialization wait in a bounded Vector and afterwards go to the DbWorker as tasks. User-id
 * listeners wait in a list until setUserId or notifyUserIdFailure resolves them, and layer, AB
 * test and conversion requests go to a lazily created UserDataManager.
 */
package analysis.controller;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.abtest.UserAbTestDataListener;
import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.basicdata.userdllayer.UserDlLayerDataListener;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.SdkFacade;
import com.zaltavik.analysis.sdk.api.SdkInitCallback;
import com.zaltavik.analysis.utils.CommonUtils;
import com.zaltavik.analysis.utils.FileUtils;
import com.zaltavik.analysis.utils.JsonUtils;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import analysis.ConfigKeys;
import analysis.collector.DataCollector;
import analysis.collector.SdkStateListener;
import analysis.collector.internal.impl.EventRecord;
import analysis.db.host.AnalysisSdkHost;
import analysis.db.task.EventSource;
import analysis.db.task.EventTask;
import analysis.db.task.EventTaskFactory;
import analysis.db.task.EventType;
import analysis.db.worker.DbWorker;
import analysis.db.worker.DbWorkerImpl;
import analysis.event.EventConverter;
import analysis.event.EventPayload;
import analysis.firebase.store.FirebaseStore;
import app.userdata.UserDataManager;

public class AnalysisController implements AnalysisSdkHost, SdkStateListener {

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile AnalysisController sInstance;
    /**
     * Cap for the pre-initialization buffer in enqueueEvent; the check there is strictly
     * greater-than, so the buffer can grow past this value before trimming starts.
     */
    private static final int MAX_PENDING_EVENTS = 512;

    private Context mContext;
    /**
     * Looper of the "analysis_controller" thread; FreshValuesTask and InitCallbackTask run here.
     * It stays null until init creates it.
     */
    private Handler mHandler;
    private UserDataManager userDataManager;
    private DbWorker dbWorker;
    private DataCollector dataCollector;
    /**
     * Created once in the constructor and not replaced in this class; other classes read and write
     * its public fields through getState.
     */
    private SessionState sessionState;
    /**
     * Volatile because enqueueEvent and isInitialized may read it from threads other than the one
     * calling initialize.
     */
    private volatile boolean initialized;
    /**
     * Customer id passed to setCustomerId; getCustomerId falls back to it, and refreshValues
     * reconciles it with the stored preference.
     */
    private String fallbackCustomerId;
    /**
     * In this class the flag only ever moves from false to true, either by
     * disableAccessPrivacyInformation or from the stored preference in refreshValues.
     */
    private boolean accessPrivacyDisabled;
    private List<GetUerIdListener> userIdListeners;
    /**
     * Package-private so FreshValuesTask and InitCallbackTask can read it.
     */
    SdkInitCallback callback;

    /**
     * Time of the last requestSync call that was not throttled; 0 means none yet.
     */
    private long lastThrottleTime;
    private AFConversionDataResultListener conversionListener;
    /**
     * Synchronized Vector that holds events submitted before initialized is true; refreshValues
     * drains it.
     */
    private Vector<EventPayload> pendingEvents;

    public static AnalysisController getInstance() {
        if (sInstance == null) {
            synchronized (AnalysisController.class) {
                if (sInstance == null) {
                    sInstance = new AnalysisController();
                }
            }
        }
        return sInstance;
    }

    public AnalysisController() {
        sessionState = new SessionState();
        dbWorker = new DbWorkerImpl();
        dataCollector = new EventRecord();
        userIdListeners = new CopyOnWriteArrayList<>();
        pendingEvents = new Vector<>(10);
    }

    /**
     * Stores the application context rather than the given one, and creates the handler thread
     * only if none exists. Every failure is swallowed, so mContext or mHandler may still be null
     * afterwards.
     */
    private void init(Context context) {
        try {
            mContext = context.getApplicationContext();
            // A retried initialize keeps the thread that an earlier attempt started.
            if (mHandler == null) {
                HandlerThread thread = new HandlerThread("analysis_controller");
                thread.start();
                mHandler = new Handler(thread.getLooper());
            }
            dataCollector.registerListener(this);
            if (!PreferenceUtils.isInitialized()) {
                PreferenceUtils.init(mContext);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Queues an SQL task on the DbWorker that sets sendState to '1' and failtime to 0 on every
     * event row where either differs.
     */
    private void resetSendState() {
        enqueueTask(EventTaskFactory.createSqlTask(
                "UPDATE " + ConfigKeys.StringConfig.EVENT_TABLE
                        + " set sendState='1',failtime=0 WHERE sendState!='1' OR failtime!=0",
                EventType.ALYDBOrderTypeResetSendState));
    }

    /**
     * Turns on the global debug flag when the marker file exists in the external data directory.
     * If the path is empty or the directory is missing, the flag is left unchanged.
     */
    private void checkDataDir() {
        try {
            String path = FileUtils.getExternalSDPath(mContext);
            Logger.debugLog("xxx ==> dataDir: " + path);
            if (!TextUtils.isEmpty(path)) {
                File dir = new File(path);
                if (dir.exists()) {
                    ALYSDKConstant.sDebugMode = new File(dir, ConfigKeys.StringConfig.DEBUG_MARKER_FILE).exists();
                    Logger.debugLog("xxx ==> dataDir exist: " + ALYSDKConstant.sDebugMode);
                } else {
                    Logger.debugLog("xxx ==> dataDir path not exist ");
                }
            }
        } catch (Throwable e) {
            Logger.debugLog("xxx ==> dataDir Path has error" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * A non-empty reason fails every waiting listener. Otherwise, if a user id is known, every
     * listener gets it. Either way the list is then cleared. With no reason and no user id,
     * listeners keep waiting.
     */
    private void notifyUserIdListeners(String failReason) {
        if (userIdListeners.size() <= 0) {
            return;
        }
        if (!TextUtils.isEmpty(failReason)) {
            for (GetUerIdListener l : userIdListeners) {
                l.onFail(failReason);
            }
            userIdListeners.clear();
        } else if (!TextUtils.isEmpty(sessionState.userId)) {
            for (GetUerIdListener l : userIdListeners) {
                l.onSuccess(sessionState.userId);
            }
            userIdListeners.clear();
        }
    }

    /**
     * Each top-level value is turned into a string and parsed again as an object. Values that are
     * not objects are skipped: {"a":{"enabled":"1"},"b":5} yields only "a". If the whole string is
     * malformed, the result is an empty map.
     */
    private Map<String, JSONObject> parseJsonMap(String jsonStr) {
        Map<String, JSONObject> resultMap = new ConcurrentHashMap<>();
        if (TextUtils.isEmpty(jsonStr)) {
            return resultMap;
        }
        try {
            JSONObject obj = new JSONObject(jsonStr);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String val = obj.get(key).toString();
                try {
                    resultMap.put(key, new JSONObject(val));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultMap;
    }

    /**
     * Accepts 1 to 128 characters, all printable ASCII (32 to 126). "ab\tc" fails because the tab
     * is 9.
     */
    private boolean isValidKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        int keyLength = key.length();
        if (keyLength > 128) {
            if (ALYSDKConstant.sDebugMode) {
                Logger.debugLog("the key's length: " + keyLength);
            }
            return false;
        }
        for (char c : key.toCharArray()) {
            if (c < 32 || c >= 127) {
                if (ALYSDKConstant.sDebugMode) {
                    Logger.debugLog("the key invalid char: " + c);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false for an invalid key. A key listed in the switches map is enabled only if its
     * "enabled" field is "1"; because optString returns "" when the field is absent, a listed key
     * without that field is disabled. Unlisted keys, a missing switches map, or a value that is
     * not an object all give true.
     */
    public boolean isKeyEnabled(String key) {
        if (!isValidKey(key)) {
            return false;
        }
        SessionState state = sessionState;
        if (state != null && state.configValues != null) {
            Object switches = state.configValues.get(ConfigKeys.StringConfig.KEY_SWITCHES);
            if (switches != null && switches instanceof Map) {
                Map switchMap = (Map) switches;
                if (switchMap.containsKey(key)) {
                    Object item = switchMap.get(key);
                    if (item instanceof JSONObject) {
                        String enabled = ((JSONObject) item).optString(ConfigKeys.StringConfig.JSON_KEY_ENABLED);
                        if (enabled != null) {
                            return enabled.equals("1");
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Sets the in-memory flag, persists it as 1, and mirrors it into the session state.
     */
    public void disableAccessPrivacyInformation() {
        accessPrivacyDisabled = true;
        if (getInstance().getState() != null) {
            PreferenceUtils.putInt(ConfigKeys.StringConfig.PREF_ACCESS_PRIVACY, 1);
            getInstance().getState().accessPrivacyDisabled = true;
        }
    }

    /**
     * Either the in-memory flag or a persisted value of 1 counts as disabled.
     */
    public boolean getAccessPrivacyInformation() {
        return accessPrivacyDisabled
                || PreferenceUtils.getInt(ConfigKeys.StringConfig.PREF_ACCESS_PRIVACY) == 1;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Prefers the id in the session state and falls back to the setCustomerId value when that id
     * is empty.
     */
    public String getCustomerId() {
        if (getInstance().getState() == null) {
            return fallbackCustomerId;
        }
        String customerId = getInstance().getState().customerId;
        return TextUtils.isEmpty(customerId) ? fallbackCustomerId : customerId;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * There are three paths. A user id already in the session is delivered at once. If none is
     * stored in preferences, the listener is queued (without duplicates) and also handed to the
     * UserDataManager if one exists. Otherwise the stored id is delivered at once.
     */
    public void registGetUserIdListener(GetUerIdListener listener) {
        if (listener == null) {
            return;
        }
        if (!TextUtils.isEmpty(sessionState.userId)) {
            listener.onSuccess(sessionState.userId);
        } else if (TextUtils.isEmpty(PreferenceUtils.getString(ConfigKeys.StringConfig.PREF_USER_ID))) {
            synchronized (userIdListeners) {
                if (!userIdListeners.contains(listener)) {
                    userIdListeners.add(listener);
                }
            }
            if (userDataManager != null) {
                userDataManager.setUserIdListener(listener);
            }
        } else {
            listener.onSuccess(PreferenceUtils.getString(ConfigKeys.StringConfig.PREF_USER_ID));
        }
    }

    /**
     * Always records the fallback. Only a non-empty id that differs from the session's id is
     * persisted, copied into the session and used to restart the device user id request.
     */
    public void setCustomerId(String customerId) {
        fallbackCustomerId = customerId;
        if (getInstance().getState() != null && !TextUtils.isEmpty(fallbackCustomerId)) {
            String cached = getInstance().getState().customerId;
            if (TextUtils.isEmpty(cached) || !cached.equals(fallbackCustomerId)) {
                PreferenceUtils.putString(ConfigKeys.StringConfig.PREF_CUSTOMER_ID, fallbackCustomerId);
                getInstance().getState().customerId = fallbackCustomerId;
                if (userDataManager != null) {
                    userDataManager.startDeviceUserIdRequest();
                }
            }
        }
    }

    /**
     * Creates the UserDataManager on demand, so this works before initialize; the other setters
     * and requests below follow the same pattern.
     */
    public void setFirebaseId(String firebaseId) {
        if (userDataManager == null) {
            userDataManager = new UserDataManager();
        }
        userDataManager.requestFirebaseId(firebaseId);
    }

    public void setAfId(String afId) {
        if (userDataManager == null) {
            userDataManager = new UserDataManager();
        }
        userDataManager.requestAfid(afId);
    }

    /**
     * Removes the listener from the waiting list, then calls clearUserIdListener on the manager
     * without an argument.
     */
    public void unregistGetUserIdListener(GetUerIdListener listener) {
        if (listener == null) {
            return;
        }
        if (userIdListeners.size() > 0) {
            synchronized (userIdListeners) {
                if (userIdListeners.contains(listener)) {
                    userIdListeners.remove(listener);
                }
            }
        }
        if (userDataManager != null) {
            userDataManager.clearUserIdListener();
        }
    }

    public SessionState getState() {
        return sessionState;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Empty reasons are dropped because notifyUserIdListeners would treat them as the success
     * path.
     */
    public void notifyUserIdFailure(String reason) {
        if (TextUtils.isEmpty(reason)) {
            return;
        }
        notifyUserIdListeners(reason);
    }

    /**
     * Returns false until initialized. With no stored time, it records now and returns true.
     * Otherwise: stored 1,000 and now 21,596,001 gives an elapsed 21,595,001, so true.
     */
    public boolean needsRefresh() {
        if (sessionState == null || !initialized) {
            return false;
        }
        if (sessionState.lastRefreshTime == 0L) {
            updateRefreshTime();
            return true;
        }
        // just under six hours
        long elapsed = System.currentTimeMillis() - sessionState.lastRefreshTime;
        return elapsed > 21595000L;
    }

    public void updateRefreshTime() {
        if (sessionState != null) {
            PreferenceUtils.putLong(ConfigKeys.StringConfig.PREF_LAST_REFRESH_TIME, System.currentTimeMillis());
            sessionState.lastRefreshTime = System.currentTimeMillis();
        }
    }

    /**
     * Reports a connection before init has stored a context.
     */
    @Override
    public boolean isNetworkAvailable() {
        if (mContext != null) {
            return CommonUtils.isNetworkConnected(mContext);
        }
        return true;
    }

    public void setFcmToken(String token) {
        if (userDataManager == null) {
            userDataManager = new UserDataManager();
        }
        userDataManager.saveFcmToken(token);
    }

    /**
     * On a new, non-empty id, the id is stored in the session and in preferences, the collector is
     * told, and waiting listeners get the id. Independently of that, when a callback exists and
     * promotion applies, InitCallbackTask is posted with a one-second delay, even if the id is
     * unchanged.
     */
    public void setUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        if (TextUtils.isEmpty(sessionState.userId) || !sessionState.userId.equals(userId)) {
            sessionState.userId = userId;
            PreferenceUtils.putString(ConfigKeys.StringConfig.PREF_USER_ID, userId);
            if (!TextUtils.isEmpty(userId)) {
                dataCollector.onUserIdChanged();
                notifyUserIdListeners("");
            }
        }
        if (callback != null
                && (callback.isApkPromotion()
                || !TextUtils.isEmpty(PreferenceUtils.getString(ConfigKeys.StringConfig.PREF_PROMOTION)))) {
            mHandler.postDelayed(new InitCallbackTask(this), 1000L);
        }
    }

    /**
     * Writes the raw JSON to a per-package file first, so refreshValues can reapply it on the next
     * start. If parsing then fails, the file is already overwritten but the previous configValues
     * stay. Empty input and "null" are ignored.
     */
    public void applyConfigJson(String configJson) {
        if (TextUtils.isEmpty(configJson) || "null".equals(configJson)) {
            return;
        }
        try {
            File filesDir = mContext.getFilesDir();
            if (!filesDir.exists()) {
                filesDir.mkdirs();
            }
            CommonUtils.writeToFile(configJson,
                    new File(filesDir,
                            ConfigKeys.StringConfig.CONFIG_FILE_PREFIX + "_"
                                    + CommonUtils.getPackageKey(mContext) + ".txt"));

            JSONObject configObj = new JSONObject(configJson);
            String version = configObj.optString(ConfigKeys.StringConfig.JSON_KEY_VERSION);
            String switchStr = configObj.optString(ConfigKeys.StringConfig.JSON_KEY_SWITCHES);
            if (sessionState.configValues == null) {
                sessionState.configValues = new ConcurrentHashMap<>();
            }
            Map<String, JSONObject> parsed = parseJsonMap(switchStr);
            // The clear and both puts are done under the map's lock, so keys missing from the new
            // config disappear and only the version and switches remain.
            synchronized (sessionState.configValues) {
                sessionState.configValues.clear();
                sessionState.configValues.put(ConfigKeys.StringConfig.KEY_CONFIG_VERSION, version);
                sessionState.configValues.put(ConfigKeys.StringConfig.KEY_SWITCHES, parsed);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After initialization, events are converted and queued on the DbWorker. Before it, they are
     * buffered. Null events are dropped.
     */
    public void enqueueEvent(EventPayload event) {
        if (event != null && dbWorker != null && initialized) {
            EventTask task = EventConverter.convert(event);
            dbWorker.enqueue(task);
        } else if (event != null) {
            // buffer is full: drop a few of the oldest events
            if (pendingEvents.size() > MAX_PENDING_EVENTS) {
                // Seven of the oldest events are removed once the buffer holds 513 or more.
                for (int i = 0; i < 7; i++) {
                    pendingEvents.remove(0);
                }
            }
            pendingEvents.add(event);
        }
    }

    /**
     * Null listeners are ignored; the request is forwarded to the UserDataManager, which is
     * created if needed. requestAbTestData, requestAdUserLayer and requestDlLayer work the same
     * way.
     */
    public void requestPayUserLayer(PayUserLayerDataListener listener) {
        if (listener == null) {
            return;
        }
        if (userDataManager == null) {
            userDataManager = new UserDataManager();
        }
        userDataManager.requestPayUserLayer(listener);
    }

    public void requestAbTestData(String key, UserAbTestDataListener listener) {
        if (listener == null) {
            return;
        }
        if (userDataManager == null) {
            userDataManager = new UserDataManager();
        }
        userDataManager.requestAbTestData(key, listener);
    }

    public void requestAdUserLayer(UserAdLayerDataListener listener) {
        if (listener == null) {
            return;
        }
        if (userDataManager == null) {
            userDataManager = new UserDataManager();
        }
        userDataManager.requestAdUserLayer(listener);
    }

    /**
     * Runs on the handler thread through FreshValuesTask. Missing required config values are only
     * logged; the refresh continues.
     */
    final void refreshValues(SdkInitCallback initCallback) {
        if (!ConfigKeys.StringConfig.hasRequiredValues()) {
            Logger.debugLog("freshValues failed, exist empty values.");
        }
        // Runs first so the debug-gated logging below reflects the marker file.
        checkDataDir();
        resetSendState();
        if (!FirebaseStore.getInstance().isInitialized()) {
            FirebaseStore.getInstance().init(mContext);
        }

        // An in-memory true is persisted; otherwise the flag is loaded from preferences.
        if (!accessPrivacyDisabled) {
            accessPrivacyDisabled = PreferenceUtils.getInt(ConfigKeys.StringConfig.PREF_ACCESS_PRIVACY) == 1;
        } else {
            PreferenceUtils.putInt(ConfigKeys.StringConfig.PREF_ACCESS_PRIVACY, 1);
        }
        sessionState.accessPrivacyDisabled = accessPrivacyDisabled;

        // An explicit setCustomerId value wins over the stored one. Stored "A" with fallback "B"
        // leaves "B" in the session and in preferences. Stored "A" with no fallback makes "A" the
        // fallback.
        String cid = PreferenceUtils.getString(ConfigKeys.StringConfig.PREF_CUSTOMER_ID);
        if (!TextUtils.isEmpty(cid)) {
            if (!TextUtils.isEmpty(fallbackCustomerId) && !cid.equals(fallbackCustomerId)) {
                cid = fallbackCustomerId;
                PreferenceUtils.putString(ConfigKeys.StringConfig.PREF_CUSTOMER_ID, cid);
            } else {
                fallbackCustomerId = cid;
            }
        } else if (!TextUtils.isEmpty(fallbackCustomerId)) {
            cid = fallbackCustomerId;
            PreferenceUtils.putString(ConfigKeys.StringConfig.PREF_CUSTOMER_ID, cid);
        }
        sessionState.customerId = cid;

        if (ALYSDKConstant.sDebugMode) {
            Logger.debugLog("===> xxx customerid: " + cid);
            Logger.debugLog("===> xxx customerid: " + cid);
            Logger.debugLog("===> xxx disableAccessPrivacyInfo: " + accessPrivacyDisabled);
            Logger.debugLog("===> xxx disableAccessPrivacyInfo: " + accessPrivacyDisabled);
        }

        // Loaded before needsRefresh and hasUserId are consulted below, since both read these
        // fields.
        sessionState.userId = PreferenceUtils.getString(ConfigKeys.StringConfig.PREF_USER_ID);
        sessionState.networkType = CommonUtils.getNetworkType(mContext);
        sessionState.lastRefreshTime = PreferenceUtils.getLong(ConfigKeys.StringConfig.PREF_LAST_REFRESH_TIME);

        if (!TextUtils.isEmpty(PreferenceUtils.getString(ConfigKeys.StringConfig.PREF_CI_FLAG))) {
            PreferenceUtils.putString(ConfigKeys.StringConfig.PREF_CI_FLAG, "_CI");
        }
        dataCollector.collectData();

        if (userDataManager == null) {
            userDataManager = new UserDataManager();
        }
        // The device user id request starts only when no user id was stored.
        if (TextUtils.isEmpty(sessionState.userId)) {
            userDataManager.startDeviceUserIdRequest();
        }

        // Reapplies the config saved by an earlier applyConfigJson, which rewrites the same file
        // with the same content.
        File filesDir = mContext.getFilesDir();
        if (filesDir.exists()) {
            String cached = CommonUtils.readFromFile(new File(filesDir,
                    ConfigKeys.StringConfig.CONFIG_FILE_PREFIX + "_"
                            + CommonUtils.getPackageKey(mContext) + ".txt"));
            if (!TextUtils.isEmpty(cached)) {
                applyConfigJson(cached);
            }
        }

        userDataManager.startUserIdRequest();
        // The init callback and the session event are skipped outside the process that
        // CommonUtils.isInitProcess identifies.
        if (CommonUtils.isInitProcess(mContext)) {
            if (initCallback != null) {
                initCallback.doBackgroundOnInting(
                        PreferenceUtils.getString(ConfigKeys.StringConfig.PREF_PROMOTION),
                        sessionState.userId);
            }
            if (needsRefresh()) {
                SdkFacade.sendSessionEvent();
            }
        }
        // The buffer is copied and cleared, then replayed oldest first. Because initialized is
        // already true, each event goes to the DbWorker instead of back into the buffer. An
        // exception silently ends the replay.
        if (pendingEvents.size() > 0) {
            try {
                Vector<EventPayload> copy = new Vector<>(pendingEvents);
                pendingEvents.clear();
                for (int i = copy.size(); i > 0; i--) {
                    EventPayload ev = copy.remove(0);
                    enqueueEvent(ev);
                }
            } catch (Exception ignored) {
            }
        }
    }

    public void requestDlLayer(String data, UserDlLayerDataListener listener) {
        if (listener == null) {
            return;
        }
        if (userDataManager == null) {
            userDataManager = new UserDataManager();
        }
        userDataManager.requestDlLayer(data, listener);
    }

    /**
     * Null tasks are ignored. Unlike enqueueEvent, this does not wait for initialization.
     */
    public void enqueueTask(EventTask task) {
        if (task != null && dbWorker != null) {
            dbWorker.enqueue(task);
        }
    }

    public void initialize(Context context, String appId, String appKey, boolean testMode,
                           SdkInitCallback initCallback) {
        // Only the first successful call takes effect. If any step before posting the refresh
        // throws, initialized stays false and a later call retries.
        if (initialized) {
            return;
        }
        try {
            init(context);
            callback = initCallback;
            ALYSDKConstant.testMode = testMode;
            sessionState.appKey = appKey;
            sessionState.appId = appId;
            // The database is opened before attachHost registers this controller as the host for
            // the event table.
            dbWorker.open(mContext,
                    ConfigKeys.StringConfig.DB_NAME_PREFIX + CommonUtils.getPackageKey(mContext) + ".db", 4);
            dbWorker.attachHost(ConfigKeys.StringConfig.EVENT_TABLE, this);
            // Set before the refresh is posted, so its replay of the buffered events stores them
            // rather than buffering them again.
            initialized = true;
            // With zero delay, the refresh still runs asynchronously on the handler thread. Events
            // arriving before it runs go straight to the DbWorker.
            mHandler.postDelayed(new FreshValuesTask(this), 0L);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The map is serialized to JSON. A null or empty map only logs a warning, and the listener is
     * never called.
     */
    public void requestConversionData(Map<String, Object> map, AFConversionDataResultListener listener) {
        if (map != null && !map.isEmpty()) {
            requestConversionDataJson(JsonUtils.toJson(map), listener);
        } else {
            Logger.warn("conversionData should not be null or empty");
        }
    }

    @Override
    public boolean hasUserId() {
        return !TextUtils.isEmpty(getState().userId);
    }

    /**
     * Calls within 12 ms of the last accepted one are ignored: accepted at 1000, a call at 1011 is
     * skipped and one at 1012 runs collectData.
     */
    @Override
    public void requestSync(String reason) {
        if (lastThrottleTime > 0L && System.currentTimeMillis() - lastThrottleTime < 12L) {
            return;
        }
        lastThrottleTime = System.currentTimeMillis();
        if (dataCollector != null) {
            dataCollector.collectData();
        }
    }

    /**
     * Builds a task from the source and data and queues it without checking initialization.
     */
    @Override
    public void recordEvent(EventSource source, Object data) {
        if (dbWorker != null) {
            EventTask task = EventTaskFactory.create(source, data);
            dbWorker.enqueue(task);
        }
    }

    /**
     * Same pattern as requestConversionData, but forwarded to requestDlLayer.
     */
    public void fetchUserDlLayerData(Map<String, Object> map, UserDlLayerDataListener listener) {
        if (map != null && !map.isEmpty()) {
            requestDlLayer(JsonUtils.toJson(map), listener);
        } else {
            Logger.warn("conversionData should not be null or empty");
        }
    }

    public void requestConversionDataJson(String json, AFConversionDataResultListener listener) {
        if (listener == null) {
            return;
        }
        if (userDataManager == null) {
            userDataManager = new UserDataManager();
        }
        userDataManager.requestConversionData(json, listener);
    }
}
