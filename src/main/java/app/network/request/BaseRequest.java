/*
 * Runs HTTP requests for subclasses on one shared thread pool. start marks the request running and
 * queues a GetterTask, which reads the URL and parameters from the subclass hooks, adds a device
 * id as user id when the map lacks one, and waits for AnalysisController to report a user id
 * before calling doGet. doGet puts the parameters in the query string, sets headers chosen by
 * useAltHeaders and getUserAgent, and passes the body or a failure code to the listener. A failed
 * attempt restarts the same object while shouldRetry allows, so params and retryCount carry over
 * between attempts.
 */
package app.network.request;

import android.text.TextUtils;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import analysis.ConfigKeys;
import analysis.controller.AnalysisController;
import app.userdata.RequestListener;
import app.userdata.SdkConstants;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.utils.codec.ParamFormatter;

public abstract class BaseRequest{

    /**
     * Counts restarts, raised just before each one. With AfidRequest's limit of 3, failures at
     * counts 0, 1 and 2 each restart, and a failure at 3 is reported, so there are four attempts
     * at most.
     */
    private int retryCount;
    /**
     * Shared by every request instance and created lazily in start under a lock on the class.
     */
    private static ExecutorService executor;
    RequestListener listener;
    /**
     * ConcurrentHashMap takes no null keys or values, which putParam's checks respect. Entries are
     * never cleared, so they stay in place for retries.
     */
    protected Map<String,String> params = new ConcurrentHashMap<>();

    /**
     * Set by start and cleared on each exit of the task that ends an attempt, so a request runs
     * one attempt at a time.
     */
    private boolean mRunning;

    private void resetRunning(){
        mRunning = false;
    }


    public int getRetryCount(){
        return retryCount;
    }

    public void start(){

        if(isRunning())
            return;

        mRunning = true;
        if(executor == null){
            synchronized (BaseRequest.class){
                if(executor == null){
                    executor = Executors.newCachedThreadPool();
                }
            }
        }

        // The work runs on a pool thread, so start returns before the request is sent.
        executor.execute(new GetterTask());

        if(ALYSDKConstant.sDebugLog)
            Logger.debug("startRequest...");
    }

    public boolean isRunning(){
        return mRunning;
    }

    public abstract boolean allowEmptyParams();

    public abstract boolean shouldRetry();

    public void incrementRetry(){
        retryCount++;
    }

    public void addAbParam(){
        params.put("ab",SdkConstants.abTestGroup);
    }

    private String appendQuery(final Map map, String urlStr){
        if(map == null)
            return urlStr;
        if (map != null) {
            StringBuilder sb = new StringBuilder();
            Iterator i = map.keySet().iterator();

            while(i.hasNext()) {
                String key = (String)i.next();
                String value = (String)map.get(key);
                if(sb.length() > 0) {
                    sb.append('&');
                }

                if(null == value) {
                    value = "";
                }

                // UTF-8 is a standard charset on Java, so this encoding exception is not expected.
                try {
                    sb.append(URLEncoder.encode(key, "UTF-8"));
                    sb.append('=');
                    sb.append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {

                }
            }

            if (urlStr.isEmpty()){
                return sb.toString();
            }else if(urlStr.contains("?")){
                return urlStr + "&" + sb.toString();
            }

            return urlStr + "?" + sb.toString();
        } else {
            return urlStr;
        }
    }

    public abstract Map buildParams();

    /**
     * An empty key or null value is ignored, which leaves any earlier entry for that key
     * unchanged.
     */
    public void putParam(String key, String value) {
        if(!TextUtils.isEmpty(key) && value != null){
            params.put(key,value);
        }
    }

    public boolean isEmptyBodyAccepted(){
        return false;
    }

    public void setListener(RequestListener listener){
        this.listener = listener;
    }

    public abstract String getUserAgent();

    public boolean isPost() {
        return false;
    }

    public abstract String getUrl();

    public boolean useAltHeaders(){
        return false;
    }


    private class GetterTask implements Runnable {

        @Override
        public void run() {
            // The URL is checked before buildParams, so a missing URL is reported to the listener
            // as -400 and no parameters are built.
            String url = getUrl();
            if(TextUtils.isEmpty(url)){
                resetRunning();
                if(listener!=null)
                    listener.onHttpRequestFailed("url is null",-400);
                return;
            }
            try{
                Map map = buildParams();
                // A null map, as AfidRequest returns before the controller is initialized, ends
                // the attempt without calling the listener.
                if(map == null){
                    resetRunning();
                    return;
                }
                // putParam writes to params, so the added id reaches the query only when
                // buildParams returned params itself, as AfidRequest does.
                if(!map.containsKey(ConfigKeys.StringConfig.USER_ID_KEY)){
                    putParam(ConfigKeys.StringConfig.USER_ID_KEY,CommonUtils.getDeviceId(AnalysisController.getInstance().getContext()));
                }
                // The request itself is sent once the user id listener fires
                AnalysisController.getInstance().registGetUserIdListener(new UserIdListener(this, map, url));
            }catch (Throwable e){
                e.printStackTrace();
            }

        }


        final void doGet(final Map map, String urlStr){
            // With a null map and allowEmptyParams true, appendQuery returns the URL unchanged and
            // the request goes out without a query.
            if(map == null && !allowEmptyParams()){
                resetRunning();
                if(ALYSDKConstant.sVerboseLog)
                    Logger.debug("GetterTask fail: map is null");
                return;
            }
            urlStr = appendQuery(map, urlStr);
            if(ALYSDKConstant.sVerboseLog){
                Logger.debug("GetterTask urlStr: "+ urlStr);
            }
            if(ALYSDKConstant.sVerboseLog)Logger.debug("GetterTask param: " + ParamFormatter.format(map));
            HttpURLConnection conn = null;
            URL url = null;
            try{
                url = new URL(urlStr);
            }catch (MalformedURLException e){
                e.printStackTrace();
            }

            if(url == null){
                resetRunning();
                if(ALYSDKConstant.sVerboseLog)
                    Logger.debug("GetterTask fail: url is null");
                return;
            }
            int code = 0;
            String resultStr = "";

            try{
                conn = (HttpURLConnection) url.openConnection();
                // Timeouts in milliseconds: 25 seconds to connect and 15 seconds to read.
                conn.setConnectTimeout(25000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);

                conn.setRequestMethod(isPost()? "POST" : "GET");
                // Redirects are not followed, so a 3xx yields no body and goes down the retry or
                // failure path.
                conn.setInstanceFollowRedirects(false);
                // No body is written even when isPost is true, because the parameters travel only
                // in the URL.
                conn.setDoOutput(false);

                if(useAltHeaders()){
                    conn.setRequestProperty(ConfigKeys.StringConfig.HEADER_CONTENT_TYPE, ConfigKeys.StringConfig.CONTENT_TYPE_JSON);
                }else{
                    conn.setRequestProperty(ConfigKeys.StringConfig.HEADER_CONTENT_TYPE, ConfigKeys.StringConfig.CONTENT_TYPE_FORM);
                }
                conn.setRequestProperty(ConfigKeys.StringConfig.HEADER_ACCEPT, ConfigKeys.StringConfig.ACCEPT_ALL);
                conn.setRequestProperty(ConfigKeys.StringConfig.HEADER_ACCEPT_ENCODING, ConfigKeys.StringConfig.ENCODING_IDENTITY);
                String uaValue = getUserAgent();
                if(ALYSDKConstant.sVerboseLog)Logger.debug(ConfigKeys.StringConfig.HEADER_USER_AGENT +": " + uaValue);
                if (!TextUtils.isEmpty(uaValue)) {
                    conn.setRequestProperty(ConfigKeys.StringConfig.HEADER_USER_AGENT, uaValue);
                }

                // This call sends the request. If it throws, code stays 0 and resultStr stays
                // empty.
                code = conn.getResponseCode();
                if(ALYSDKConstant.sVerboseLog){
                    Logger.debug("GetterTask http code: "+code);
                }
                if (code == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                    // Decodes with the platform default charset.
                    resultStr = bos.toString();
                    is.close();
                    bos.close();
                }
            }catch (Exception e){
                Logger.debug("GetterTask exception: "+e);
                e.printStackTrace();
            }finally {
                try{
                    conn.disconnect();
                }catch (Throwable e1){
                    e1.printStackTrace();
                }
            }

            // Only a 200 can yield a body. A 200 with an empty body counts as success only when
            // isEmptyBodyAccepted() is true.
            if(!TextUtils.isEmpty(resultStr)){
                if(listener!=null) listener.onHttpRequestCompleted(resultStr,code);
                resetRunning();
            }else if(code == HttpURLConnection.HTTP_OK && isEmptyBodyAccepted()){
                if(listener!=null) listener.onHttpRequestCompleted(resultStr,code);
                resetRunning();
            }else{
                // The retry check runs for an empty 200, a non-200 code or an exception.
                if(shouldRetry()){
                    incrementRetry();
                    // The running flag must be cleared first, or start would return at once.
                    resetRunning();
                    start();
                }else{
                    resetRunning();
                    if(listener!=null) {
                        // The listener gets 10004 when there is no network, and otherwise the HTTP
                        // code, which is 0 after an exception.
                        if(!AnalysisController.getInstance().isNetworkAvailable()){
                            listener.onHttpRequestFailed("no network",10004);
                        }else{
                            listener.onHttpRequestFailed("",code);
                        }
                    }
                }
            }
        }

    }

    /**
     * Runs the GET held by a GetterTask once a user id is known.
     */
    private static class UserIdListener implements GetUerIdListener {
        /**
         * Task, map and URL are kept from the moment of registration, and onSuccess ignores the
         * user id it receives, so doGet sends the parameters built earlier.
         */
        private final GetterTask task;
        private final Map map;
        private final String url;

        UserIdListener(GetterTask task, Map map, String url) {
            this.task = task;
            this.map = map;
            this.url = url;
        }

        @Override
        public void onSuccess(String userId) {
            task.doGet(map, url);
        }

        @Override
        public void onFail(String reason) {
        }
    }
}
