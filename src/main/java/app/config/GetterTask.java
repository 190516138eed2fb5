/*
 * The install request. buildParams fills the AB-test parameter, channel, campaign, media source
 * and promotion flag from ConfigManager, and the request goes to the install URL with the device's
 * user agent. The TaskCallback passed to addCallback becomes the listener. shouldRetry allows
 * another try while fewer than three retries are counted and the network is available.
 */
package app.config;

import com.zaltavik.analysis.utils.DeviceUtils;
import com.zaltavik.analysis.utils.Logger;

import java.util.Map;

import analysis.ConfigKeys.StringConfig;
import analysis.controller.AnalysisController;
import app.analysis.sdk.net.url.UrlProvider;
import app.network.request.BaseRequest;

/**
 * Sends the install: channel, campaign, media source and the promotion flag.
 */
class GetterTask extends BaseRequest {

    public void addCallback(TaskCallback callback) {
        setListener(callback);
    }

    @Override
    public boolean allowEmptyParams() {
        return false;
    }

    @Override
    public boolean shouldRetry() {
        return getRetryCount() < 3 && AnalysisController.getInstance().isNetworkAvailable();
    }

    @Override
    public Map buildParams() {
        // The check comes first, so nothing is added to params while the controller is not
        // initialized.
        if (!AnalysisController.getInstance().isInitialized()) {
            Logger.warn(" please call sendInstall after initializing TASDK");
            return null;
        }
        addAbParam();
        putParam(StringConfig.CHANNEL, ConfigManager.getChannel());
        putParam(StringConfig.CAMPAIGN, ConfigManager.getCampaign());
        putParam(StringConfig.MEDIA_SOURCE, ConfigManager.getMediaSource());
        // The flag is sent as the string "1" or "0".
        putParam(StringConfig.PROMOTION_JSON_KEY, ConfigManager.isApkPromotion() ? "1" : "0");
        return params;
    }

    @Override
    public String getUserAgent() {
        return DeviceUtils.getUserAgent(AnalysisController.getInstance().getContext());
    }

    @Override
    public String getUrl() {
        return UrlProvider.getInstallUrl();
    }
}
