/*
 * A request listener that only logs, starting each line with what, which names the request.
 * dataManager is kept package-visible so that AfidCallback can read its afid request.
 */
package app.userdata;

import com.zaltavik.analysis.utils.Logger;

/**
 * Logs the outcome of the firebase id request (and, through AfidCallback, of the afid request).
 */
class FirebaseIdCallback implements RequestListener {

	final UserDataManager dataManager;
	private final String what;

	FirebaseIdCallback(UserDataManager dataManager) {
		this(dataManager, "firebase id");
	}

	FirebaseIdCallback(UserDataManager dataManager, String what) {
		this.dataManager = dataManager;
		this.what = what;
	}

	@Override
	public void onHttpRequestCompleted(String result, int code) {
		Logger.logDebug(what + " sent: " + code + " " + result);
	}

	@Override
	public void onHttpRequestFailed(String error, int code) {
		Logger.logError(what + " request failed: " + code + " " + error);
	}
}
