/*
 * Checks how ConfigManager reads the analysis_config.json asset and when it sends the one-time
 * install record to the stub. The asset is a JSON wrapper whose body field holds the config as a
 * string. Tests swap the asset between reads with putAsset, cut the network through Robolectric's
 * ConnectivityManager shadow, and later restore it with a connectivity broadcast to see held work
 * sent.
 */
package app.config;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zaltavik.analysis.utils.prefs.PreferenceUtils;
import com.zaltavik.zflog.ZFLogReport;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

import analysis.ConfigKeys.StringConfig;
import analysis.SdkTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConfigManagerTest extends SdkTestBase {

    private static final String ASSET = "analysis_config.json";

    private static String config(String body) {
        // quote escapes the inner JSON, so the body travels as a string value, as in
        // {"body":"{\"channel\":\"store-8\"}"}.
        return "{\"body\":" + JSONObject.quote(body) + "}";
    }

    private static final String PROMOTION = config("{\"promotion\":true,\"channel\":\"store-7\",\"campaign\":\"spring\"}");

    /**
     * This body has a channel but no promotion key, to show what an absent key does to a promotion
     * already recorded.
     */
    private static final String NO_PROMOTION_KEY = config("{\"channel\":\"store-8\"}");

    private NetworkInfo goOffline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is how the SDK sees no connection. The previous info is returned
        // so the test can restore it.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        return online;
    }

    @Test
    public void promotionConfigSendsInstallOnceThenFlagStopsReadAndSend() throws Exception {
        putAsset(context, ASSET, PROMOTION);
        startSdk();
        ConfigManager.getConfig();
        assertTrue(ConfigManager.isApkPromotion());
        assertEquals("spring", ConfigManager.getCampaign());
        // The flag turning to "1" shows the install went out; it is awaited because sending
        // happens in the background.
        await("the install flag", () -> "1".equals(PreferenceUtils.getString(StringConfig.SEND_INSTALL_FLAG)));
        JSONObject install = storedList("installs").getJSONObject(0);
        assertEquals("store-7", install.getString("channel"));
        assertEquals("spring", install.getString("campaign"));
        // The stub holds promotion as the string "1" for true.
        assertEquals("1", install.getString("promotion"));

        putAsset(context, ASSET, NO_PROMOTION_KEY);
        // With the flag set, reading a body that lacks promotion leaves the stored promotion and
        // channel unchanged, and sendInstall starts nothing, so the stub still holds a single
        // install.
        ConfigManager.getConfig();
        ConfigManager.sendInstall();
        // getterTask not running shows sendInstall did not even start a request.
        assertFalse(ConfigManager.getterTask.isRunning());
        assertTrue(ConfigManager.isApkPromotion());
        assertEquals("store-7", ConfigManager.getChannel());
        assertEquals(1, storedList("installs").length());
    }

    @Test
    public void bodyWithoutPromotionKeyClearsStoredPromotion() throws Exception {
        startSdk();
        // Going offline keeps the install from being sent, so the install flag stays unset and
        // both asset reads below are applied.
        goOffline();
        putAsset(context, ASSET, PROMOTION);
        ConfigManager.getConfig();
        assertTrue(ConfigManager.isApkPromotion());
        putAsset(context, ASSET, NO_PROMOTION_KEY);
        ConfigManager.getConfig();
        // Without the key, promotion reads as false and the channel takes the new value, while
        // campaign, also absent, keeps "spring".
        assertFalse(ConfigManager.isApkPromotion());
        assertEquals("store-8", ConfigManager.getChannel());
        assertEquals("spring", ConfigManager.getCampaign());
    }

    @Test
    public void heldReportAndInstallAreSentWhenNetworkComesBack() throws Exception {
        putAsset(context, ASSET, PROMOTION);
        startSdk();
        // The network is cut after start, so the config read below holds the install instead of
        // sending it.
        NetworkInfo online = goOffline();
        ConfigManager.getConfig();
        // logReport returns true while offline, meaning the report is accepted and held rather
        // than refused.
        assertTrue(ZFLogReport.logReport("offline_report", "1", ""));
        assertFalse(ConfigManager.getterTask.isRunning());
        Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(online);
        // The broadcast wakes the SDK's network receiver. Idling the main looper delivers it,
        // because Robolectric queues broadcasts on that looper.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        await("the held report and install",
                () -> storedList("reports").length() == 1 && storedList("installs").length() == 1);
        // The report's name travels in the suid field.
        assertEquals("offline_report", storedList("reports").getJSONObject(0).getString("suid"));
    }
}
