/*
 * Checks the SDK's data APIs against the stub. It covers pay and ad layer counts, deep-link and
 * conversion answers, the AB test group and its reuse, attribution ids, and failure codes. A
 * single listener class A implements every callback and queues what it hears, so each test fires
 * its calls and then takes the answers in order, waiting up to 15 s for each.
 */
package com.zaltavik.analysis.sdk.api;

import com.zaltavik.analysis.basicdata.abtest.UserAbTestDataListener;
import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerRequest;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.basicdata.userdllayer.UserDlLayerDataListener;
import com.zaltavik.analysis.utils.CommonUtils;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import analysis.ConfigKeys;
import analysis.ConfigKeys.StringConfig;
import analysis.SdkTestBase;
import analysis.controller.AnalysisController;
import app.analysis.sdk.net.url.UrlProvider;
import app.network.request.AfidRequest;
import app.userdata.SdkConstants;
import stubserver.StubServer;

import static com.zaltavik.analysis.utils.ErrorMessages.getMessage;
import static org.junit.Assert.*;

public class DataRequestsTest extends SdkTestBase {

    /** Any listener of the SDK; it queues what it hears. */
    static class A extends LinkedBlockingQueue<String> implements SdkInitCallback, GetUerIdListener,
            PayUserLayerDataListener, UserAdLayerDataListener, UserDlLayerDataListener,
            AFConversionDataResultListener, UserAbTestDataListener {
        /**
         * Success queues the data unchanged.
         */
        public void onSuccess(String data) {
            add(data);
        }

        /**
         * Failures queue "fail " plus the reason, so tests can compare against ErrorMessages text.
         */
        public void onFail(String reason) {
            add("fail " + reason);
        }

        public boolean isApkPromotion() {
            return false;
        }

        public void doBackgroundOnInting(String promotion, String userId) {
            // Queues the name of the calling thread.
            add(Thread.currentThread().getName());
        }

        public void doSomethingAfterInit() {
        }

        String get() throws InterruptedException {
            // This gives null after 15 s of silence, which then fails the assertion that compares
            // it.
            return poll(15, TimeUnit.SECONDS);
        }
    }

    @Test
    public void payAndAdLayersAnswerTheStubsCountsForThisUser() throws Exception {
        startSdk();
        // Two events start with pay_ and one with ad_, matching the answers 2 and 1 expected
        // below.
        SdkFacade.logEvent("pay_a");
        SdkFacade.count("pay_b");
        SdkFacade.logEvent("ad_c");
        // A sync asked for within 12 ms of the last one is dropped as written: ask again while waiting.
        await("the events", () -> {
            AnalysisController.getInstance().requestSync("test");
            return storedList("events").toString().contains("ad_c");
        });
        A pay = new A(), ad = new A();
        SdkFacade.getPayUserLayerData(pay);
        SdkFacade.getUserAdLayerData(ad);
        assertEquals("2", pay.get());
        assertEquals("1", ad.get());
    }

    @Test
    public void dlLayerAnswersDeepLinkValueAndNeedsAfStatus() throws Exception {
        startSdk();
        A dl = new A(), forKey = new A(), noStatus = new A();
        // Non-organic status with a deep link is answered with the link.
        SdkFacade.getUserDlLayerData(Map.of("af_status", "Non-organic", "deep_link_value", "shop/gems"), dl);
        // The same kind of data given as a JSON string is answered too, here with Organic status.
        SdkFacade.registerDlLayerListenerForKey("{\"af_status\":\"Organic\",\"deep_link_value\":\"d2\"}", forKey);
        // Data without af_status fails with code 90002.
        SdkFacade.getUserDlLayerData(Map.of("deep_link_value", "x"), noStatus);
        assertEquals("shop/gems", dl.get());
        assertEquals("d2", forKey.get());
        assertEquals("fail " + getMessage(90002), noStatus.get());
    }

    @Test
    public void conversionDataAnswersCampaignFromMapOrJson() throws Exception {
        startSdk();
        A fromMap = new A(), fromJson = new A();
        SdkFacade.getConversionData(Map.of("af_status", "Non-organic", "campaign", "spring"), fromMap);
        SdkFacade.getConversionData("{\"af_status\":\"Organic\",\"campaign\":\"fall\"}", fromJson);
        assertEquals("spring", fromMap.get());
        assertEquals("fall", fromJson.get());
        // Both calls reached the stub, each carrying the client info string in its query.
        assertEquals(2, storedList("conversions").length());
        assertEquals(CommonUtils.getClientInfo(context),
                storedList("conversions").getJSONObject(0).getJSONObject("query").getString(ConfigKeys.PARAM_CLIENT_INFO));
    }

    @Test
    public void dataAskedForBeforeStartOrRightAfterItIsAnswered() throws Exception {
        A dl = new A(), conv = new A(), ab = new A();
        // These listeners are registered before init. The first AB listener's answer is never
        // checked, while the dl and conversion calls fail at once for lacking af_status.
        SdkFacade.registerAbTestListener(new A());
        SdkFacade.getUserDlLayerData(Map.of("deep_link_value", "x"), dl);
        SdkFacade.getConversionData("{\"campaign\":\"x\"}", conv);
        assertEquals("fail " + getMessage(90002), dl.get());
        assertEquals("fail " + getMessage(90002), conv.get());
        SdkFacade.initializeDefault(context, "game-1", "key-1");
        // This is registered right after initializeDefault, without waiting for a user id, and is
        // still answered with JSON that starts with the ab field.
        SdkFacade.registerAbTestListener(ab);
        String answer = ab.get();
        assertTrue(answer, answer.startsWith("{\"ab\""));
    }

    @Test
    public void abTestGroupIsKeptAndSentByLaterRequests() throws Exception {
        String id = startSdk();
        A ab = new A();
        SdkFacade.registerAbTestListenerForKey("shop", ab);
        JSONObject answer = new JSONObject(ab.get());
        // The stub keeps groups under the user id and the AB key joined by '|'.
        String group = stored().getJSONObject("abGroups").getString(id + "|shop");
        assertEquals(group, answer.getString("ab"));
        // The group reaches SdkConstants in the background and is then sent as the ab param of
        // later requests, such as the pay layer.
        await("the group kept", () -> group.equals(SdkConstants.abTestGroup));
        assertEquals(group, new PayUserLayerRequest().buildParams().get("ab"));
    }

    @Test
    public void attributionIdsReachStubOnceAndEmptyOnesAreDropped() throws Exception {
        startSdk();
        // The empty and null ids are dropped, so the first stored entries are the real ids, each
        // sent with the app id game-1.
        SdkFacade.setFirebaseId("");
        SdkFacade.setAFId(null);
        SdkFacade.setFirebaseId("fb-1");
        SdkFacade.setAFId("af-1");
        AnalysisController.getInstance().setFcmToken("fcm-1");
        await("the ids", () -> storedList("firebaseIds").length() > 0 && storedList("afids").length() > 0);
        assertTrue(storedList("firebaseIds").get(0).toString().matches(".*fb-1.*game-1.*"));
        assertTrue(storedList("afids").get(0).toString().matches(".*af-1.*game-1.*"));
        // Once af-1 is sent it is remembered, and a new request for it leaves afid out.
        await("the afid kept as sent", () -> !new AfidRequest("af-1").buildParams().containsKey("afid"));
        // The FCM token is kept in preferences.
        assertEquals("fcm-1", PreferenceUtils.getString(StringConfig.PREF_FCM_TOKEN));
    }

    @Test
    public void invalidOrRefusedDataReachOnFailWithItsCode() throws Exception {
        startSdk();
        A conv = new A();
        // Answers are taken in queue order: 90001 must come first, and the 400 refusal of the
        // Organic-only data next.
        SdkFacade.getConversionData(Map.of(), conv);
        SdkFacade.getConversionData("", conv);
        assertEquals("fail " + getMessage(90001), conv.get());
        SdkFacade.getConversionData("{\"af_status\":\"Organic\"}", conv);
        // A refusal by the server reads as the 30001 text, then " : ", then the HTTP status.
        assertEquals("fail " + getMessage(30001) + " : 400", conv.get());

        // This second stub starts with empty storage. It is stopped at the end, since the base
        // class stops only its own server.
        StubServer other = StubServer.start(0); // it knows no user
        System.setProperty(UrlProvider.SERVER_URL_PROPERTY, other.getUrl());
        A pay = new A(), ab = new A();
        SdkFacade.getPayUserLayerData(pay);
        SdkFacade.registerAbTestListener(ab);
        assertEquals("fail " + getMessage(30001) + " : 404", pay.get());
        assertEquals("fail " + getMessage(30001) + " : 404", ab.get());
        other.stop();
    }
}
