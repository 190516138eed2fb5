/*
 * Static helpers that read app and device facts through Android APIs, hash strings, and create ids
 * that persist in PreferenceUtils. Most readers catch any throwable and return a neutral value
 * ("", 0, null or "{}") instead of failing. getDeviceId and getOpenId share the class lock and
 * getOrMakeId, so an id is generated once and afterwards read back from preferences. getDeviceId
 * loads the preferences itself, while getOpenId relies on them having been loaded elsewhere.
 */
package com.zaltavik.analysis.utils;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import analysis.ConfigKeys.StringConfig;
import app.config.ConfigManager;

/**
 * Readings of the app and the device, and the ids the SDK makes once and keeps.
 */
public class CommonUtils {

    private static final String PREF_OPEN_ID = "open_id";

    /**
     * The signature is the digest of appId followed directly by appKey, with null counted as
     * empty; for example, appId "a" and a null key give digest("a").
     */
    public static String buildSignature(String appId, String appKey) {
        return digest((appId == null ? "" : appId) + (appKey == null ? "" : appKey));
    }

    /**
     * MD5 of the UTF-8 bytes as lower-case hex.
     */
    public static String digest(String s) {
        try {
            // MD5 gives 16 bytes, so a result is 32 hex characters; a null s throws inside the try
            // and also returns "".
            byte[] hash = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // %02x keeps the leading zero and prints a negative byte as its unsigned value,
                // e.g. 10 gives "0a" and -1 gives "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static int getAppVersion(Context context) {
        try {
            // Any failure, such as a null context or an unknown package, gives 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable e) {
            return 0;
        }
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getCarrier(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // With no telephony service, tm is null and the resulting exception is caught, giving
            // "".
            return tm.getNetworkOperatorName();
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getChannelCode(Context context) {
        // The channel comes from ConfigManager, and null is mapped to "".
        String channel = ConfigManager.getChannel();
        return channel == null ? "" : channel;
    }

    public static String getClientInfo(Context context) {
        // For example, package com.example.app at version code 12 gives "com.example.app_12_"
        // followed by the SDK version code.
        return context.getPackageName() + "_" + getAppVersion(context) + "_" + ALYSDKConstant.SDK_VERSION_CODE;
    }

    /**
     * Shared by the three network readers; null means there is no active network or the service is
     * missing.
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo();
        } catch (Throwable e) {
            return null;
        }
    }

    public static String getConnectionType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null) {
            return "none";
        }
        // Only wifi and mobile get their own names; every other network type reports "other".
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return "other";
        }
    }

    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // -1 stands for no active network, since the connectivity type constants start at 0.
        return info == null ? -1 : info.getType();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static String getDate() {
        // A new formatter on each call keeps SimpleDateFormat unshared between threads; the
        // default time zone decides the day, and Locale.US gives ASCII digits.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Made once and kept in preferences, so it is the same on every later call.
     */
    public static synchronized String getDeviceId(Context context) {
        // Loads the preferences on demand, so a caller with a context can get the id before
        // anything else has loaded them.
        if (!PreferenceUtils.isInitialized()) {
            PreferenceUtils.init(context);
        }
        return getOrMakeId(StringConfig.PREF_DEVICE_ID);
    }

    /**
     * "" until the preferences are loaded.
     */
    public static synchronized String getOpenId() {
        // Unlike getDeviceId, this has no context to load preferences with, so it returns "" until
        // they are loaded.
        if (!PreferenceUtils.isInitialized()) {
            return "";
        }
        return getOrMakeId(PREF_OPEN_ID);
    }

    /**
     * Both callers hold the CommonUtils lock, so two threads cannot make different ids for the
     * same key. An empty stored value is replaced as if it were missing. A new id is a random UUID
     * with its dashes removed, leaving 32 hex characters.
     */
    private static String getOrMakeId(String key) {
        String id = PreferenceUtils.getString(key);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            PreferenceUtils.putString(key, id);
        }
        return id;
    }

    public static String readAid(Context context) {
        // ANDROID_ID from the secure settings, with a null value mapped to "".
        String aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return aid == null ? "" : aid;
    }

    public static String getDeviceInfo(Context context) {
        // All five readings go into one JSON string; a JSONException or a failed reading, such as
        // a null context, gives "{}".
        try {
            JSONObject json = new JSONObject();
            json.put(StringConfig.BRAND, getBrand());
            json.put(StringConfig.MODEL, getModel());
            json.put(StringConfig.OS_VERSION, getOsVersion());
            json.put(StringConfig.LOCALE, DeviceUtils.getLocale());
            json.put(StringConfig.RESOLUTION, getResolution(context));
            return json.toString();
        } catch (Throwable e) {
            return "{}";
        }
    }

    /**
     * Read through Google Play services' client when the app has it; the SDK has no compile
     * dependency on it.
     */
    public static String getGaid(Context context) {
        // Reflection finds the client at run time, and getAdvertisingIdInfo is called as a static
        // method with a null receiver. A missing class or method, or an exception thrown inside
        // the call, is caught and gives "".
        try {
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            Object id = info.getClass().getMethod("getId").invoke(info);
            return id == null ? "" : id.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getOaid(Context context) {
        // Stock Android offers no OAID.
        return "";
    }

    public static String getPackageKey(Context context) {
        // For example, com.example.app becomes com_example_app.
        return context.getPackageName().replace('.', '_');
    }

    public static String getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width comes first in pixels for the current orientation, e.g. "1080x2400".
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static boolean isInitProcess(Context context) {
        // True only in the process whose name equals the package name, which is the app's default
        // process.
        return context.getPackageName().equals(Application.getProcessName());
    }

    public static String readFromFile(File file) {
        // The whole file is read as UTF-8; a missing or unreadable file gives null rather than "".
        try (InputStream in = new FileInputStream(file)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeToFile(String content, File file) {
        // Overwrites the file; a failure is logged and not reported to the caller.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.logError("write " + file + " failed: " + e);
        }
    }
}
