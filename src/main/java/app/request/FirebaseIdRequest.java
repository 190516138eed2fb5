/*
 * Sends a given Firebase id to the Firebase URL, with the AB-test group and app id as query
 * params, using BaseRequest's retry and user-id flow. buildParams returns null before
 * AnalysisController is initialised, and the request then ends without a callback.
 */
package app.request;

import analysis.controller.AnalysisController;
import com.zaltavik.analysis.utils.DeviceUtils;
import com.zaltavik.analysis.utils.Logger;
import app.analysis.sdk.net.url.UrlProvider;

import java.util.Map;

public class FirebaseIdRequest extends BaseRequest {

    private static String keyPid = "pid";
    private static String firebaseIdKey = "firebaseId";
    private static String tokenKey = "token";

    private String firebaseId = "";
    private String idKey = "firebaseId";

    public FirebaseIdRequest(String firebaseId) {
        this.firebaseId = firebaseId;
    }

    @Override
    public String getDeviceKey() {
        return DeviceUtils.getDeviceKeyValue(AnalysisController.getInstance().getContext());
    }

    @Override
    public String getUrl() {
        return UrlProvider.getFirebaseUrl();
    }

    @Override
    public boolean canRetry() {
        // At most three retries follow the first attempt, each only while the network is up.
        return getRetryCount() < 3 && AnalysisController.getInstance().isNetworkAvailable();
    }

    @Override
    public Map buildParams() {
        // Returning null makes GetterTask clear the running flag and stop, so a later start call
        // after initialisation can still send the id.
        if (!AnalysisController.getInstance().isInitialized()) {
            Logger.w(" please call setFirebaseId after initializing TASDK");
            return null;
        }
        // The AB-test group goes in first, then the id and pid. putParam skips null values, so a
        // null app id leaves pid out.
        putAbTestParam();
        putParam(firebaseIdKey, firebaseId);
        putParam(keyPid, AnalysisController.getInstance().getState().appId);
        return params;
    }

    /**
     * 鉴定 是不是token
     */
    private boolean checkToken(String id) {
        return false;
    }

    @Override
    public boolean allowsNullParams() {
        return false;
    }
}
