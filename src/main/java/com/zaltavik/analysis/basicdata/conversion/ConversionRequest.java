/*
 * Sends a conversion report whose body is given to the constructor, to the URL from UrlProvider,
 * with the device key as a header. Its query params carry the A/B group, the user id as token, the
 * app id, the stored request id, the platform, the SDK version code and a flag of 1. It is retried
 * while fewer than three retries have been counted and the network is available.
 */
package com.zaltavik.analysis.basicdata.conversion;

import com.zaltavik.analysis.analysiscore.BuildConfig;
import com.zaltavik.analysis.utils.DeviceUtils;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import analysis.core.base.common.BodyHttpRequest;
import app.userdata.SdkConstants;
import analysis.ConfigKeys;
import analysis.controller.AnalysisController;
import app.analysis.sdk.net.url.UrlProvider;

public class ConversionRequest extends BodyHttpRequest {

    /**
     * Returned unchanged by getBody().
     */
    private String requestBody;

    private static String tokenKey = "token";
    private static String productIdKey = "product_id";
    private static String sdkVerKey = "sdk_ver";
    private static String pfKey = "pf";


    public ConversionRequest(String body) {
        this.requestBody = body;
    }

    @Override
    public String getDeviceKey() {
        return DeviceUtils.getDeviceKeyValue(AnalysisController.getInstance().getContext());
    }

    @Override
    public String getBody() {
        return requestBody;
    }

    @Override
    public String getUrl() {
        return UrlProvider.getConversionUrl();
    }

    @Override
    public boolean canRetry() {
        // Example: after three counted retries getRetryCount() is 3 and retrying stops; losing the
        // network stops it sooner.
        return getRetryCount() < 3 && AnalysisController.getInstance().isNetworkAvailable();
    }

    @Override
    public Map getParams() {
        // Built fresh on every call, so the user id and stored request id are read again each
        // time.
        ConcurrentHashMap map = new ConcurrentHashMap();

        putParam(map, "ab", SdkConstants.abTestGroup);
        putParam(map, tokenKey, AnalysisController.getInstance().getState().userId);
        putParam(map, productIdKey, AnalysisController.getInstance().getState().appId);

        String requestId = PreferenceUtils.getString(ConfigKeys.PREF_REQUEST_ID);

        putParam(map, ConfigKeys.PARAM_REQUEST_ID, requestId);
        putParam(map, pfKey, ConfigKeys.PLATFORM_VALUE);
        // Sends the build's version code as a string, "4113".
        putParam(map, sdkVerKey, String.valueOf(BuildConfig.VERSION_CODE));
        putParam(map, ConfigKeys.PARAM_FLAG, String.valueOf(1));

        return map;
    }

    @Override
    public boolean allowsNullParams() {
        // A null map is never allowed through for this request.
        return false;
    }
}
