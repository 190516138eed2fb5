/*
 * Supplies the short-URL request with its device key header, retry rule and query params, all read
 * from the AnalysisController singleton. buildParams fills the inherited params map, and
 * BaseRequest turns that map into the query string.
 */
package app.params;

import analysis.controller.AnalysisController;
import app.userdata.BaseParams;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.DeviceUtils;
import app.analysis.sdk.net.url.UrlProvider;
import analysis.ConfigKeys.StringConfig;

import java.util.Map;

public class ShortParamProvider extends BaseParams {

    @Override
    public String getDeviceKey() {
        return DeviceUtils.getDeviceKeyValue(AnalysisController.getInstance().getContext());
    }

    @Override
    public String getUrl() {
        return UrlProvider.getShortUrl();
    }

    @Override
    public boolean canRetry() {
        // Retries are allowed only while the network is up and fewer than three have been counted.
        // Counts 0, 1 and 2 pass, so at most three retries follow the first attempt.
        return getRetryCount() < 3 &&
                AnalysisController.getInstance().isNetworkAvailable();
    }

    @Override
    public Map buildParams() {
        // Any failure while reading state is swallowed, so the map returns with only the params
        // put before the failure.
        try {
            String pid = AnalysisController.getInstance().getState().appId;
            putParam(StringConfig.PID, pid);
            int type = AnalysisController.getInstance().getState().appType;
            putParam(StringConfig.APP_TYPE, String.valueOf(type));
            // The APP_ID key carries the SDK version code, not an id from the state.
            putParam(StringConfig.APP_ID, String.valueOf(ALYSDKConstant.SDK_VERSION_CODE));
            String appKey = AnalysisController.getInstance().getState().appKey;
            putParam(StringConfig.APP_KEY, appKey);
        } catch (Throwable e) {
        }
        return params;
    }

    @Override
    public boolean allowsNullParams() {
        return false;
    }
}
