/*
 * Static readers of device state, mostly through Android system services. Each catches failures
 * and returns a neutral value such as "", 0, -1 or 1. Methods without a Context parameter take the
 * controller's context through context(), so they depend on the controller holding one, while the
 * others use the caller's context. getDeviceKeyValue builds on CommonUtils' persisted device id
 * and MD5 digest.
 */
package com.zaltavik.analysis.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaDrm;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import analysis.ConfigKeys.StringConfig;
import analysis.controller.AnalysisController;

/**
 * Device readings sent with the requests. A reading the device does not give answers a neutral
 * value.
 */
public class DeviceUtils {

    /**
     * The scheme id passed to MediaDrm in getDrmId.
     */
    private static final UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

    /**
     * The device key sent in the request header: stable for this app on this device.
     */
    public static String getDeviceKeyValue(Context context) {
        // Hashes the package name, a colon and the persisted device id. The key stays the same for
        // as long as preferences keep that id, and it differs between apps on one device because
        // the package name differs.
        return CommonUtils.digest(context.getPackageName() + ":" + CommonUtils.getDeviceId(context));
    }

    public static String getUserAgent(Context context) {
        // Reads the JVM's http.agent property, with null mapped to "".
        String agent = System.getProperty("http.agent");
        return agent == null ? "" : agent;
    }

    public static Map<String, String> getCommonParams(Context context) {
        // A new map is built on each call, so callers can add their own entries.
        Map<String, String> params = new HashMap<>();
        params.put(StringConfig.OS_VERSION, CommonUtils.getOsVersion());
        params.put(StringConfig.BRAND, CommonUtils.getBrand());
        params.put(StringConfig.MODEL, CommonUtils.getModel());
        params.put(StringConfig.LOCALE, getLocale());
        return params;
    }

    public static String getDrmId() {
        // Declared outside the try so that finally can close it after both success and failure; if
        // construction threw, drm stays null and there is nothing to close.
        MediaDrm drm = null;
        try {
            drm = new MediaDrm(WIDEVINE_UUID);
            byte[] id = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            StringBuilder sb = new StringBuilder();
            // Each byte of the id becomes two hex digits, and that hex string is hashed, so the
            // raw id is never returned.
            for (byte b : id) {
                sb.append(String.format("%02x", b));
            }
            return CommonUtils.digest(sb.toString());
        } catch (Throwable e) {
            return "";
        } finally {
            if (drm != null) {
                drm.close();
            }
        }
    }

    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static long getTotalMemory() {
        try {
            // Uses the controller's context; a missing context or service ends in the catch and
            // gives 0.
            ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            return info.totalMem;
        } catch (Throwable e) {
            return 0L;
        }
    }

    public static int getBatteryLevel(Context context) {
        try {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            // The battery capacity property, as a percentage; -1 when the service or the call
            // fails.
            return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } catch (Throwable e) {
            return -1;
        }
    }

    public static int getBatteryStatus(Context context) {
        try {
            // Registering a null receiver for the sticky battery broadcast returns its last intent
            // without subscribing, so there is nothing to unregister; -1 when there is no intent
            // or no status extra.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            return battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        } catch (Throwable e) {
            return -1;
        }
    }

    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getSimState(Context context) {
        try {
            // A TelephonyManager SIM state constant, or -1 when the service is missing or the call
            // throws.
            return telephony(context).getSimState();
        } catch (Throwable e) {
            return -1;
        }
    }

    public static String getSimOperator(Context context) {
        try {
            return telephony(context).getSimOperator();
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getLocale() {
        // The default locale's toString, e.g. "en_US".
        return Locale.getDefault().toString();
    }

    public static int getWifiState(Context context) {
        try {
            // Read through the application context; -1 when the service is missing or the call
            // throws.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wm.getWifiState();
        } catch (Throwable e) {
            return -1;
        }
    }

    public static long getAvailableStorage() {
        try {
            // Free bytes on the data partition; 0 when StatFs fails.
            return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
        } catch (Throwable e) {
            return 0L;
        }
    }

    public static long getUptime() {
        // Milliseconds since boot, time spent in deep sleep included.
        return SystemClock.elapsedRealtime();
    }

    public static int getBootCount() {
        try {
            // -1 both when the setting is absent, through the default argument, and on failure.
            return Settings.Global.getInt(context().getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        } catch (Throwable e) {
            return -1;
        }
    }

    public static String getSensorInfo() {
        try {
            SensorManager sm = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
            // Only the number of sensors, as a string; "0" on failure.
            return String.valueOf(sm.getSensorList(Sensor.TYPE_ALL).size());
        } catch (Throwable e) {
            return "0";
        }
    }

    public static int getRingerMode() {
        try {
            return ((AudioManager) context().getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Returns the first non-loopback IPv4 address across all interfaces, in enumeration order. The
     * result is "" when none is found or the enumeration throws, including when
     * getNetworkInterfaces returns null and Collections.list fails on it.
     */
    public static String getIpAddress(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Throwable e) {
            Logger.debug("ip address: " + e);
        }
        return "";
    }

    public static int getOrientation(Context context) {
        // A Configuration orientation constant.
        return context.getResources().getConfiguration().orientation;
    }

    public static int getDeviceType() {
        try {
            // 2 when the smallest width is at least 600dp and 1 otherwise, so 411dp gives 1 and
            // 800dp gives 2; any failure also gives 1.
            return context().getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 2 : 1;
        } catch (Throwable e) {
            return 1;
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Every reader without a Context parameter gets its context here, from the controller.
     */
    private static Context context() {
        return AnalysisController.getInstance().getContext();
    }
}
