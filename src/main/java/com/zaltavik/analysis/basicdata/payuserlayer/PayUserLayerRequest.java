package com.zaltavik.analysis.basicdata.payuserlayer;

import android.text.TextUtils;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.CommonUtils;
import com.zaltavik.analysis.utils.SignUtils;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import analysis.ConfigKeys;
import analysis.controller.AnalysisController;
import app.analysis.sdk.net.url.UrlProvider;
import app.userdata.BaseParams;

public class PayUserLayerRequest extends BaseParams {
    private static String KEY_PRODUCT_ID = "product_id";
    private static String KEY_PF = "pf";
    private static String KEY_TOKEN = "token";
    private static String KEY_UBT_KEYS = "ubt_keys";
    private static String KEY_SDK_VER = "sdk_ver";

    // Sorts the parameters, appends the secret key, joins them and returns the upper-case digest.
    private static String generateSign(Map<String, String> params) {
        try {
            // Copying into a TreeMap orders keys by natural string order, so the signature does
            // not depend on the order the params were put in.
            Map<String, String> s = new TreeMap<String, String>(params);
            // A rebuild for a retry finds the last sign and the connection type in params: neither
            // is signed.
            s.remove("sign");
            s.remove(ConfigKeys.StringConfig.CONNECTION_TYPE_KEY);
            // The LinkedHashMap keeps that sorted order, and secret_key is appended last rather
            // than sorted into place.
            Map<String, String> r = new LinkedHashMap<String, String>(s);
            r.put("secret_key", ConfigKeys.StringConfig.SECRET_KEY);
            String str = SignUtils.joinParams(r);
            if (TextUtils.isEmpty(str)) {
                return "";
            }
            return CommonUtils.digest(str).toUpperCase();
        } catch (Throwable t) {
        }
        // Any exception or error while signing also ends here, so the request is sent with an
        // empty sign instead of failing.
        return "";
    }

    @Override
    public String getDeviceKey() {
        return CommonUtils.getDeviceId(AnalysisController.getInstance().getContext());
    }

    @Override
    public String getUrl() {
        return UrlProvider.getLayerUrl();
    }

    @Override
    public boolean allowsNullParams() {
        return false;
    }

    @Override
    public boolean isPost() {
        return true;
    }

    @Override
    public boolean canRetry() {
        // Retries are allowed only while the count is 0, 1 or 2, and only while the network is up.
        return this.getRetryCount() < 3 && AnalysisController.getInstance().isNetworkAvailable();
    }

    @Override
    public Map buildParams() {
        putAbTestParam();
        putParam(KEY_UBT_KEYS, "PAY_USER_LAYER_OUT_V1");
        putParam(KEY_TOKEN, AnalysisController.getInstance().getState().userId);
        putParam(KEY_PRODUCT_ID, AnalysisController.getInstance().getState().appId);
        String s = PreferenceUtils.getString(ConfigKeys.StringConfig.PREF_SAVED_ID_KEY);
        putParam(ConfigKeys.StringConfig.PARAM_SAVED_ID, s);
        putParam(KEY_PF, ConfigKeys.StringConfig.PF_VALUE);
        putParam(KEY_SDK_VER, String.valueOf(ALYSDKConstant.SDK_VERSION_CODE));
        putParam("access_key", ConfigKeys.StringConfig.ACCESS_KEY);
        // A fresh nonce and timestamp on every call give a different signature each time buildParams
        // runs.
        putParam("nonce", UUID.randomUUID().toString());
        putParam("timestamp", (System.currentTimeMillis()) + "");
        putParam(ConfigKeys.StringConfig.PARAM_DEVICE_INFO, CommonUtils.getDeviceInfo(AnalysisController.getInstance().getContext()));
        // The signature covers every parameter put so far, base params included; sign itself and
        // anything put later are not covered.
        String sign = PayUserLayerRequest.generateSign(params);
        putParam("sign", sign);
        return params;
    }
}
