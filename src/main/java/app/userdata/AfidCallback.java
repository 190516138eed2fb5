/*
 * Adds one step to FirebaseIdCallback: after logging a completed afid request, whatever its status
 * code, it stores the afid request's current id under SAVED_AFID.
 */
package app.userdata;

import com.zaltavik.analysis.utils.prefs.PreferenceUtils;

import analysis.ConfigKeys.StringConfig;

/**
 * Logs the outcome of the afid request, and keeps the afid as sent once the server has answered.
 */
class AfidCallback extends FirebaseIdCallback {

	AfidCallback(UserDataManager dataManager) {
		super(dataManager, "afid");
	}

	@Override
	public void onHttpRequestCompleted(String result, int code) {
		super.onHttpRequestCompleted(result, code);
		PreferenceUtils.putString(StringConfig.SAVED_AFID, dataManager.afidRequest.getAfId());
	}
}
