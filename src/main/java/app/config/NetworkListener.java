/*
 * Restarts the shared GetterTask when the network comes back, but only if sendInstall already
 * created it, the task is not running, and a user id is set. The reachable argument is ignored.
 */
package app.config;

import android.text.TextUtils;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.Logger;

import analysis.controller.AnalysisController;
import analysis.firebase.store.DeviceIdProvider;

final class NetworkListener implements DeviceIdProvider {
    @Override
    public void onNetworkChanged(boolean available, boolean reachable) {
        if (available && ConfigManager.getterTask != null && !ConfigManager.getterTask.isRunning()
                && !TextUtils.isEmpty(AnalysisController.getInstance().getState().userId)) {
            if (ALYSDKConstant.sDebugLog) {
                Logger.debug("===> Reffer GetterTask will restart after network ok.");
            }
            ConfigManager.getterTask.start();
        }
    }
}
