/*
 * Keeps at most one events batch in flight, guarded by the synchronized uploading flag.
 * collectData checks the registered listener's gates, then asks the database through that listener
 * to read the due rows. The RowsCallback arrives on the worker thread and either clears the flag
 * when there are no rows, or builds the JSON body and starts an EventsRequest. That request's
 * listener queues DELETE_SENT on a 200 answer or RESTORE_FAILED otherwise, clears the flag, and
 * after a success calls collectData again. registerListener must come first, since every path goes
 * through the listener.
 */
package analysis.collector.internal.impl;

import com.zaltavik.analysis.utils.CommonUtils;
import com.zaltavik.analysis.utils.DeviceUtils;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.codec.ParamEncoder;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analysis.collector.DataCollector;
import analysis.collector.SdkStateListener;
import analysis.controller.AnalysisController;
import analysis.core.base.common.BodyHttpRequest;
import analysis.db.task.EventSource;
import analysis.db.task.EventTaskFactory;
import analysis.event.EventPayload;
import app.analysis.sdk.net.url.UrlProvider;
import app.userdata.RequestListener;

/**
 * Uploads the stored events as one batch per call: due rows are read and marked as sending,
 * POSTed to the events endpoint, then deleted on a 200 answer or put back with failtime + 1.
 */
public class EventRecord implements DataCollector {

    // Body keys of the events upload.
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_CUSTOMER_ID = "customerId";
    private static final String KEY_EVENTS = "events";
    /**
     * Per-event field names, one for each EventPayload field that buildBody copies.
     */
    private static final String KEY_KEY = "key";
    private static final String KEY_TYPE = "type";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_VALUE = "value";
    private static final String KEY_DATE = "date";
    private static final String KEY_TIME = "time";

    /**
     * Volatile, so a listener registered on one thread is seen by collectData on another without
     * locking.
     */
    private volatile SdkStateListener listener;
    // True while a batch is in flight.
    private boolean uploading;

    @Override
    public void registerListener(SdkStateListener l) {
        listener = l;
    }

    @Override
    public void collectData() {
        // Read once into a local, so the whole batch, including its delete or restore, goes
        // through the same listener even if registerListener replaces it meanwhile.
        final SdkStateListener l = listener;
        // tryStartUpload is checked last because it sets the flag. If it ran first, a failed
        // network or user-id check would leave uploading true and block every later upload.
        if (l == null || !l.isNetworkAvailable() || !l.hasUserId() || !tryStartUpload()) {
            return;
        }
        // The callback runs on the database worker thread. The empty branch must clear the flag,
        // or no later collectData would ever start a batch.
        l.recordEvent(EventSource.READ_DUE, new EventTaskFactory.RowsCallback() {
            @Override
            public void onRowsRead(Map<Long, EventPayload> rows) {
                if (rows.isEmpty()) {
                    finishUpload();
                } else {
                    upload(l, rows);
                }
            }
        });
    }

    @Override
    public void onUserIdChanged() {
        // A new user id can open the hasUserId gate, so it triggers an upload attempt.
        collectData();
    }

    /**
     * Checks and sets in one synchronized step, so of two concurrent callers only one starts a
     * batch.
     */
    private synchronized boolean tryStartUpload() {
        if (uploading) {
            return false;
        }
        uploading = true;
        return true;
    }

    private synchronized void finishUpload() {
        uploading = false;
    }

    private void upload(final SdkStateListener l, Map<Long, EventPayload> rows) {
        // The keys come in id order, because READ_DUE fills a LinkedHashMap ordered by id. This
        // one list drives both the delete and the restore.
        final List<Long> ids = new ArrayList<>(rows.keySet());
        String body;
        try {
            body = buildBody(rows.values());
        } catch (JSONException e) {
            Logger.logError("events body failed: " + e);
            // READ_DUE already marked these rows as sending, so without this restore they would
            // never be read as due again.
            l.recordEvent(EventSource.RESTORE_FAILED, ids);
            finishUpload();
            return;
        }
        EventsRequest request = new EventsRequest(body);
        request.setListener(new RequestListener() {
            @Override
            public void onHttpRequestCompleted(String result, int code) {
                // Any code other than 200 counts as failure, so a 204 answer is restored and
                // retried later just like a network error.
                if (code != HttpURLConnection.HTTP_OK) {
                    onHttpRequestFailed(result, code);
                    return;
                }
                Logger.debug("events uploaded: " + ids.size());
                l.recordEvent(EventSource.DELETE_SENT, ids);
                finishUpload();
                // Sends what was stored while this batch was in flight; its read queues after
                // the delete.
                collectData();
            }

            @Override
            public void onHttpRequestFailed(String message, int code) {
                Logger.debug("events upload failed: " + code + " " + message);
                // Also reached from the non-200 branch. Each row gets sendState "1" back and one
                // more failtime.
                l.recordEvent(EventSource.RESTORE_FAILED, ids);
                finishUpload();
            }
        });
        request.start();
    }

    /**
     * Builds, for example,
     * {"userId":"…","customerId":"","events":[{"key":"level_start","type":…,"level":…,"value":"","date":"…","time":…}]},
     * with the events in the map's iteration order.
     */
    private static String buildBody(Iterable<EventPayload> events) throws JSONException {
        JSONArray array = new JSONArray();
        for (EventPayload e : events) {
            JSONObject item = new JSONObject();
            item.put(KEY_KEY, e.key);
            item.put(KEY_TYPE, e.type);
            item.put(KEY_LEVEL, e.level);
            // A plain logEvent has no value; sent as "" so every event carries the field.
            item.put(KEY_VALUE, e.value == null ? "" : e.value);
            item.put(KEY_DATE, e.date);
            item.put(KEY_TIME, e.time);
            array.put(item);
        }
        // A null customer id is sent as "", so the field is always present.
        String customerId = AnalysisController.getInstance().getCustomerId();
        JSONObject body = new JSONObject();
        body.put(KEY_USER_ID, AnalysisController.getInstance().getState().userId);
        body.put(KEY_CUSTOMER_ID, customerId == null ? "" : customerId);
        body.put(KEY_EVENTS, array);
        return body.toString();
    }

    /**
     * POSTs one batch as JSON; the query carries only what the base request adds.
     */
    private static class EventsRequest extends BodyHttpRequest {

        private final String body;

        EventsRequest(String body) {
            this.body = body;
        }

        @Override
        public String getBody() {
            return body;
        }

        @Override
        public boolean useAlternateHeaders() {
            return true;
        }

        @Override
        public boolean allowsNullParams() {
            return false;
        }

        @Override
        public String getUrl() {
            return UrlProvider.getEventsUrl();
        }

        @Override
        public Map getParams() {
            return params;
        }

        @Override
        public boolean canRetry() {
            // At most 3 retries after the first attempt, and none once the network is gone.
            return getRetryCount() < 3 && AnalysisController.getInstance().isNetworkAvailable();
        }

        @Override
        public String getDeviceKey() {
            // Read from the controller's context at send time; the request does not store it.
            return DeviceUtils.getDeviceKeyValue(AnalysisController.getInstance().getContext());
        }
    }

    public static class EventLevel {

        public static final int ALYEventLevel_High_Prority = 1;

        private EventLevel() {
        }
    }

    public static class EventFactory {

        /**
         * value is stored as given (already encoded); date is today and time now.
         */
        public static EventPayload create(String key, int type, int level, String value) {
            // date and time are both taken at creation, so they record when the event was made,
            // not when it is sent.
            EventPayload event = new EventPayload();
            event.key = key;
            event.type = type;
            event.level = level;
            event.value = value;
            event.date = CommonUtils.getDate();
            event.time = System.currentTimeMillis();
            return event;
        }

        /**
         * Base64 of the UTF-8 bytes; null stays null.
         */
        public static String encodeValue(String value) {
            return value == null ? null : ParamEncoder.encode(value);
        }

        /**
         * Encodes the list's JSON array text, e.g. [{"a":"1"}]; a null or empty list gives "".
         */
        public static String encodeList(List<Map<String, String>> list) {
            // A null list and an empty list both give "", unlike encodeValue, which keeps null as
            // null.
            if (list == null || list.isEmpty()) {
                return "";
            }
            return encodeValue(new JSONArray(list).toString());
        }
    }
}
