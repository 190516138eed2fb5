/*
 * Builds, signs and describes a POST request whose parameters are gathered in the inherited params
 * map by putParam. buildParams adds A/B-test values, the current user id as token, the app id as
 * product_id, a saved id read from preferences, platform, SDK version, access key, a nonce, a
 * timestamp and device info, then signs that map and adds the result under "sign". The URL comes
 * from UrlProvider.getLayerUrl, and canRetry limits retries by count and network state.
 */
package com.zaltavik.analysis.basicdata.useradlayer;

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

public class UserAdLayerRequest extends BaseParams {
    private static String KEY_PRODUCT_ID = "product_id";
    private static String KEY_PF = "pf";
    private static String KEY_TOKEN = "token";
    private static String KEY_SDK_VER = "sdk_ver";

    // Sorts the parameters, appends the secret key, joins them and returns the upper-case digest.
    private static String generateSign(Map<String, String> params) {
        try {
            // The TreeMap copy orders keys by natural String order, so the signed string does not
            // depend on the order the params were put in, and removals below leave params
            // untouched. A null key makes this copy throw NullPointerException, which the catch
            // turns into an empty sign.
            Map<String, String> s = new TreeMap<String, String>(params);
            // A rebuild for a retry finds the last sign and the connection type in params: neither
            // is signed.
            s.remove("sign");
            s.remove(ConfigKeys.StringConfig.CONNECTION_TYPE_KEY);
            // A LinkedHashMap keeps the sorted order and puts secret_key after every other key. In
            // a TreeMap it would instead sort between "sdk_ver" and "timestamp".
            Map<String, String> r = new LinkedHashMap<String, String>(s);
            r.put("secret_key", ConfigKeys.StringConfig.SECRET_KEY);
            String str = SignUtils.joinParams(r);
            // An empty joined string gives an empty sign instead of the digest of an empty string.
            if (TextUtils.isEmpty(str)) {
                return "";
            }
            return CommonUtils.digest(str).toUpperCase();
        } catch (Throwable t) {
        }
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
        // Returns false, so BaseParams is told that this request does not allow null parameter
        // values.
        return false;
    }

    @Override
    public boolean isPost() {
        return true;
    }

    @Override
    public boolean canRetry() {
        // Gives up after three retries, or at once when the network is down.
        return this.getRetryCount() < 3 && AnalysisController.getInstance().isNetworkAvailable();
    }

    @Override
    public Map buildParams() {
        // Every putParam writes into the inherited params map, which generateSign reads whole
        // below. Only values put before the sign is computed are covered by it.
        putAbTestParam();
        putParam(KEY_TOKEN, AnalysisController.getInstance().getState().userId);
        putParam(KEY_PRODUCT_ID, AnalysisController.getInstance().getState().appId);
        String s = PreferenceUtils.getString(ConfigKeys.StringConfig.PREF_SAVED_ID_KEY);
        putParam(ConfigKeys.StringConfig.PARAM_SAVED_ID, s);
        putParam(KEY_PF, ConfigKeys.StringConfig.PF_VALUE);
        // String.valueOf gives the decimal form of the int, so 0x00001011 is sent as "4113".
        putParam(KEY_SDK_VER, String.valueOf(ALYSDKConstant.SDK_VERSION_CODE));
        putParam("access_key", ConfigKeys.StringConfig.ACCESS_KEY);
        // Nonce and timestamp change on every call, so calling buildParams twice yields two
        // different signatures.
        putParam("nonce", UUID.randomUUID().toString());
        // The timestamp is epoch milliseconds in decimal.
        putParam("timestamp", (System.currentTimeMillis()) + "");
        putParam(ConfigKeys.StringConfig.PARAM_DEVICE_INFO, CommonUtils.getDeviceInfo(AnalysisController.getInstance().getContext()));
        String sign = UserAdLayerRequest.generateSign(params);
        // The sign stays in params, which is why generateSign strips "sign" before signing on a
        // later rebuild.
        putParam("sign", sign);
        return params;
    }
}
