/*
 * Robolectric tests of ZFLogReport, which sends report events to the server once the SDK has a
 * user id. listen funnels both listener kinds into one list: the outer listener's success and
 * failure, and the report listener's typed messages. Tests assert on that list and on the reports
 * the server keeps. Server URLs are swapped through the system property the SDK reads. The swapped
 * targets include a dead address and a throwaway HTTP server that answers HTML.
 */
package com.zaltavik.zflog;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zaltavik.analysis.sdk.api.SdkFacade;
import com.zaltavik.ext.ZFReporterOuterListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import analysis.SdkTestBase;
import app.analysis.sdk.net.url.UrlProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ZFLogReportTest extends SdkTestBase {

    /**
     * Nothing normally listens on loopback port 1, so connections there are refused and the server
     * is never reached.
     */
    private static final String DEAD_SERVER = "http://127.0.0.1:1";

    /**
     * Listener callbacks arrive on SDK threads while the test thread reads, hence a copy-on-write
     * list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    private void listen() {
        ZFLogReport.setOuterListener(new ZFReporterOuterListener() {
            public void onSuccess() {
                heard.add("onSuccess");
            }

            public void onFail(String msg) {
                heard.add("onFail " + msg);
            }
        });
        // Report-listener messages are kept as type, colon, message, so a result message starts
        // with "result: " followed by the SDK's own text.
        ZFLogReport.registerReportListener((type, msg) -> heard.add(type + ": " + msg));
    }

    private boolean heardStart(String prefix) {
        return heard.stream().anyMatch(s -> s.startsWith(prefix));
    }

    private void networkChanged() {
        // Robolectric queues the broadcast on the main looper; idling it runs the registered
        // connectivity receivers inside this call.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportReachesServerAndListenersHearParamsAndResult() throws Exception {
        String userId = startSdk();
        SdkFacade.setExtra(Collections.singletonMap("report_extra", "vip"));
        listen();
        // true means the report was accepted for sending; the send itself is asynchronous, hence
        // the wait for the result message.
        assertTrue(ZFLogReport.logReport("level_up", "5", "boss"));
        await("the result", () -> heardStart("result: "));
        assertTrue(heard.toString(), heard.contains("onSuccess"));
        // The params message comes first and carries the value 5 in the form "extra_in :5;".
        assertTrue(heard.get(0), heard.get(0).startsWith("params: ") && heard.get(0).contains("extra_in :5;"));
        // The SDK's result text itself begins with "result: ", so the entry shows the prefix twice
        // before the server's JSON answer.
        assertTrue(heard.contains("result: result: {\"message\":\"ok\"}"));
        // Mapping checked here: first argument to suid, third to charge_rate, the extra's value to
        // extra_value, and the current user id to userId.
        JSONObject report = storedList("reports").getJSONObject(0);
        assertEquals("level_up", report.getString("suid"));
        assertEquals(userId, report.getString("userId"));
        assertEquals("boss", report.getString("charge_rate"));
        assertEquals("vip", report.getString("extra_value"));
    }

    @Test
    public void everyLogReportFormReachesServer() throws Exception {
        startSdk();
        HashMap<String, String> extra = new HashMap<>();
        extra.put("lv", "9");
        // Seven overloads with distinct names; keying by suid must give seven entries, so no
        // report was lost or merged.
        assertTrue(ZFLogReport.logReport(context, "g1", "f1", "v", "e"));
        assertTrue(ZFLogReport.logReportWithExtraMap("f2", "v", "e", extra));
        assertTrue(ZFLogReport.logReportWithServer(context, "g3", "f3", "v", "e"));
        assertTrue(ZFLogReport.logReportWithServerAndExtraMap("g4", "f4", "v", "e", extra));
        assertTrue(ZFLogReport.logReportWithServer("g5", "f5", "v", "e"));
        assertTrue(ZFLogReport.logReport(context, "f6", "v", "e"));
        assertTrue(ZFLogReport.logReport("f7", "v", "e"));
        await("7 reports", () -> storedList("reports").length() >= 7);
        JSONArray reports = storedList("reports");
        Map<String, JSONObject> bySuid = new HashMap<>();
        for (int i = 0; i < reports.length(); i++) {
            bySuid.put(reports.getJSONObject(i).getString("suid"), reports.getJSONObject(i));
        }
        assertEquals(bySuid.keySet().toString(), 7, bySuid.size());
        // The WithServer forms take a game id, and g3 to g5 must arrive as game_id.
        for (String n : new String[]{"3", "4", "5"}) {
            assertEquals("g" + n, bySuid.get("f" + n).getString("game_id"));
        }
        // The extra map travels as a JSON string in user_params, so it is parsed again to read lv.
        for (String f : new String[]{"f2", "f4"}) {
            assertEquals("9", new JSONObject(bySuid.get(f).getString("user_params")).getString("lv"));
        }
    }

    @Test
    public void logReportReturnsFalseWithoutStartedSdk() {
        // Without a start, every form answers false at once, including the call with a null
        // context.
        assertFalse(ZFLogReport.logReport("k", "v", "e"));
        assertFalse(ZFLogReport.logReportWithExtraMap("k", "v", "e", new HashMap<>()));
        assertFalse(ZFLogReport.logReportWithServer("g", "k", "v", "e"));
        assertFalse(ZFLogReport.logReportWithServerAndExtraMap("g", "k", "v", "e", new HashMap<>()));
        assertFalse(ZFLogReport.logReport(null, "k", "v", "e"));
    }

    @Test
    public void reportWaitsForUserIdAndIsSentOnceItArrives() throws Exception {
        // Started against the dead address, so the user-id request fails and the report has no id
        // yet.
        System.setProperty(UrlProvider.SERVER_URL_PROPERTY, DEAD_SERVER);
        SdkFacade.initializeDefault(context, "game-1", "key-1");
        listen();
        assertTrue(ZFLogReport.logReport("early", "1", ""));
        // The report is still accepted, and the request listener hears that the user id is
        // missing.
        assertTrue(heard.toString(), heardStart("request: logReportRequest() The userId is not exist"));
        System.setProperty(UrlProvider.SERVER_URL_PROPERTY, server.getUrl());
        // A new customer id restarts the idle user-id request (not the report) until an id comes.
        int[] n = {0};
        await("a user id", () -> {
            SdkFacade.setCustomerId("c" + n[0]++);
            return SdkFacade.getUserId() != null && !SdkFacade.getUserId().isEmpty();
        });
        // The held report goes out once an id exists, and the stored report must carry that id.
        await("onSuccess", () -> heard.contains("onSuccess"));
        JSONObject report = storedList("reports").getJSONObject(0);
        assertEquals("early", report.getString("suid"));
        assertEquals(SdkFacade.getUserId(), report.getString("userId"));
    }

    @Test
    public void refusedReportAndGiveUpAfterRetriesReachOnFail() throws Exception {
        startSdk();
        listen();
        // An empty suid is refused by the server, and its raw JSON answer, starting with refused,
        // reaches onFail.
        ZFLogReport.logReport("", "1", "");
        await("the refusal", () -> heardStart("onFail "));
        assertTrue(heard.toString(), heardStart("onFail {\"message\":\"refused"));
        heard.clear();
        // Second case: from here on the server cannot be reached.
        System.setProperty(UrlProvider.SERVER_URL_PROPERTY, DEAD_SERVER);
        ZFLogReport.logReport("lost", "1", "");
        // Each poll sends a connectivity broadcast, which prompts another attempt; once retries
        // run out, onFail gets retry exhausted and no report is stored.
        await("the give-up", () -> {
            networkChanged();
            return heardStart("onFail ");
        });
        assertEquals("onFail {\"message\":\"retry exhausted\"}",
                heard.stream().filter(s -> s.startsWith("onFail")).findFirst().get());
        assertEquals(0, storedList("reports").length());
    }

    @Test
    public void answerThatIsNoJsonReachesOnFail() throws Exception {
        startSdk();
        listen();
        // A second server on a free port answers 200 with an HTML body, which is not JSON.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", ex -> {
            byte[] html = "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, html.length);
            ex.getResponseBody().write(html);
            ex.close();
        });
        page.start();
        System.setProperty(UrlProvider.SERVER_URL_PROPERTY, "http://127.0.0.1:" + page.getAddress().getPort());
        ZFLogReport.logReport("page", "1", "");
        await("the result", () -> heardStart("result: "));
        // Stopped only after the result arrived, so the SDK has already read the whole answer.
        page.stop(0);
        // The HTML text reaches onFail unchanged.
        assertTrue(heard.toString(), heard.contains("onFail <html>busy</html>"));
    }
}
