/*
 * Asks for the AB-test group under one key. getParams adds the AB-test parameter, the key, the
 * user id as token and the app id as product_id, and the request goes to the AB-test URL with this
 * app's device key. canRetry allows another try while fewer than three retries are counted and the
 * network is available.
 */
package com.zaltavik.analysis.basicdata.abtest;

import com.zaltavik.analysis.utils.DeviceUtils;

import java.util.Map;

import analysis.controller.AnalysisController;
import app.analysis.sdk.net.url.UrlProvider;

/**
 * Asks the AB-test endpoint for the group of this user under one key.
 */
public class AbTestRequest extends BaseHttpRequest {

    private static String keyKey = "key";
    private static String tokenKey = "token";
    private static String productIdKey = "product_id";

    private String key;

    public AbTestRequest(String key) {
        this.key = key;
    }

    @Override
    public String getDeviceKey() {
        return DeviceUtils.getDeviceKeyValue(AnalysisController.getInstance().getContext());
    }

    @Override
    public String getUrl() {
        return UrlProvider.getAbTestUrl();
    }

    @Override
    public boolean canRetry() {
        return getRetryCount() < 3 && AnalysisController.getInstance().isNetworkAvailable();
    }

    @Override
    public Map getParams() {
        addAbTestParam();
        // A null key is left out by addParam; the server then reads it as the empty key.
        addParam(keyKey, key);
        // Token and product id are read from the controller's state on each call, so a user id set
        // after construction is sent.
        addParam(tokenKey, AnalysisController.getInstance().getState().userId);
        addParam(productIdKey, AnalysisController.getInstance().getState().appId);
        return params;
    }

    @Override
    public boolean allowsNullParams() {
        return false;
    }
}
