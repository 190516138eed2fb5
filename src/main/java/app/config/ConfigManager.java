/*
 * Loads a channel, a campaign and a promotion flag from a JSON config file, stores them in
 * preferences, and starts an install report when promotion is on. Static fields cache values that
 * live in preferences, and each getter loads its value from preferences while the cache is empty.
 * In getConfig the channel and campaign are stored before the promotion flag, because
 * setApkPromotion can call sendInstall. sendInstall builds one shared GetterTask, starts it if the
 * network is up, and registers networkListener so the task can start later. Once the stored
 * send-install flag is "1", getConfig and sendInstall both return early.
 */
package app.config;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.SdkFacade;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.json.JSONObject;

import analysis.controller.AnalysisController;
import analysis.ConfigKeys.StringConfig;
import analysis.firebase.store.DeviceIdProvider;
import analysis.firebase.store.FirebaseStore;

public class ConfigManager {
    /**
     * An empty or null value means the next getter call reads the value from preferences again.
     */
    private static String channel, campaign;
    private static String mediaSource;
    private static String serverCode, serverVendor;


    private static boolean apkPromotion;


    /**
     * Counts the unset constant and both spellings of "(not set)", with a space or with '+', as
     * missing. content must not be null, because equals is called on it.
     */
    static boolean isUnsetValue(String content) {
        return content.equals(StringConfig.UNSET_VALUE) || content.equals("(not set)")|| content.equals("(not+set)");
    }


    public static void saveInt(int save) {
        PreferenceUtils.putInt(StringConfig.INT_KEY,save);
    }


    public static void getConfig() {
        Context context = AnalysisController.getInstance().getContext();
        if(context == null) {
            return;
        }


        String sendInstallFlagStr = PreferenceUtils.getString(StringConfig.SEND_INSTALL_FLAG);
        // Only the exact string "1" counts as sent. A null or any other value lets the config be
        // read.
        boolean sendInstallFlag = (sendInstallFlagStr != null && sendInstallFlagStr.equals("1"));
        if (sendInstallFlag) {
            return;
        }

        // readConfigFile returns null on any failure, so the emptiness check skips parsing.
        final String configContentJson = readConfigFile(StringConfig.CONFIG_FILE, AnalysisController.getInstance().getContext().getResources());
        if (!TextUtils.isEmpty(configContentJson)) {
            try {
                JSONObject jsonObject = new JSONObject(configContentJson);
                // The body is itself a JSON string, so it is parsed a second time. optString gives
                // "" when the key is absent, which skips the body.
                String bodyJson = jsonObject.optString(StringConfig.CONFIG_BODY_KEY);
                if (!TextUtils.isEmpty(bodyJson)) {
                    JSONObject configBody = new JSONObject(bodyJson);
                    // optBoolean gives false when the key is missing or not a boolean, so
                    // setApkPromotion(false) still runs.
                    boolean promotionValue = configBody.optBoolean(StringConfig.PROMOTION_JSON_KEY);
                    String channel = configBody.optString(StringConfig.CHANNEL_JSON_KEY);
                    // An empty channel leaves the previously stored channel in place.
                    if (!TextUtils.isEmpty(channel)) {
                        setChannel(channel);
                    }
                    String campaign = configBody.optString(StringConfig.CAMPAIGN_JSON_KEY);
                    if (!TextUtils.isEmpty(campaign)) {
                        setCampaign(campaign);
                    }
                    // Set last, so the install it may send carries this channel and campaign.
                    setApkPromotion(promotionValue);
                }
            } catch (Exception e) {
                // A parse error stops the remaining steps, but any value already stored stays.
                e.printStackTrace();
            }
        }
    }


    /**
     * Reads the preference on every call and overwrites the cached field, so a stale field never
     * wins.
     */
    public static boolean isApkPromotion() {
        String promotion = PreferenceUtils.getString(StringConfig.APK_PROMOTION);
        if (TextUtils.isEmpty(promotion)){
            apkPromotion = false;
        }else {
            apkPromotion = promotion.equals("1");
        }
        return apkPromotion;
    }

    /**
     * When the preference is also empty, the cache stays empty, so each call reads preferences
     * again.
     */
    public static String getChannel() {
        if (!TextUtils.isEmpty(channel)) return channel;
        channel = PreferenceUtils.getString(StringConfig.CHANNEL);
        return channel;
    }


    public static String getCampaign() {
        if (!TextUtils.isEmpty(campaign)) return campaign;
        campaign = PreferenceUtils.getString(StringConfig.CAMPAIGN);
        return campaign;
    }


    public static void sendInstall() {
        String sendInstallFlagStr = PreferenceUtils.getString(StringConfig.SEND_INSTALL_FLAG);
        boolean sendInstallFlag = (sendInstallFlagStr != null && sendInstallFlagStr.equals("1"));

        if (ALYSDKConstant.sDebugLog){
            Logger.debug("====> will sendInstall,isSend: " + sendInstallFlag);
        }
        if (sendInstallFlag){
            return;
        }
        // Without a user id nothing is created or registered, so a later call has to try again.
        if (TextUtils.isEmpty(AnalysisController.getInstance().getState().userId)){
            return;
        }

        // A new callback is added and a start attempted only while no task is running. The task
        // starts only when the network is up, but the network listener is registered either way.
        if (getterTask == null|| !getterTask.isRunning()){
            // The null check is repeated inside the class lock so that concurrent callers create a
            // single task.
            if (getterTask == null) {
                synchronized (ConfigManager.class) {
                    if (getterTask == null) {
                        getterTask = new GetterTask();
                    }
                }
            }
            // Every call that passes the running check adds one more callback to the same task.
            getterTask.addCallback(new TaskCallback());

            if (AnalysisController.getInstance().isNetworkAvailable()) {
                getterTask.start();
            }

            FirebaseStore.getInstance().register(networkListener);
        }
    }


    /**
     * Package-visible so that NetworkListener can restart this same task.
     */
    static GetterTask getterTask;

    public static String getMediaSource() {
        if (!TextUtils.isEmpty(mediaSource)) return mediaSource;
        mediaSource = PreferenceUtils.getString(StringConfig.MEDIA_SOURCE);
        return mediaSource;
    }
    public static String getServerCode() {
        if (!TextUtils.isEmpty(serverCode)) return serverCode;
        serverCode = PreferenceUtils.getString(StringConfig.SERVER_CODE);
        return serverCode;
    }

    public static String getServerVendor() {
        if (!TextUtils.isEmpty(serverVendor)) return serverVendor;
        serverVendor = PreferenceUtils.getString(StringConfig.SERVER_VENDOR);
        return serverVendor;
    }

    /**
     * Built when the class loads. sendInstall registers it each time it gets past its checks.
     */
    static DeviceIdProvider networkListener = new NetworkListener() ;

    static boolean isUnsetCampaignValue(String content) {
        return content.equals(StringConfig.UNSET_VALUE) || content.equals("(not set)") || content.equals("(not+set)");
    }


    /**
     * The field and the preference are written together, so getCampaign gives the same value after
     * a restart.
     */
    private static void setCampaign(String campaign) {
        ConfigManager.campaign = campaign;
        PreferenceUtils.putString(StringConfig.CAMPAIGN, campaign);
    }

    private static void setChannel(String channel) {
        ConfigManager.channel = channel;
        PreferenceUtils.putString(StringConfig.CHANNEL, channel);
    }

    private static String readReferrerData() {
        // Returned when no referrer is stored or decoding throws.
        String referrerContent = "unknow";
        try {
            String referrerContentTemp = PreferenceUtils.getString(StringConfig.REFERRER);
            if (!TextUtils.isEmpty(referrerContentTemp)) {
                referrerContent = URLDecoder.decode(referrerContentTemp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return referrerContent;
    }

    private static void setApkPromotion(boolean apkPromotion) {
        // The event is logged only when the stored flag is true and the new value is false. For
        // example, referrer "a,b,c" gives pkg "b" and the value channel+"_b". A referrer without a
        // comma gives "channel_".
        if (isApkPromotion() && !apkPromotion){
            String referrer = readReferrerData();
            String[] items = referrer.split(",");
            String pkg = "";
            if (items.length>=2){
                pkg = items[1];
            }
            SdkFacade.logEventWithValue("D1",getChannel()+"_"+pkg);
        }
        ConfigManager.apkPromotion = apkPromotion;
        // Stored as "1" or "0", matching the check in isApkPromotion.
        PreferenceUtils.putString(StringConfig.APK_PROMOTION,apkPromotion?"1":"0");
        if (ConfigManager.apkPromotion){
            ConfigManager.sendInstall();
        }
    }

    // Absolute paths are read from the file system, anything else from the app's assets.
    private static String readConfigFile(String configPath, Resources resources) {
        String content = null;
        try {
            InputStream configStream = null;
            // A path starting with a slash, a backslash or the external storage path counts as
            // absolute.
            if (configPath.startsWith("/") || configPath.startsWith("\\") || configPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                configStream = new FileInputStream(new File(configPath));
            } else {
                configStream = resources.getAssets().open(configPath);
            }

            content = readStream(configStream);

        } catch (Exception e) {
            // A missing asset, a missing file or a read error all give null.
            Log.i("===>", "Configuration file does not exist.");
        }
        return content;
    }

    public static int getSavedInt(Context context) {
        return PreferenceUtils.getInt(StringConfig.INT_KEY);
    }


    /**
     * Copies the stream one byte at a time into memory, then decodes it as UTF-8. It returns null
     * if reading or decoding throws, and closes the input stream in finally.
     */
    private static String readStream(InputStream is) {
        String configContent = null;
        ByteArrayOutputStream bytestream = null;
        try {
            bytestream = new ByteArrayOutputStream();
            int ch;
            while ((ch = is.read()) != -1) {
                bytestream.write(ch);
            }
            byte[] bytes = bytestream.toByteArray();
            configContent = new String(bytes, "UTF-8");
            // Turns CR LF line endings into LF, so config files written on different systems parse
            // the same way.
            configContent = configContent.replaceAll("\\r\\n", "\n");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (bytestream != null) {
                try {
                    bytestream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return configContent;
    }

}
