/*
 * The listener for the install request. On HTTP 200 it stores "1" under SEND_INSTALL_FLAG in
 * preferences. Any other completed code stores nothing, and a failure is only logged.
 */
package app.config;

import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;

import java.net.HttpURLConnection;

import analysis.ConfigKeys.StringConfig;
import app.userdata.RequestListener;

/**
 * A 200 answer to the install marks it as sent, so it is never sent again.
 */
class TaskCallback implements RequestListener {

    @Override
    public void onHttpRequestCompleted(String result, int code) {
        if (code == HttpURLConnection.HTTP_OK) {
            PreferenceUtils.putString(StringConfig.SEND_INSTALL_FLAG, "1");
        }
    }

    @Override
    public void onHttpRequestFailed(String message, int code) {
        Logger.logError("send install failed: " + code + " " + message);
    }
}
