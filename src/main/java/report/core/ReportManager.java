/*
 * Queues report requests as HTTP tasks and sends each one once a user id and a network are
 * available. The public log methods build a parameter map from device data, preferences and
 * controller state. They wrap that map in a ReportTask, add it to the shared tasks list and pass
 * it to sendTask. Each task is its own request listener, and it also receives the user id and
 * network-change callbacks, which call sendTask again. A finished request tells outerListener the
 * outcome, drops the task from the list and unregisters it from FirebaseStore, while
 * reportListener gets a text trace of parameters, requests and results.
 */
package report.core;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.SdkFacade;
import com.zaltavik.analysis.utils.CommonUtils;
import com.zaltavik.analysis.utils.DeviceUtils;
import com.zaltavik.analysis.utils.JsonUtils;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;
import com.zaltavik.ext.ZFReporterOuterListener;
import com.zaltavik.zflog.ZFReportListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.config.ConfigManager;
import app.userdata.BaseParams;
import app.userdata.RequestListener;
import analysis.controller.AnalysisController;
import analysis.ConfigKeys;
import analysis.firebase.store.DeviceIdProvider;
import analysis.firebase.store.FirebaseStore;
import app.analysis.sdk.net.url.UrlProvider;

public class ReportManager {

    /**
     * Optional trace sink: when null, every notify method does nothing, and when set it gets one
     * type plus message string per event.
     */
    private ZFReportListener reportListener;

    /**
     * Gets one onSuccess or onFail per completed request, and only when set before the response
     * arrives.
     */
    private ZFReporterOuterListener outerListener;

    public void setOuterListener(ZFReporterOuterListener outerListener) {
        this.outerListener = outerListener;
    }

    private static volatile ReportManager sInstance = null;

    /**
     * Pending tasks, guarded by synchronizing on the list itself when tasks are added or removed.
     */
    private ArrayList<ReportTask> tasks =new ArrayList<>();

    /**
     * Double-checked locking, where the volatile field keeps a second thread from seeing a
     * half-built instance.
     */
    public static ReportManager getInstance() {
        if (sInstance == null) {
            synchronized (ReportManager.class) {
                if (sInstance == null) {
                    sInstance = new ReportManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Joins selected parameters as "key :value;" pairs, and a missing key prints as "null" because
     * of the string concatenation. The count is taken after the caller added the new task, so the
     * first report shows 1.
     */
    private void notifyReportParams(Map<String, String> params) {
        if (reportListener != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(ConfigKeys.StringConfig.LABEL_TASK_COUNT + tasks.size()).append(";");
            sb.append(ConfigKeys.StringConfig.KEY_DEVICE_ID + " :").append("" + params.get(ConfigKeys.StringConfig.KEY_DEVICE_ID)).append(";");
            sb.append(ConfigKeys.StringConfig.KEY_BUILD_EXTRA + " :").append("" + params.get(ConfigKeys.StringConfig.KEY_BUILD_EXTRA)).append(";");
            sb.append(ConfigKeys.StringConfig.KEY_APP_CODE + " :").append("" + params.get(ConfigKeys.StringConfig.KEY_APP_CODE)).append(";");
            sb.append(ConfigKeys.StringConfig.KEY_CHARGE_RATE + " :").append("" + params.get(ConfigKeys.StringConfig.KEY_CHARGE_RATE)).append(";");
            sb.append(ConfigKeys.StringConfig.KEY_EXTRA_IN + " :").append("" + params.get(ConfigKeys.StringConfig.KEY_EXTRA_IN)).append(";");
            sb.append(ConfigKeys.StringConfig.KEY_SERVER_CODE + " :").append("" + params.get(ConfigKeys.StringConfig.KEY_SERVER_CODE)).append(";");
            sb.append(ConfigKeys.StringConfig.KEY_SERVER_VENDOR + " :").append("" + params.get(ConfigKeys.StringConfig.KEY_SERVER_VENDOR)).append(";");

            sb.append(ConfigKeys.StringConfig.KEY_GAME_ID + " :").append("" + params.get(ConfigKeys.StringConfig.KEY_GAME_ID)).append(";");

            sb.append(ConfigKeys.StringConfig.KEY_SDK_VERSION + " :").append("4.1.1.3").append(";");
            reportListener.onReport(ConfigKeys.StringConfig.TYPE_PARAMS, sb.toString());
        }
    }

    private void notifyReport(String type, String msg) {
        if (reportListener != null) {
            reportListener.onReport(type, msg);
        }
    }

    public void setReportListener(ZFReportListener reportListener) {
        this.reportListener = reportListener;
    }


    /**
     * One pending report whose parameter map is both the request body and the place where a late
     * user id is written.
     */
    private class ReportTask extends BaseParams implements RequestListener, DeviceIdProvider, GetUerIdListener {

        /**
         * Comes from params.hashCode(), so two reports with equal maps get equal keys.
         */
        public int key;

        public int retryTimes;

        public Map<String, String> params;

        /**
         * setListener(this) routes this task's own HTTP results back into onHttpRequestCompleted
         * below.
         */
        public ReportTask(int key, Map<String, String> params, int retry) {
            this.key = key;
            this.params = params;
            this.retryTimes = retry;
            // Registers with FirebaseStore; the matching unregister is in onHttpRequestCompleted.
            FirebaseStore.getInstance().register(this);
            setListener(this);
        }

        @Override
        public String getDeviceKey() {
            // Reads the device id from the controller's context on each call, apart from the
            // KEY_DEVICE_ID parameter, which comes from preferences.
            return CommonUtils.getDeviceId(AnalysisController.getInstance().getContext());
        }

        @Override
        public boolean isEmptyBodyAccepted() {
            return true;
        }

        @Override
        public String getUrl() {
            // Built at call time, so a changed server URL applies to every later send, retries
            // included.
            return UrlProvider.getServerUrl() + "/p/ggdirect";
        }

        @Override
        public Map buildParams() {
            // Returns the live map, so a user id added by onSuccess is part of the next request.
            return params;
        }

        @Override
        public boolean allowsNullParams() {
            return false;
        }

        @Override
        public void onHttpRequestFailed(String message, int code) {
        }

        @Override
        public void onHttpRequestCompleted(String result, int code) {

            if (ALYSDKConstant.sDebugLog) {
                Logger.debug("ZFLogReport complete: " + result);
            }

            if (outerListener != null) {
                try {
                    // Any parse error, null included, lands in the catch below.
                    JSONObject json = new JSONObject(result);
                    String msg = json.optString("message", "");
                    // An empty "message" fails as "inner error"; "ok" in any letter case counts as
                    // success; any other message passes the whole response to onFail.
                    if (TextUtils.isEmpty(msg)) {
                        outerListener.onFail("inner error");
                    } else if (msg.toLowerCase().equals("ok")) {
                        outerListener.onSuccess();
                    } else {
                        outerListener.onFail(result);
                    }
                } catch (Throwable e) {
                    if (ALYSDKConstant.sDebugLog) {
                        e.printStackTrace();
                    }
                    // An answer that is no JSON is a failure too.
                    outerListener.onFail(result);
                }
            }

            // Every path through here removes the task and unregisters it from FirebaseStore.
            notifyReport(ConfigKeys.StringConfig.TYPE_RESULT, "result: " + result);
            removeTask(this);
            FirebaseStore.getInstance().unregister(this);
        }

        /**
         * False when params is null, when the key is absent, or when its value is null or empty,
         * so a null user id from the controller state counts as missing.
         */
        boolean hasUserId() {
            if (params != null && params.containsKey(ConfigKeys.StringConfig.KEY_USER_ID)) {
                return !TextUtils.isEmpty(params.get(ConfigKeys.StringConfig.KEY_USER_ID));
            }
            return false;
        }

        void registerUserIdListener() {
            SdkFacade.registGetUserIdListener(this);
        }

        @Override
        public void onFail(String failMsg) {
            Logger.error("getuserId fail:" + failMsg);
        }

        /**
         * Writes the id into this task's map, stops listening and resends only if no request is
         * already in flight. For example, an id arriving while a request runs is still stored, but
         * no second request starts.
         */
        @Override
        public void onSuccess(String userId) {
            params.put(ConfigKeys.StringConfig.KEY_USER_ID, userId);
            if (ALYSDKConstant.sDebugLog) {
                Logger.debug("ZFLogReport getUserid: " + userId);
            }
            SdkFacade.unregistGetUserIdListener(this);
            if (!isRunning()) {
                if (ALYSDKConstant.sDebugLog) {
                    Logger.debug("ZFLogReport after getuser, request again!");
                }
                sendTask(this);
            }
        }

        /**
         * The count comes from BaseParams, and sendTask checks this before each start.
         */
        @Override
        public boolean canRetry() {
            // Passes while getRetryCount() is at most 3 and the network is up.
            return getRetryCount() <= 3 &&
                    AnalysisController.getInstance().isNetworkAvailable();
        }

        @Override
        public void onNetworkChanged(boolean available, boolean reachable) {
            // Resend once the network is available again, or finish when no retries are left
            if (available && !isRunning()) {
                if (ALYSDKConstant.sDebugLog) {
                    Logger.debug("ZFLogReport after network ok, request again!");
                }
                if (canRetry()) {
                    sendTask(this);
                } else {
                    // Finishing through the normal completion path means the outer listener is
                    // told, the task leaves the list and FirebaseStore drops it.
                    onHttpRequestCompleted(ConfigKeys.StringConfig.RESULT_RETRY_EXHAUSTED, 0);
                }
            }
        }
    }

    /**
     * Locks the list, so an add from a log call and a removal from a completion cannot interleave.
     */
    protected void removeTask(ReportTask task) {
        synchronized (tasks) {
            if (tasks.contains(task)) {
                tasks.remove(task);
            }
        }
    }

    /**
     * The order of checks matters: a running task is never executed twice, a task without a user
     * id waits for the user id callback, and a task sent while the network is down stays in the
     * list untouched until a later network change or user id resends it.
     */
    protected void sendTask(ReportTask task) {
        if (task.isRunning()) {
            return;
        }

        // Registers again on each such call while the id is still missing.
        if (!task.hasUserId()) {
            task.registerUserIdListener();
            Logger.debug("logReportRequest() The userId is not exist, wait to send after got it");
            notifyReport(ConfigKeys.StringConfig.TYPE_REQUEST, "logReportRequest() The userId is not exist, wait to send after got it.");
            return;
        }

        // Leaves the task in the list with no notification, and onNetworkChanged resends it later.
        if (!AnalysisController.getInstance().isNetworkAvailable()) {
            return;
        }

        // This branch removes the task without going through onHttpRequestCompleted.
        if (!task.canRetry()) {
            notifyReport(ConfigKeys.StringConfig.TYPE_GIVE_UP, "logReportRequest() give up after max retry times.");
            removeTask(task);
            return;
        }

        notifyReport(ConfigKeys.StringConfig.TYPE_REQUEST, "logReportRequest() start, left retry times: " + task.getRetryCount());

        task.start();
    }

    /**
     * Same as logReportWithParams with no extra user parameters.
     */
    public boolean logReportWithServer(Context context, String zfSuid, String gameId, String extraIn, String chargeRate) {
        return logReportWithParams(context, zfSuid, gameId, extraIn, chargeRate, null);
    }


    public boolean logReportWithParams(Context context, String zfSuid,
                                       String gameId, String extraIn, String chargeRate, HashMap<String, String> userParams) {
        // Common and device fields go in first, so the suid and gameId written after them replace
        // any entry with the same key.
        Map<String, String> params = new HashMap<>(14);
        fillCommonParams(params, context, extraIn, chargeRate);
        params.put(ConfigKeys.StringConfig.KEY_SUID, zfSuid);
        params.put(ConfigKeys.StringConfig.KEY_GAME_ID, gameId);

        // Extra user fields travel as one JSON string under a single key, and only when the map is
        // non-empty, so an empty map adds nothing.
        if (userParams != null && userParams.size() > 0) {
            String paramsJson = JsonUtils.toJson(userParams);
            params.put(ConfigKeys.StringConfig.KEY_USER_PARAMS, paramsJson);
        }

        int key = params.hashCode();
        ReportTask task = new ReportTask(key, params, 0);
        // The task joins the list before sendTask, so a completion that runs at once still finds
        // it there to remove.
        synchronized (tasks) {
            tasks.add(task);
        }
        notifyReportParams(params);
        sendTask(task);
        // Returns true whether or not the request was sent, deferred or given up.
        return true;
    }

    /**
     * gameId is ignored here: the call goes to logReportSimple, so no KEY_GAME_ID entry is sent.
     */
    public boolean logReportWithGameId(Context context, String zfSuid, String gameId,
                                       String extraIn, String chargeRate) {
        if (ALYSDKConstant.sDebugLog) {
            Logger.debug("Method deprecated, gameId is not necessary any more, use logReportRequest method without gameId");
        }
        return logReportSimple(context, zfSuid, extraIn, chargeRate);
    }

    public boolean logReportSimple(Context context, String zfSuid,
                                   String extraIn, String chargeRate) {
        return logReportWithExtras(context, zfSuid, extraIn, chargeRate, null);
    }

    /**
     * Same flow as logReportWithParams without a game id, so the trace string shows "null" for
     * that key.
     */
    public boolean logReportWithExtras(Context context, String zfSuid,
                                       String extraIn, String chargeRate, HashMap<String, String> userParams) {
        Map<String, String> params = new HashMap<>(14);
        fillCommonParams(params, context, extraIn, chargeRate);
        params.put(ConfigKeys.StringConfig.KEY_SUID, zfSuid);

        if (userParams != null && userParams.size() > 0) {
            String paramsJson = JsonUtils.toJson(userParams);
            params.put(ConfigKeys.StringConfig.KEY_USER_PARAMS, paramsJson);
        }

        int key = params.hashCode();
        ReportTask task = new ReportTask(key, params, 0);
        synchronized (tasks) {
            tasks.add(task);
        }
        notifyReportParams(params);
        sendTask(task);
        return true;
    }


    /**
     * The device utility's common map goes in first, and fillDeviceParams then overwrites any key
     * both of them set.
     */
    private void fillCommonParams(Map<String, String> params, Context context, String extraIn,
                                  String chargeRate) {
        params.putAll(DeviceUtils.getCommonParams(context));
        fillDeviceParams(context, params, extraIn, chargeRate);
    }

    private void fillDeviceParams(Context context, Map<String, String> params, String extraIn, String chargeRate) {
        // A missing preference becomes an empty string, so the device id key is always present.
        String deviceId = PreferenceUtils.getString(ConfigKeys.StringConfig.PREF_DEVICE_ID);
        deviceId = deviceId == null ? "" : deviceId;
        params.put(ConfigKeys.StringConfig.KEY_DEVICE_ID, deviceId);

        // Read here but only put into the map further down, after the other fields.
        String buildExtra = PreferenceUtils.getString(ConfigKeys.StringConfig.PREF_BUILD_EXTRA);
        buildExtra = buildExtra == null ? "" : buildExtra;
        String channelCode = CommonUtils.getChannelCode(context);
        params.put(ConfigKeys.StringConfig.KEY_CHANNEL_CODE, channelCode);
        String sdkAppCode = AnalysisController.getInstance().getState().appId;
        params.put(ConfigKeys.StringConfig.KEY_APP_CODE, sdkAppCode);
        String appVerCode = String.valueOf(CommonUtils.getAppVersion(context));
        params.put(ConfigKeys.StringConfig.KEY_APP_VERSION_CODE, appVerCode);
        params.put(ConfigKeys.StringConfig.KEY_DEVICE_INFO, CommonUtils.getDeviceInfo(context));
        String pkgName = context.getPackageName();
        params.put(ConfigKeys.StringConfig.KEY_PACKAGE_NAME, pkgName);
        // May be null or empty before the user id is known, which makes sendTask wait for the user
        // id callback.
        String userId = AnalysisController.getInstance().getState().userId;
        params.put(ConfigKeys.StringConfig.KEY_USER_ID, userId);
        String serverCode = ConfigManager.getServerCode();
        params.put(ConfigKeys.StringConfig.KEY_SERVER_CODE, serverCode);
        String serverVendor = ConfigManager.getServerVendor();
        params.put(ConfigKeys.StringConfig.KEY_SERVER_VENDOR, serverVendor);
        // Falls back to an empty string when the extra map has no entry for this key.
        params.put(ConfigKeys.StringConfig.KEY_EXTRA_VALUE, SdkFacade.getExtraMap().containsKey(ConfigKeys.StringConfig.EXTRA_MAP_KEY) ?
                SdkFacade.getExtraMap().get(ConfigKeys.StringConfig.EXTRA_MAP_KEY) : "");


        params.put(ConfigKeys.StringConfig.KEY_BUILD_EXTRA, buildExtra);
        // chargeRate and extraIn are stored as given, so null values stay null in the map.
        params.put(ConfigKeys.StringConfig.KEY_CHARGE_RATE, chargeRate);
        params.put(ConfigKeys.StringConfig.KEY_EXTRA_IN, extraIn);
        params.put(ConfigKeys.StringConfig.KEY_SDK_VERSION, "4.1.1.3");
        params.put("drmid", DeviceUtils.getDrmId());
    }

}
