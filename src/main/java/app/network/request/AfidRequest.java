package app.network.request;

import android.text.TextUtils;

import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.DeviceUtils;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;

import java.util.Map;

import analysis.ConfigKeys;
import analysis.controller.AnalysisController;
import app.analysis.sdk.net.url.UrlProvider;

public class AfidRequest extends BaseRequest {

    private static String PID_KEY = "pid";
    private static String AFID_KEY = "afid";
    private static String TOKEN_KEY = "token";

    private String afId = "";

    public AfidRequest(String afId) {
        this.afId = afId;
    }

    public String getAfId() {
        return afId;
    }

    @Override
    public boolean allowEmptyParams() {
        return false;
    }

    // True when the afid differs from the one stored last time
    private boolean isAfidChanged(String afid){
        // An empty afid counts as unchanged, so no afid param is added for it.
        if(TextUtils.isEmpty(afid))
            return false;
        String saved = PreferenceUtils.getString(ConfigKeys.StringConfig.SAVED_AFID);

        if(saved == null || !saved.equals(afid)){
            return true;
        }

        return false;
    }

    @Override
    public String getUserAgent() {
        return DeviceUtils.getUserAgent(AnalysisController.getInstance().getContext());
    }

    @Override
    public String getUrl(){
        return UrlProvider.getAfidUrl();
    }

    @Override
    public boolean shouldRetry() {
        // Retries while fewer than three have been made and the network is up. Counts 0, 1 and 2
        // pass, so there are at most four attempts.
        return getRetryCount() < 3 && AnalysisController.getInstance().isNetworkAvailable();
    }

    @Override
    public Map buildParams(){

        // A null result makes the task return without sending anything.
        if(!AnalysisController.getInstance().isInitialized()){
            Logger.warn(" please call setAFid after initializing TASDK");
            return null;
        }

        addAbParam();

        boolean afidChanged = isAfidChanged( afId);

        // The afid is sent only when it differs from the saved value. AfidCallback saves it once
        // the server has answered, so a later request with the same afid leaves it out.
        if( afidChanged){
            putParam(AFID_KEY, afId);
        }

        putParam(PID_KEY, AnalysisController.getInstance().getState().appId);

        return params;
    }
}
