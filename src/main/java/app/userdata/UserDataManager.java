/*
 * Starts and routes the SDK's user-data requests and turns their answers into listener callbacks.
 * The device-id, short-param, Firebase-id and afid requests are kept in fields and reused. A new
 * one is built only when none exists, and none is restarted while it is running. The data requests
 * (conversion, AB test, pay layer, ad layer, DL layer) are built anew on each call and answered
 * through ListenerCallback. ListenerCallback checks the HTTP code, then the status inside the JSON
 * body, and then either passes back the whole "data" object or the "val" of one named entry inside
 * it.
 */
package app.userdata;

import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.abtest.AbTestRequest;
import com.zaltavik.analysis.basicdata.abtest.UserAbTestDataListener;
import com.zaltavik.analysis.basicdata.conversion.ConversionRequest;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerRequest;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerRequest;
import com.zaltavik.analysis.basicdata.userdllayer.UserDlLayerDataListener;
import com.zaltavik.analysis.basicdata.userdllayer.UserDlLayerRequest;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.utils.ErrorMessages;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.codec.ParamEncoder;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import analysis.ConfigKeys.StringConfig;
import analysis.controller.AnalysisController;
import analysis.firebase.store.DeviceIdProvider;
import analysis.firebase.store.FirebaseStore;
import app.request.FirebaseIdRequest;
import app.network.request.AfidRequest;
import app.params.device.DeviceParamProvider;
import app.params.ShortParamProvider;

/**
 * Manage Request & Callbak / 
 * 管理请求和回调.
 *
 */
public class UserDataManager implements DeviceIdProvider {

	/**
	 * Package-visible so UserIdCallback can set it to null once a response arrives; the next
	 * startDeviceUserIdRequest then builds a fresh provider.
	 */
	DeviceParamProvider deviceParamProvider;
	
	/**
	 * setUserIdListener ignores null, so clearUserIdListener is the only way to empty this field.
	 */
	private GetUerIdListener userIdListener;
	
	/**
	 * Reused across calls and restarted by onNetworkChanged whenever it exists but is not running.
	 */
	ShortParamProvider userIdTask;
	
	FirebaseIdRequest firebaseIdRequest;
	
	/**
	 * Each request method below overwrites its field, so only the most recent request of each kind
	 * is held here.
	 */
	AbTestRequest abTestFetcher;
	
	PayUserLayerRequest payUserLayerFetcher;
	
	UserAdLayerRequest userAdLayerFetcher;

	UserDlLayerRequest userDlLayerFetcher;
	
	ConversionRequest conversionRequest;
	
	AfidRequest afidRequest;

	/**
	 * Doubles as the selector in ListenerCallback: a callback with this key gets the whole data
	 * object, and any other key names an entry inside data whose "val" is returned.
	 */
	private static final String DATA_KEY = "data";
	private static final String PAY_USER_LAYER_KEY = "PAY_USER_LAYER_OUT_V1";
	private static final String CAMPAIGN_KEY = "SCTYPE_CAMPAIGN_OUT";
	private static final String AD_USER_LAYER_KEY = "AD_USER_LAYER_OUT_V1";
	private static final String DL_PARAMS_KEY = "DL_PARAMS";

	/**
	 * The listener is set again on every start, so a reused task reports to a fresh callback bound
	 * to this manager.
	 */
	public void startUserIdRequest() {
		
		if (userIdTask == null || !userIdTask.isRunning()) {
			if (userIdTask == null) {
				userIdTask = new ShortParamProvider();
			}
			userIdTask.setListener(new ShortParamCallback(this));
			// This manager registers itself, as a DeviceIdProvider, with the store each time the
			// task is started.
			FirebaseStore.getInstance().register(this);
			userIdTask.start();
		}
	}
	
	public void clearUserIdListener() {
		if (userIdListener != null) {
			userIdListener = null;
		}
	}
	
	public void requestFirebaseId(String firebaseId) {
		
		if (firebaseIdRequest == null || !firebaseIdRequest.isRunning()) {
			if (firebaseIdRequest == null) {
				// The firebaseId is read only when the request is first created. Later calls
				// with another id reuse the old request.
				firebaseIdRequest = new FirebaseIdRequest(firebaseId);
			}
			firebaseIdRequest.setListener(new FirebaseIdCallback(this));
			firebaseIdRequest.start();
		}
	}
	
	public void startDeviceUserIdRequest() {

		// Any Throwable from creating or starting the provider is reported as a user-id failure,
		// and its message may be null.
		try {
			if (deviceParamProvider == null || !deviceParamProvider.isRunning()) {
				if (deviceParamProvider == null) {
					deviceParamProvider = new DeviceParamProvider();
				}
				deviceParamProvider.setListener(new UserIdCallback(this));
				FirebaseStore.getInstance().register(this);
				deviceParamProvider.start();
			}
		}catch (Throwable e) {
			AnalysisController.getInstance().notifyUserIdFailure(e.getMessage());
		}
	}

	/**
	 * The checks run in order. A null callback is only logged, since there is no one to tell. Null
	 * or empty data fails with 90001. Data without the "af_status" substring fails with 90002, and
	 * this is a plain substring test with no JSON parse. On success the answer is unwrapped from
	 * data.SCTYPE_CAMPAIGN_OUT.val.
	 */
	public void requestConversionData(String conversionData, DataCallback conversionCallback) {

		if (conversionCallback == null) {
			Logger.logError("AFConversionDataResultListener should not be null");
			return;
		}

		// Deal with null
		if (TextUtils.isEmpty(conversionData)) {
			Logger.logError(ErrorMessages.getMessage(90001));
			conversionCallback.onFail(ErrorMessages.getMessage(90001));
			return;
		}

		if (!conversionData.contains("af_status")) {
			Logger.logError(ErrorMessages.getMessage(90002));
			conversionCallback.onFail(ErrorMessages.getMessage(90002));
			return;
		}

		if (ALYSDKConstant.sVerboseLog) {
			Logger.logDebug("orignal conversion data " + conversionData);
		}

		String encodeData = ParamEncoder.encode(conversionData);

		if (ALYSDKConstant.sVerboseLog) {
			Logger.logDebug("encode conversion data " + encodeData);
		}

		conversionRequest = new ConversionRequest(encodeData);
		conversionRequest.setListener(new ListenerCallback(conversionCallback, CAMPAIGN_KEY));
		conversionRequest.start();
	}

	/**
	 * Send the ab test request
	 */
	public void requestAbTestData(String key, UserAbTestDataListener userAbTestDataListener) {

		// The AB test uses DATA_KEY, so the listener receives the whole data object as text rather
		// than one value.
		if (userAbTestDataListener == null) {
			Logger.logError("UserAbTestDataListener should not be null");
			return;
		}

		// The key is not checked, so null or empty is sent as given.
		abTestFetcher = new AbTestRequest(key);
		abTestFetcher.setListener(new ListenerCallback(userAbTestDataListener, DATA_KEY));
		abTestFetcher.start();
	}

	/**
	 * Unwraps data.PAY_USER_LAYER_OUT_V1.val from the response; a null listener is only logged.
	 */
	public void requestPayUserLayer(PayUserLayerDataListener payUserLayerDataListener) {
		if (payUserLayerDataListener == null) {
			Logger.logError("PayUserLayerDataListener should not be null");
			return;
		}

		payUserLayerFetcher = new PayUserLayerRequest();
		payUserLayerFetcher.setListener(new ListenerCallback(payUserLayerDataListener, PAY_USER_LAYER_KEY));
		payUserLayerFetcher.start();
	}

	/**
	 * Unwraps data.AD_USER_LAYER_OUT_V1.val from the response; a null listener is only logged.
	 */
	public void requestAdUserLayer(UserAdLayerDataListener userAdLayerDataListener) {
		if (userAdLayerDataListener == null) {
			Logger.logError("UserAdLayerDataListener should not be null");
			return;
		}

		userAdLayerFetcher = new UserAdLayerRequest();
		userAdLayerFetcher.setListener(new ListenerCallback(userAdLayerDataListener, AD_USER_LAYER_KEY));
		userAdLayerFetcher.start();
	}

	/**
	 * Uses the same validation and encoding as requestConversionData, but sends a
	 * UserDlLayerRequest and unwraps data.DL_PARAMS.val.
	 */
	public void requestDlLayer(String conversionData, UserDlLayerDataListener userDlLayerDataListener) {

		if (userDlLayerDataListener == null) {
			Logger.logError("UserDlLayerDataListener should not be null");
			return;
		}

		// Deal with null
		if (TextUtils.isEmpty(conversionData)) {
			Logger.logError(ErrorMessages.getMessage(90001));
			userDlLayerDataListener.onFail(ErrorMessages.getMessage(90001));
			return;
		}

		if (!conversionData.contains("af_status")) {
			Logger.logError(ErrorMessages.getMessage(90002));
			userDlLayerDataListener.onFail(ErrorMessages.getMessage(90002));
			return;
		}

		if (ALYSDKConstant.sVerboseLog) {
			Logger.logDebug("orignal conversion data " + conversionData);
		}

		String encodeData = ParamEncoder.encode(conversionData);

		if (ALYSDKConstant.sVerboseLog) {
			Logger.logDebug("encode conversion data " + encodeData);
		}

		userDlLayerFetcher = new UserDlLayerRequest(encodeData);
		userDlLayerFetcher.setListener(new ListenerCallback(userDlLayerDataListener, DL_PARAMS_KEY));
		userDlLayerFetcher.start();
	}

	/**
	 * Only hasConnectivity is read here. Just the device-param provider and the short-param task
	 * are restarted, and only if they already exist, so a provider nulled by UserIdCallback stays
	 * stopped. The Firebase-id and afid requests are not restarted here.
	 */
	@Override
	public void onNetworkChanged(boolean hasConnectivity, boolean forceRetry) {
		
		if (hasConnectivity) {
			if (deviceParamProvider != null && !deviceParamProvider.isRunning()) {
				deviceParamProvider.start();
			}
			if (userIdTask != null && !userIdTask.isRunning()) {
				userIdTask.start();
			}
		}
	}

	/**
	 * The token is stored as given, with no null or empty check.
	 */
	public void saveFcmToken(String token) {
		PreferenceUtils.putString(StringConfig.PREF_FCM_TOKEN, token);
	}

	public void setUserIdListener(GetUerIdListener userIdListener) {
		if (userIdListener != null) {
			this.userIdListener = userIdListener;
		}
	}

	/**
	 * The status checked here is the one inside the JSON body, separate from the HTTP code. optInt
	 * gives 0 when it is missing, which fails with "... : 0". The data entry is read as a string
	 * and parsed again, so it may be a nested object or JSON text. onSuccess runs before the AB
	 * group is updated, so the listener still sees the old group.
	 */
	private void parseDataResponse(String response, DataCallback listener) throws JSONException {
		JSONObject responseObj = new JSONObject(response);
		int resultCode = responseObj.optInt(StringConfig.STATUS_CODE_KEY);
		if (resultCode != 200) {
			listener.onFail(ErrorMessages.getMessage(30001) + " : " + resultCode);
		} else {
			if (!responseObj.has(DATA_KEY)) {
				listener.onFail(ErrorMessages.getMessage(90004));
			} else {
				JSONObject dataField = new JSONObject(responseObj.getString(DATA_KEY));

				listener.onSuccess(dataField.toString());
				// keep the returned ab test group; an answer without one keeps the current group
				SdkConstants.abTestGroup = dataField.optString("ab", SdkConstants.abTestGroup);
			}
		}
	}

	/**
	 * Trace with key PAY_USER_LAYER_OUT_V1 and a body of status 200 plus data
	 * {"PAY_USER_LAYER_OUT_V1":{"val":"3"}}: onSuccess("3"). A missing data entry or a missing key
	 * gives 90004, and a missing val gives 99999. Malformed JSON throws to ListenerCallback.
	 */
	private void parseNamedValue(String response, String key, DataCallback listener) throws JSONException {

		JSONObject responseObj = new JSONObject(response);
		int resultCode = responseObj.optInt(StringConfig.STATUS_CODE_KEY);
		if (resultCode != 200) {
			listener.onFail(ErrorMessages.getMessage(30001) + " : " + resultCode);
		} else {
			if (!responseObj.has(DATA_KEY)) {
				listener.onFail(ErrorMessages.getMessage(90004));
			} else {
				JSONObject dataField = new JSONObject(responseObj.getString(DATA_KEY));
				if (!dataField.has(key)) {
					listener.onFail(ErrorMessages.getMessage(90004));
				} else {
					JSONObject valueField = new JSONObject(dataField.getString(key));
					if (!valueField.has("val")) {
						listener.onFail(ErrorMessages.getMessage(99999));
					} else {
						listener.onSuccess(valueField.getString("val"));
					}
				}
			}
		}
	}

	/**
	 * An empty afid is only logged. As with the Firebase id, the afid is read only when the
	 * request is first created.
	 */
	public void requestAfid(String afid) {
		if (TextUtils.isEmpty(afid)) {
			Logger.logError("afid should not be null");
			return;
		}

		if (afidRequest == null || !afidRequest.isRunning()) {
			if (afidRequest == null) {
				afidRequest = new AfidRequest(afid);
			}
			afidRequest.setListener(new AfidCallback(this));
			afidRequest.start();
		}
	}

	/**
	 * Binds one caller listener to the response key that decides how the body is parsed.
	 */
	private class ListenerCallback implements RequestListener {

		private DataCallback callback;
		private String key;

		public ListenerCallback(DataCallback callback, String key) {
			this.callback = callback;
			this.key = key;
		}

		@Override
		public void onHttpRequestCompleted(String result, int code) {
			// The catch also covers exceptions thrown by the listener's own onSuccess, so a
			// listener can get onFail after onSuccess.
			try {
				// A non-200 HTTP code fails with the message for that code, without reading the
				// body.
				if (code != HttpURLConnection.HTTP_OK) {
					callback.onFail(ErrorMessages.getMessage(code) + " : " + code);
				} else {

					if (key.equals(DATA_KEY)) {
						parseDataResponse(result, callback);
					} else {
						parseNamedValue(result, key, callback);
					}
				}
			} catch (Exception e) {
				callback.onFail(ErrorMessages.getMessage(99999) + " : " + e.getMessage());
			}
		}

		@Override
		public void onHttpRequestFailed(String message, int errorCode) {
			// A transport failure is passed on with its mapped message, its code and the raw
			// message.
			callback.onFail(ErrorMessages.getMessage(errorCode) + " code :" + errorCode + " : " + message);
		}
	}
}
