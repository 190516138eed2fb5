/*
 * Reads the short user id response. The body is parsed as JSON, and its user-id field, when
 * present and non-empty, becomes the controller's user id. A body that is not JSON is logged and
 * otherwise ignored, as is a failed request.
 */
package app.userdata;

import android.text.TextUtils;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.Logger;

import org.json.JSONObject;

import analysis.ConfigKeys.StringConfig;
import analysis.controller.AnalysisController;

/**
 * Handles the short user id response started by UserDataManager.startUserIdRequest.
 */
class ShortParamCallback implements RequestListener {

	final UserDataManager dataManager;

	ShortParamCallback(UserDataManager dataManager) {
		this.dataManager = dataManager;
	}

	@Override
	public void onHttpRequestCompleted(String result, int code) {
		// The raw body is logged only while debug logging is on.
		if (ALYSDKConstant.sDebugLog) {
			Logger.logDebug("short UserId onHttpRequestCompleted: " + result);
		}
		try {
			// An answer without a user id leaves the known id as it is.
			String userId = new JSONObject(result).optString(StringConfig.KEY_USER_ID);
			// optString gives "" for a missing key, so this check covers both a missing id and an
			// empty one.
			if (!TextUtils.isEmpty(userId)) {
				AnalysisController.getInstance().setUserId(userId);
			}
		} catch (Exception e) {
			Logger.logError("short UserId json has error : " + e.getMessage());
		}
	}

	@Override
	public void onHttpRequestFailed(String error, int code) {
		Logger.logError("short UserId request failed: " + code + " " + error);
	}
}
