/*
 * Runs a subclass-defined HTTP request on a shared cached thread pool. start() marks the instance
 * running and submits a worker, which checks the URL and the parameter map and adds client info if
 * it is missing. The worker then waits for the user-id listener before building a query string,
 * sending the request and reading the reply. Subclasses supply the URL, params, device-key header,
 * optional body and retry policy, and choose whether null params or an empty 200 reply are
 * allowed. The running flag makes start() ignore extra calls while a run is in flight, and a retry
 * clears that flag just before calling start() again. Results reach the RequestListener as
 * completed (body and code) or failed (message and code).
 */
package com.zaltavik.analysis.basicdata.abtest;

import android.text.TextUtils;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.CommonUtils;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.utils.codec.ParamFormatter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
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

import app.userdata.RequestListener;
import app.userdata.SdkConstants;
import analysis.ConfigKeys;
import analysis.ConfigKeys.StringConfig;
import analysis.controller.AnalysisController;

public abstract class BaseHttpRequest {

    /**
     * The worker never reads this map directly; it sends what getParams() returns.
     */
    protected Map<String,String> params = new ConcurrentHashMap<String,String>();
    /**
     * Volatile so isRunning() called from other threads sees the worker clear the flag without
     * taking the start() lock.
     */
    private volatile boolean mRunning;
    /**
     * Incremented before each automatic retry; subclasses read it through getRetryCount(), usually
     * inside canRetry().
     */
    private int retryCount;
    /**
     * Created lazily by start() and shared by every instance.
     */
    private static ExecutorService sExecutor;
    RequestListener listener;

    public BaseHttpRequest() {

    }

    /**
     * Consulted in executeRequest; run() already stops on a null map before that point.
     */
    public abstract boolean allowsNullParams();

    public abstract String getUrl();

    public abstract Map getParams();

    /**
     * Asked only when a reply gave no usable body; true makes the worker count a retry and call
     * start() again.
     */
    public abstract boolean canRetry();

    public boolean usePost() {
        return false;
    }

    /**
     * True sends the JSON content type, false the form content type.
     */
    public boolean useAlternateHeaders() {
        return false;
    }

    /**
     * True reports a 200 reply with an empty body as completed, instead of retrying or failing.
     */
    public boolean isEmptyBodyAccepted() {
        return false;
    }


    public abstract String getDeviceKey();

    /**
     * A request body to send, or null for none.
     */
    public String getBody() {
        return null;
    }



    private void finishRunning() {
        mRunning = false;
    }

    private class RequestRunnable implements Runnable {
        @Override
        public void run() {
            //判断url是否为空
            String urlStr = getUrl();
            // A null or empty URL fails at once with code -400, before any user-id listener is
            // registered.
            if (TextUtils.isEmpty(urlStr)) {
                finishRunning();
                if (listener != null) {
                    listener.onHttpRequestFailed("url is null", -400);
                }
                return;
            }

            try {
                final Map map = getParams();
                // A null map ends the run silently, with no listener callback.
                if (map == null) {
                    finishRunning();
                    return;
                }
                // Client info is added only when absent, so a value the subclass set is kept.
                if (!map.containsKey(ConfigKeys.PARAM_CLIENT_INFO)) {
                    map.put(ConfigKeys.PARAM_CLIENT_INFO, CommonUtils.getClientInfo(
                            AnalysisController.getInstance().getContext()));
                }

                // The request is sent only once the user-id listener fires, using the map and URL
                // captured here, with the params read again for the user id. If it never fires,
                // nothing is sent.
                AnalysisController.getInstance().registGetUserIdListener(new GetUerIdListener() {
                    @Override
                    public void onSuccess(String userId) {
                        // Params are read again and merged over the captured map, so values such
                        // as the user id that were missing at run() time are now sent; keys only
                        // in the first read are kept.
                        map.putAll(getParams());
                        executeRequest(map, urlStr);
                    }

                    @Override
                    public void onFail(String reason) {
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * 执行网络请求
         */
        final void executeRequest(Map map, String baseUrl) {
            if (map == null && !allowsNullParams()) {
                finishRunning();
                if (ALYSDKConstant.sVerboseLog) {
                    Logger.debug("GetterTask fail: map is null");
                }
                return;
            }

            // All params go into the query string, even for POST.
            String urlStr = buildUrl(map, baseUrl);
            if (ALYSDKConstant.sVerboseLog) {
                Logger.debug("GetterTask urlStr: " + urlStr);
                Logger.debug("GetterTask param: " + ParamFormatter.format(map));
            }

            URL url = null;
            try {
                // A malformed URL leaves url null, and the check below ends the run.
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (url == null) {
                finishRunning();
                if (ALYSDKConstant.sVerboseLog) {
                    Logger.debug("GetterTask fail: url is null");
                }
                return;
            }

            HttpURLConnection urlConn = null;
            String responseStr = "";
            int code = 0;
            try {
                urlConn = (HttpURLConnection) url.openConnection();
                // Connect and read each time out after 2 seconds.
                urlConn.setConnectTimeout(2000);
                urlConn.setReadTimeout(2000);
                urlConn.setUseCaches(false);
                urlConn.setRequestMethod(usePost() ? "POST" : "GET");
                // Redirects are not followed, so a 3xx code never counts as 200 and leads to a
                // retry or a failure.
                urlConn.setInstanceFollowRedirects(false);
                urlConn.setDoOutput(false);

                if (useAlternateHeaders()) {
                    urlConn.setRequestProperty(StringConfig.HEADER_CONTENT_TYPE, StringConfig.CONTENT_TYPE_JSON);
                } else {
                    urlConn.setRequestProperty(StringConfig.HEADER_CONTENT_TYPE, StringConfig.CONTENT_TYPE_FORM);
                }
                urlConn.setRequestProperty(StringConfig.HEADER_ACCEPT, StringConfig.ACCEPT_ALL);
                urlConn.setRequestProperty(StringConfig.HEADER_ACCEPT_ENCODING, StringConfig.ENCODING_IDENTITY);

                String header = getDeviceKey();
                if (ALYSDKConstant.sVerboseLog) {
                    Logger.debug(StringConfig.HEADER_DEVICE_KEY + ": " + header);
                }
                // The header is sent only when the key is non-empty, but it is logged either way.
                if (!TextUtils.isEmpty(header)) {
                    urlConn.setRequestProperty(StringConfig.HEADER_DEVICE_KEY, header);
                }

                String body = getBody();
                // The body must be written before getResponseCode(), which sends the request and
                // reads the reply.
                if (!TextUtils.isEmpty(body)) {
                    urlConn.setDoOutput(true);
                    OutputStream out = urlConn.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                }

                code = urlConn.getResponseCode();
                if (ALYSDKConstant.sVerboseLog) {
                    Logger.debug("GetterTask http code: " + code);
                }
                // Only a 200 reply has its body read; any other code leaves responseStr empty.
                if (code == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024 * 4];
                    int len = -1;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    // ByteArrayOutputStream.toString() decodes with the platform default charset.
                    responseStr = out.toString();
                    in.close();
                    out.close();
                }
            } catch (Exception e) {
                Logger.debug("GetterTask exception: " + e);
                e.printStackTrace();
            } finally {
                try {
                    urlConn.disconnect();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            //处理结果
            if (!TextUtils.isEmpty(responseStr)) {
                if (listener != null) {
                    listener.onHttpRequestCompleted(responseStr, code);
                }
                finishRunning();
            } else if (code == HttpURLConnection.HTTP_OK && isEmptyBodyAccepted()) {
                if (listener != null) {
                    listener.onHttpRequestCompleted(responseStr, code);
                }
                finishRunning();
            } else if (canRetry()) {
                incrementRetryCount();
                // The flag must be cleared first, or start() would see isRunning() true and return
                // without retrying.
                finishRunning();
                start();
            } else {
                finishRunning();
                if (listener != null) {
                    // With no network the code is 10004; otherwise the message is empty and the
                    // code is the HTTP status, or 0 if no reply arrived.
                    if (!AnalysisController.getInstance().isNetworkAvailable()) {
                        listener.onHttpRequestFailed("no network", 10004);
                    } else {
                        listener.onHttpRequestFailed("", code);
                    }
                }
            }
        }
    }

    private String buildUrl(Map params, String urlStr) {
        if (params == null) {
            return urlStr;
        }

        if (params != null) {
            StringBuilder paramBuilder = new StringBuilder();
            Set<String> keySet = params.keySet();
            for (String key : keySet) {
                String value = (String) params.get(key);
                if (paramBuilder.length() > 0) {
                    paramBuilder.append('&');
                }
                if (value == null) {
                    value = "";
                }
                try {
                    paramBuilder.append(URLEncoder.encode(key, "UTF-8"));
                    paramBuilder.append('=');
                    paramBuilder.append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {

                }
            }

            if (urlStr.isEmpty()) {
                return paramBuilder.toString();
            } else if (urlStr.contains("?")) {
                return urlStr + "&" + paramBuilder.toString();
            } else {
                return urlStr + "?" + paramBuilder.toString();
            }
        } else {
            return urlStr;
        }
    }

    /**
     * Synchronized so two concurrent calls cannot both pass the running check. The flag is set
     * before the worker is submitted, so calls during a run do nothing.
     */
    public synchronized void start() {
        if (isRunning()) {
            return;
        }

        mRunning = true;

        if (sExecutor == null) {
            synchronized (BaseHttpRequest.class) {
                if (sExecutor == null) {
                    sExecutor = Executors.newCachedThreadPool();
                }
            }
        }
        sExecutor.execute(new RequestRunnable());

        if (ALYSDKConstant.sDebugLog) {
            Logger.debug("startRequest...");
        }
    }

    public void incrementRetryCount() {
        retryCount++;
    }

    /**
     * Skips empty names and null values; ConcurrentHashMap would throw on a null value.
     */
    public void addParam(String name, String value) {
        if (!TextUtils.isEmpty(name) && value != null) {
            params.put(name, value);
        }
    }

    public boolean isRunning() {
        return mRunning;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the current A/B test group under key "ab".
     */
    public void addAbTestParam() {
        params.put("ab", SdkConstants.abTestGroup);
    }
}
