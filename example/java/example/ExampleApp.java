/*
 * Drives the SDK's public calls in sequence inside one Robolectric test, as an app would, and
 * prints one line per job. Calls that answer asynchronously hand their result to a BlockingQueue
 * or an array. The test then waits with poll or the base class's await, and checks the result
 * against what the stub server stored (stored and storedList). Order matters: the customer id is
 * set before initialize, and the user-id listener and every later job run after it. The network is
 * cut and restored last, so no earlier job runs offline.
 */
package example;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zaltavik.analysis.basicdata.abtest.UserAbTestDataListener;
import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.basicdata.userdllayer.UserDlLayerDataListener;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.SdkFacade;
import com.zaltavik.analysis.sdk.api.SdkInitCallback;
import com.zaltavik.ext.ZFReporterOuterListener;
import com.zaltavik.zflog.ZFLogReport;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import analysis.SdkTestBase;
import analysis.controller.AnalysisController;
import app.config.ConfigManager;
import app.userdata.DataCallback;

/**
 * Does what an app does with the SDK, once per job, against the stub server, and prints one line
 * per job. Run with: mvn -B -q -Pexample test
 */
public class ExampleApp extends SdkTestBase {

    /**
     * All jobs live in one test method, so they share one initialized SDK and one server store.
     * The event upload in job 5 only starts once a user id exists, and jobs 1 and 2 wait for that.
     */
    @Test
    public void runEveryJob() throws Exception {
        // The app's own asset: a promotion install from a channel and campaign.
        putAsset(context, "analysis_config.json",
                "{\"body\":\"{\\\"promotion\\\":true,\\\"channel\\\":\\\"store-7\\\",\\\"campaign\\\":\\\"spring\\\"}\"}");
        // Set before initialize; job 3 reads the same value back through getCustomerId.
        SdkFacade.setCustomerId("customer-42");
        // A one-element array, because the anonymous callback may only capture effectively final
        // locals; job 1 waits until the callback has filled it.
        final String[] init = new String[1];
        SdkFacade.initialize(context, "game-1", "key-1", new SdkInitCallback() {
            public boolean isApkPromotion() {
                return false;
            }

            // Records both arguments, so job 1 prints exactly what the SDK passed in.
            public void doBackgroundOnInting(String promotion, String userId) {
                init[0] = "promotion=" + promotion + " userId=" + userId;
            }

            public void doSomethingAfterInit() {
            }
        });
        // Capacity one holds the single answer. The poll waits at most 15 seconds and yields null
        // if neither onSuccess nor onFail ran, and job 2 then prints "null" as the id.
        BlockingQueue<String> ids = new ArrayBlockingQueue<>(1);
        SdkFacade.registGetUserIdListener(new GetUerIdListener() {
            public void onSuccess(String userId) {
                ids.add(userId);
            }

            public void onFail(String reason) {
                ids.add("failed: " + reason);
            }
        });
        String userId = ids.poll(15, TimeUnit.SECONDS);
        await("the init callback", () -> init[0] != null);
        print(1, "start", "initialized=" + SdkFacade.isSdkInitialized() + ", callback " + init[0]);
        print(2, "user id", userId + " (server's users: " + stored().getJSONObject("users") + ")");
        print(3, "customer id", SdkFacade.getCustomerId());
        // Called before the print, so job 4 shows the value after the change.
        SdkFacade.disableAccessPrivacyInformation();
        print(4, "privacy", "disabled=" + SdkFacade.getAccessPrivacyInformation());

        // As a player would, a little apart: the SDK drops a sync asked for within 12 ms of the
        // last one, and an event it left waits for the next sync.
        SdkFacade.logEvent("level_start");
        Thread.sleep(20L);
        SdkFacade.logEventWithValue("pay_gems", "120");
        Thread.sleep(20L);
        SdkFacade.logEventWithMap("ad_shown", Collections.singletonMap("slot", "home"));
        Thread.sleep(20L);
        SdkFacade.count("pay_click");
        // Four events are logged here but five are waited for, so at least one stored event must
        // come from the SDK itself rather than from these calls.
        await("events at the server", () -> storedList("events").length() >= 5);
        print(5, "events", storedList("events").toString());

        // Version "2" with level_start switched off. pay_gems is not listed, so job 6 shows what
        // isKeyEnabled answers for a key the config does not name.
        AnalysisController.getInstance().applyConfigJson(
                "{\"version\":\"2\",\"switches\":{\"level_start\":{\"enabled\":\"0\"}}}");
        print(6, "key switches", "level_start enabled=" + AnalysisController.getInstance().isKeyEnabled("level_start")
                + ", pay_gems enabled=" + AnalysisController.getInstance().isKeyEnabled("pay_gems"));

        // Each request gets a fresh Answer, because one Answer holds a single answer and get takes
        // it.
        Answer pay = new Answer();
        SdkFacade.getPayUserLayerData(pay);
        print(7, "pay-user layer", pay.get());
        Answer ad = new Answer();
        SdkFacade.getUserAdLayerData(ad);
        print(8, "ad-user layer", ad.get());

        Map<String, Object> link = new HashMap<>();
        link.put("af_status", "Non-organic");
        link.put("deep_link_value", "shop/gems");
        Answer dl = new Answer();
        SdkFacade.getUserDlLayerData(link, dl);
        Answer dlMissing = new Answer();
        // The same request with af_status left out, so job 9 prints both outcomes side by side.
        SdkFacade.getUserDlLayerData(Collections.singletonMap("deep_link_value", "x"), dlMissing);
        print(9, "deep-link layer", dl.get() + "; without af_status: " + dlMissing.get());

        Answer conversion = new Answer();
        SdkFacade.getConversionData("{\"af_status\":\"Non-organic\",\"campaign\":\"spring\"}", conversion);
        print(10, "conversion", conversion.get());

        Answer ab = new Answer();
        SdkFacade.registerAbTestListenerForKey("shop_layout", ab);
        print(11, "ab test", ab.get());

        SdkFacade.setFirebaseId("fb-123");
        SdkFacade.setAFId("af-456");
        AnalysisController.getInstance().setFcmToken("fcm-789");
        // Waits until both the Firebase and AF ids are stored, whichever of the two arrives first.
        await("the ids at the server", () -> storedList("firebaseIds").length() > 0
                && storedList("afids").length() > 0);
        print(12, "attribution ids", storedList("firebaseIds") + " " + storedList("afids"));

        print(13, "device ids", "aid=" + SdkFacade.getAid(context) + " did=" + SdkFacade.getDid(context)
                + " openId=" + SdkFacade.getOpenId(context) + " productId=" + SdkFacade.getProductId());

        SdkFacade.setExtra(Collections.singletonMap("report_extra", "vip"));
        Map<String, String> extras = SdkFacade.getExtraMap();
        print(14, "extras", extras.toString());

        SdkFacade.enalbeDebugMode(true);
        print(15, "debug mode", "debug logging=" + ALYSDKConstant.sDebugMode);

        BlockingQueue<String> reports = new ArrayBlockingQueue<>(1);
        ZFLogReport.setOuterListener(new ZFReporterOuterListener() {
            public void onSuccess() {
                reports.add("onSuccess");
            }

            public void onFail(String msg) {
                reports.add("onFail " + msg);
            }
        });
        ZFLogReport.logReport("level_up", "5", "boss");
        // The poll waits up to 15 seconds for the outer listener and prints null if it never
        // answered.
        print(16, "log report", reports.poll(15, TimeUnit.SECONDS) + ", stored " + storedList("reports").length());
        SdkFacade.clearExtra();

        // The asset written at the start uses ConfigKeys' CONFIG_FILE name, and holds its settings
        // under "body" as JSON text inside JSON, hence the double escaping. Job 17 waits until the
        // server has an install record.
        ConfigManager.getConfig();
        await("the install at the server", () -> storedList("installs").length() > 0);
        print(17, "install", "promotion=" + ConfigManager.isApkPromotion() + " channel=" + ConfigManager.getChannel()
                + " campaign=" + ConfigManager.getCampaign() + " stored " + storedList("installs"));

        // The network drops while a report is logged, then comes back.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the same network info can be put back at the reconnect.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the device reads as offline, so the report logged next should be
        // held rather than sent.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        ZFLogReport.logReport("offline_report", "1", "");
        // Gives any send attempt time to happen, so "before" counts only what reached the server
        // while offline.
        Thread.sleep(500L);
        int before = storedList("reports").length();
        Shadows.shadowOf(cm).setActiveNetworkInfo(online);
        // Robolectric delivers the broadcast through the main looper, so idle() must run the
        // receivers before the wait starts.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        await("the held report", () -> storedList("reports").length() > before);
        print(18, "network back", "reports stored before " + before + ", after " + storedList("reports").length());
    }

    /**
     * Prints lines such as "job 6 key switches: level_start enabled=...".
     */
    private static void print(int job, String name, String result) {
        System.out.println("job " + job + " " + name + ": " + result);
    }

    /**
     * One listener for every data request: it keeps the first answer.
     */
    private static class Answer implements PayUserLayerDataListener, UserAdLayerDataListener,
            UserDlLayerDataListener, AFConversionDataResultListener, UserAbTestDataListener, DataCallback {
        /**
         * Capacity one: an Answer instance serves one request only.
         */
        private final BlockingQueue<String> answers = new ArrayBlockingQueue<>(1);

        public void onSuccess(String data) {
            answers.add("onSuccess " + data);
        }

        public void onFail(String reason) {
            answers.add("onFail " + reason);
        }

        /**
         * Waits up to 15 seconds; null means no answer came, and that null is what the job prints.
         */
        String get() throws InterruptedException {
            return answers.poll(15, TimeUnit.SECONDS);
        }
    }
}
