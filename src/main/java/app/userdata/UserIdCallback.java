/*
 * Handles the answer to the device user-id request. It clears the provider and parses the JSON. On
 * success it broadcasts the id within this app's package, stores it on AnalysisController, records
 * a status flag and logs a result event.
 */
package app.userdata;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.SdkFacade;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;

import org.json.JSONObject;

import analysis.ConfigKeys.StringConfig;
import analysis.controller.AnalysisController;

class UserIdCallback implements RequestListener {

	final UserDataManager dataManager;

	UserIdCallback(UserDataManager dataManager) {
		this.dataManager = dataManager;
	}

	@Override
	public void onHttpRequestCompleted(String result, int code) {

		// reset to null to mark this provider as finished
		dataManager.deviceParamProvider = null;
		if (ALYSDKConstant.sDebugLog) {
			Logger.logDebug("UserId onHttpRequestCompleted: " + result);
		}
		// An empty result is ignored, and no failure is reported.
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				// getBoolean throws when the success entry is missing or not boolean, so that case
				// goes to the catch and is reported as a failure.
				boolean isSuccess = jsonObject.getBoolean(StringConfig.KEY_SUCCESS);
				if (isSuccess) {
					String userIdTemp = jsonObject.getString(StringConfig.KEY_USER_ID);
					Context context = AnalysisController.getInstance().getContext();
					Intent intent = new Intent(StringConfig.ACTION_USER_ID);
					// setPackage limits the broadcast to receivers in this app's own package.
					context.sendBroadcast(intent.setPackage(context.getPackageName())
							.putExtra(StringConfig.EXTRA_USER_ID, userIdTemp));
					// Preferences are initialized with the controller's context if needed, before
					// the status flag is written.
					if (!PreferenceUtils.isInitialized()) {
						PreferenceUtils.init(context);
					}
					AnalysisController.getInstance().setUserId(userIdTemp);
					int status = jsonObject.getInt(StringConfig.HTTP_STATUS_KEY);
					// The flag is "1" only when the body's status entry is exactly 200, and "0"
					// otherwise.
					PreferenceUtils.putString(StringConfig.KEY_STATUS_FLAG, status == 200 ? "1" : "0");
					SdkFacade.logEventWithValue(StringConfig.EVENT_USER_ID_RESULT, StringConfig.RESULT_SUCCESS);
				} else {
					AnalysisController.getInstance().notifyUserIdFailure("json has error");
					SdkFacade.logEventWithValue(StringConfig.EVENT_USER_ID_RESULT, StringConfig.RESULT_FAILURE);
				}
			} catch (Exception e) {
				// Unlike the unsuccessful branch above, a parse error logs no failure event.
				AnalysisController.getInstance().notifyUserIdFailure("json has error : "+e.getMessage());
				e.printStackTrace();
			}

		}
	}

	/**
	 * Network failures are ignored, and deviceParamProvider is not cleared, so onNetworkChanged
	 * can restart it later.
	 */
	@Override
	public void onHttpRequestFailed(String error, int code) {
	}

}
