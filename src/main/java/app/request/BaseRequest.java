/*
 * Runs one HTTP exchange per start call on a shared cached thread pool and reports the outcome to
 * a RequestListener. A GetterTask asks the subclass for the URL and params and adds the connection
 * type. It then either sends at once or parks the request with AnalysisController until a user id
 * arrives. doRequest puts the params into the query string, sets headers including the device key,
 * and reads the body on HTTP 200. On failure it calls start again while canRetry allows. The
 * running flag blocks overlapping starts, and each exit from doRequest clears it.
 */
package app.request;

import android.text.TextUtils;

import analysis.controller.AnalysisController;
import app.userdata.RequestListener;
import app.userdata.SdkConstants;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.utils.CommonUtils;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.codec.ParamFormatter;
import analysis.ConfigKeys.StringConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A subclass supplies the URL, params, device key and retry policy. start runs one HTTP
 * exchange on a shared pool and reports to the listener.
 */
public abstract class BaseRequest {

        /**
         * Filled by subclasses through putParam and returned from their buildParams. A
         * ConcurrentHashMap rejects null keys and values, which putParam screens out first.
         */
        protected Map<String, String> params = new ConcurrentHashMap<>();

    /**
     * Set by start and cleared through clearRunning; while it is true, further start calls do
     * nothing.
     */
    private boolean mRunning;
    /**
     * Counts retries already started. Nothing shown resets it, so the canRetry limit spans the
     * whole life of the instance.
     */
    private int retryCount;
    RequestListener listener;

    public abstract String getDeviceKey();

    public boolean isPost() {
        return false;
    }

    public boolean isAltHeader() {
        return false;
    }

    public abstract String getUrl();

    public abstract boolean canRetry();

    public abstract Map buildParams();

    public abstract boolean allowsNullParams();

    public boolean isEmptyBodyAccepted() {
        return false;
    }

    /**
     * True holds the request until registGetUserIdListener hands over a user id.
     */
    protected boolean waitsForUserId() {
        return true;
    }

    /**
     * Created on the first start under the class lock and then shared by every subclass. The
     * cached pool adds threads as concurrent tasks need them.
     */
    private static ExecutorService executor;

    public void start() {
        // A start while an exchange is in flight is dropped with no callback.
        if (isRunning()) return;

        mRunning = true;

        if (executor == null) {
            synchronized (BaseRequest.class){
                if(executor == null){
                    executor= Executors.newCachedThreadPool();
                }
            }
        }
        executor.execute(new GetterTask());
        if(ALYSDKConstant.sDebugLog){
            Logger.d("startRequest...");
        }
    }

    public boolean isRunning() {
        return mRunning;
    }

    private void clearRunning() {
        // 初始化参数
        mRunning = false;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void incrementRetryCount() {
        retryCount++;
    }

    public void putAbTestParam(){
        params.put("ab", SdkConstants.abTestGroup);
    }

    private String buildUrl(Map params, String urlStr) {
        if (params == null) return urlStr;

        if (params != null) {
            StringBuilder sb = new StringBuilder();
            Set entries = params.keySet();

            for (String key : (Set<String>) entries) {
                String val = (String) params.get(key);
                if (sb.length() > 0) {
                    sb.append('&');
                }

                if (val == null) {
                    val = "";
                }

                try {
                    sb.append(URLEncoder.encode(key, "UTF-8"));
                    sb.append('=');
                    sb.append(URLEncoder.encode(val, "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                }
            }

            // An empty base URL returns just the query. GetterTask.run stops earlier on an empty
            // URL, so that path never reaches here.
            if (urlStr.isEmpty()) return sb.toString();

            if (urlStr.contains("?")) {
                urlStr = urlStr + "&" + sb.toString();
            } else {
                urlStr = urlStr + "?" + sb.toString();
            }
        }

        return urlStr;
    }

    /**
     * Empty keys and null values are dropped silently, but an empty-string value is kept.
     */
    public void putParam(String key, String value) {
        if (!TextUtils.isEmpty(key) && value != null) {
            params.put(key, value);
        }
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    private class GetterTask implements Runnable {

        @Override
        public void run() {
            String urlStr = getUrl();
            // An empty URL fails at once with code -400, before any params are built.
            if (TextUtils.isEmpty(urlStr)) {
                clearRunning();
                if (listener != null) listener.onHttpRequestFailed("url is null", -400);
                return;
            }

            try {
                Map maps = buildParams();
                // A null map ends the task with the flag cleared but no listener callback.
                // FirebaseIdRequest does this before initialisation.
                if (maps == null) {
                    clearRunning();
                    return;
                }

                // The connection type is written through putParam into params. It reaches the
                // query only because the shown subclasses return that same params map from
                // buildParams.
                if (!maps.containsKey(StringConfig.CONNECTION_TYPE_KEY)) {
                    String connetType = CommonUtils.getConnectionType(
                            AnalysisController.getInstance().getContext());
                    putParam(StringConfig.CONNECTION_TYPE_KEY, connetType);
                }

                // Unless the request goes out at once, the HTTP call is not made here. It is
                // handed to a UserIdCallback together with the map and URL.
                if (!waitsForUserId()) {
                    doRequest(maps, urlStr);
                    return;
                }
                // Nothing here limits the wait. mRunning stays set until the callback sends the
                // request, so start calls made in the meantime are ignored.
                AnalysisController.getInstance().registGetUserIdListener(
                        new UserIdCallback(this, maps, urlStr));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        final void doRequest(Map maps, String urlStr) {
            // With allowsNullParams, a null map still proceeds and calls the bare URL.
            if (maps == null && !allowsNullParams()) {
                clearRunning();
                if(ALYSDKConstant.sVerboseLog){
                    Logger.d("GetterTask fail: map is null");
                }
                return;
            }

            // 生成 url
            String newUrl = buildUrl(maps, urlStr);

            if(ALYSDKConstant.sVerboseLog){
                Logger.d("GetterTask urlStr: " + newUrl);
                Logger.d("GetterTask param: " + ParamFormatter.format(maps));
            }

            URL url = null;
            try {
                url = new URL(newUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // A malformed URL is only printed. This check then clears the flag and returns without
            // notifying the listener.
            if (url == null) {
                clearRunning();
                if(ALYSDKConstant.sVerboseLog){
                    Logger.d("GetterTask fail: url is null" );
                }

                return;
            }

            HttpURLConnection conn = null;
            int code = 0;
            String content = "";
            try {
                conn = (HttpURLConnection) url.openConnection();
                // Connect may wait 25 s and each read 15 s. A timeout leaves content empty and
                // code at 0 or at the code already read, which sends it down the retry path.
                conn.setConnectTimeout(25000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);
                conn.setRequestMethod(BaseRequest.this.isPost() ? "POST" : "GET");
                // Redirects are not followed, so a 3xx arrives as its own code with no body read
                // and is handled as a failure.
                conn.setInstanceFollowRedirects(false);
                // No body is written even when isPost is true, so params travel in the query
                // string either way.
                conn.setDoOutput(false);

                if (BaseRequest.this.isAltHeader()) {
                    conn.setRequestProperty(StringConfig.HEADER_CONTENT_TYPE,
                            StringConfig.CONTENT_TYPE_JSON);
                } else {
                    conn.setRequestProperty(StringConfig.HEADER_CONTENT_TYPE,
                            StringConfig.CONTENT_TYPE_FORM);
                }
                conn.setRequestProperty(StringConfig.HEADER_ACCEPT,
                        StringConfig.ACCEPT_ALL);
                conn.setRequestProperty(StringConfig.HEADER_ACCEPT_ENCODING,
                        StringConfig.ENCODING_IDENTITY);

                // [WARNING] 这里是动态的，
                String deviceKey = getDeviceKey();
                if(ALYSDKConstant.sVerboseLog) {
                    Logger.d(StringConfig.HEADER_DEVICE_KEY + ": "
                            + deviceKey);
                }
                // The device key header is left off entirely when the key is empty.
                if (!TextUtils.isEmpty(deviceKey)) {
                    conn.setRequestProperty(StringConfig.HEADER_DEVICE_KEY, deviceKey);
                }

                code = conn.getResponseCode();

                if(ALYSDKConstant.sVerboseLog){
                    Logger.d("GetterTask http code: " + code);
                }

                if (code == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    byte[] buff = new byte[4096];

                    int len;
                    while ((len = is.read(buff)) != -1) {
                        baos.write(buff, 0, len);
                    }

                    // The bytes are decoded with the platform's default charset.
                    content = baos.toString();
                    is.close();
                    baos.close();
                }
            } catch (Exception e) {
                Logger.d("GetterTask exception: " + e);
                e.printStackTrace();
            } finally {
                try {
                    conn.disconnect();
                } catch (Throwable disconnectError) {
                    disconnectError.printStackTrace();
                }
            }
            // 回调吧
            if (!TextUtils.isEmpty(content)) {
                if (listener != null) {
                    listener.onHttpRequestCompleted(content, code);
                }
                clearRunning();
            } else {
                // An empty 200 counts as success only in subclasses that override
                // isEmptyBodyAccepted to return true.
                if (code == HttpURLConnection.HTTP_OK && isEmptyBodyAccepted()) {
                    if (listener != null) {
                        listener.onHttpRequestCompleted(content, code);
                    }
                    clearRunning();

                }
                //网络请求返回非 2XX ,有异常,根据retry 再次请求
                else if (canRetry()) {
                    // With a limit of three, failures at counts 0, 1 and 2 each raise the count
                    // and restart. The fourth failure, at count 3, reaches onHttpRequestFailed.
                    incrementRetryCount();
                    clearRunning();
                    // The flag must be cleared first, or start's guard would drop the retry. The
                    // retry runs as a new task on the pool.
                    start();
                } else {
                    clearRunning();
                    if (listener != null) {
                        // Code 10004 is reported when the network is down at this point. Otherwise
                        // the last HTTP code is passed, which is 0 when no response was read.
                        if (!AnalysisController.getInstance().isNetworkAvailable()) {
                            listener.onHttpRequestFailed("no network", 10004);
                        } else {
                            listener.onHttpRequestFailed("", code);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the request held by a GetterTask once a user id is known.
     */
    private static class UserIdCallback implements GetUerIdListener {
        private final GetterTask task;
        private final Map maps;
        private final String urlStr;

        UserIdCallback(GetterTask task, Map maps, String urlStr) {
            this.task = task;
            this.maps = maps;
            this.urlStr = urlStr;
        }

        @Override
        public void onSuccess(String userId) {
            // The exchange runs on whichever thread calls onSuccess, not on the pool.
            task.doRequest(maps, urlStr);
        }

        @Override
        public void onFail(String reason) {
        }
    }
}
