/*
 * Builds the long-URL request's params from the AnalysisController singleton and utility helpers:
 * device identifiers, a signature, platform and network fields, and one encoded JSON block of
 * device details. The full set is built on the first buildParams call on an instance. Later calls,
 * including the ones that retries make through BaseRequest.start, reuse the same map and only
 * refetch the device id when it is missing or "__".
 */
package app.params.device;

import android.content.Context;
import android.text.TextUtils;

import analysis.controller.AnalysisController;
import app.userdata.BaseParams;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.CommonUtils;
import com.zaltavik.analysis.utils.DeviceUtils;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;
import com.zaltavik.analysis.utils.codec.ParamEncoder;
import app.analysis.sdk.net.url.UrlProvider;
import analysis.ConfigKeys.StringConfig;

import java.util.Map;

import org.json.JSONObject;

public class DeviceParamProvider extends BaseParams {

  @Override
  public String getDeviceKey() {
    return DeviceUtils.getDeviceKeyValue(AnalysisController.getInstance().getContext());
  }

  @Override
  public String getUrl() {
    return UrlProvider.getLongUrl();
  }

  @Override
  public boolean canRetry() {
    // Permits up to six retries after the first attempt while the network is up; counts 0 through
    // 5 pass the check.
    return getRetryCount() < 6 && AnalysisController.getInstance().isNetworkAvailable();
  }

  @Override
  public Map buildParams() {
    // Any earlier putParam makes the map non-empty and skips this branch. If every value came back
    // null, the map stays empty and the next call builds it all again.
    if (params.isEmpty()) {
      // A failed check only logs, and building goes on with whatever values are present.
      if (!StringConfig.hasRequiredValues()) Logger.d("freshValues failed, exist empty values.");
      Context context = AnalysisController.getInstance().getContext();

      String deviceId = CommonUtils.getDeviceId(context);

      putParam(StringConfig.DEVICE_ID, deviceId);

      if (ALYSDKConstant.sVerboseLog) {
        Logger
            .d("====> xxx, deviceid:" + deviceId);
        Logger
            .d("====> xxx, deviceid:" + deviceId);
      }

      String oaid = CommonUtils.getOaid(context);
      putParam(StringConfig.OAID, oaid);

      // Preferences are set up here so they are ready before getOpenId is called.
      if (!PreferenceUtils.isInitialized()) PreferenceUtils.init(context);
      String openId = CommonUtils.getOpenId();
      if (ALYSDKConstant.sVerboseLog) {
        Logger
            .d("====> xxx, openid:" + openId);
        Logger
            .d("====> xxx, openid:" + openId);
      }
      putParam(StringConfig.OPEN_ID, openId);
      putParam(StringConfig.SDK_CODE, String.valueOf(ALYSDKConstant.SDK_VERSION_CODE));

      String appKey = AnalysisController.getInstance().getState().appKey;
      // CommonUtils.buildSignature combines the app id and the app key into one value sent as
      // SIGNATURE.
      String signature = CommonUtils.buildSignature(
          AnalysisController.getInstance().getState().appId,
          appKey
      );
      putParam(StringConfig.SIGNATURE, signature);

      int type = AnalysisController.getInstance().getState().appType;
      putParam(StringConfig.PLATFORM_TYPE, String.valueOf(type));

      String connectionType = CommonUtils.getConnectionType(context);
      putParam(StringConfig.CONNECTION_TYPE, connectionType);

      String pid = AnalysisController.getInstance().getState().appId;
      putParam(StringConfig.PID, pid);

      String gaid = CommonUtils.getGaid(context);

      if (ALYSDKConstant.sVerboseLog) {
        Logger.d("====> xxx, gaid:" + gaid);
        Logger.d("====> xxx, gaid:" + gaid);
        Logger.d("====> xxx, disable:" + AnalysisController.getInstance()
            .getState().accessPrivacyDisabled);
        Logger.d("====> xxx, disable:" + AnalysisController.getInstance()
            .getState().accessPrivacyDisabled);
      }
      // The drmid key is a literal rather than a StringConfig constant, and putParam drops it when
      // getDrmId returns null.
      putParam("drmid", DeviceUtils.getDrmId());

      // GAID goes in only when non-empty. The other ids go in even as empty strings, as long as
      // they are not null.
      if (!TextUtils.isEmpty(gaid)) putParam(StringConfig.GAID, gaid);

      // An exception in the JSON build or the encoding is printed and swallowed. ENCODED_PARAMS is
      // then absent, while the plain params put above remain.
      try {
        JSONObject deviceJson = new JSONObject();

        boolean deviceInfoDisabled = AnalysisController.getInstance()
            .getState().accessPrivacyDisabled;
        // With accessPrivacyDisabled set, every detail in this block is skipped and the JSON
        // carries only the OS version.
        if (!deviceInfoDisabled) {
          String brand = CommonUtils.getBrand();
          deviceJson.put(StringConfig.BRAND, brand);
          String model = CommonUtils.getModel();
          deviceJson.put(StringConfig.MODEL, model);
          String resolution = CommonUtils.getResolution(context);
          deviceJson.put(StringConfig.RESOLUTION, resolution);
          String carrier = CommonUtils.getCarrier(context);
          deviceJson.put(StringConfig.CARRIER, carrier);

          deviceJson.put(StringConfig.CPU_COUNT, DeviceUtils.getCpuCount());
          // Appending an empty string stores these values as JSON strings. CPU count, SIM state,
          // IP address and orientation are put exactly as returned.
          deviceJson.put(StringConfig.TOTAL_MEMORY, DeviceUtils.getTotalMemory() + "");
          deviceJson.put(StringConfig.BATTERY_LEVEL, DeviceUtils.getBatteryLevel(context) + "");
          deviceJson.put(StringConfig.SCREEN_DENSITY,
              DeviceUtils.getScreenDensity(context) + "");
          deviceJson.put(StringConfig.SIM_STATE, DeviceUtils.getSimState(context));
          deviceJson.put(StringConfig.LOCALE, DeviceUtils.getLocale() + "");
          deviceJson.put(StringConfig.WIFI_STATE, DeviceUtils.getWifiState(context) + "");
          deviceJson.put(StringConfig.AVAILABLE_STORAGE,
              DeviceUtils.getAvailableStorage() + "");
          deviceJson.put(StringConfig.UPTIME, DeviceUtils.getUptime() + "");
          deviceJson.put(StringConfig.BOOT_COUNT, DeviceUtils.getBootCount() + "");
          deviceJson.put(StringConfig.APP_VERSION,
              CommonUtils.getAppVersion(context) + "");
          deviceJson.put(StringConfig.SENSOR_INFO, DeviceUtils.getSensorInfo() + "");
          deviceJson.put(StringConfig.RINGER_MODE, DeviceUtils.getRingerMode() + "");
          deviceJson.put(StringConfig.SIM_OPERATOR, DeviceUtils.getSimOperator(context) + "");
          deviceJson.put(StringConfig.BATTERY_STATUS,
              DeviceUtils.getBatteryStatus(context) + "");
          deviceJson.put(StringConfig.IP_ADDRESS, DeviceUtils.getIpAddress(context));

          deviceJson.put(StringConfig.ORIENTATION, DeviceUtils.getOrientation(context));
          deviceJson.put(StringConfig.DEVICE_TYPE, DeviceUtils.getDeviceType() + "");
        }
        String osVersion = CommonUtils.getOsVersion();
        deviceJson.put(StringConfig.OS_VERSION, osVersion);
        String deviceData = deviceJson.toString();
        // The whole JSON text is encoded by ParamEncoder and sent as one parameter rather than as
        // separate query fields.
        String encodedDevice = ParamEncoder.encode(deviceData);
        putParam(StringConfig.ENCODED_PARAMS, encodedDevice);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    } else {
      // 再次检查 deviceid 是否缺失
      Object obj = params.get(StringConfig.DEVICE_ID);
      // "__" counts the same as a missing id, so a device id stored as that value is fetched again
      // on a later call.
      if (obj == null ||
          "__".equals(obj)) {
        // deviceid有问题
        String deviceId = CommonUtils.getDeviceId(
            AnalysisController.getInstance().getContext()
        );

        // If the fresh id is null, putParam leaves the old entry unchanged.
        putParam(StringConfig.DEVICE_ID, deviceId);

        if (ALYSDKConstant.sVerboseLog) {
          Logger
              .d("====> xxx, deviceid:" + deviceId);
          Logger
              .d("====> xxx, deviceid:" + deviceId);
        }
      }
    }
    return params;
  }

  @Override
  public boolean allowsNullParams() {
    return false;
  }
}
