/*
 * Robolectric tests of SdkFacade start-up against the test server from SdkTestBase. Each test
 * checks where the user id, device data and flags end up: listeners, preferences, broadcasts or
 * the server's stored state. restart drops AnalysisController's statics and initializes again with
 * a new server URL set through a system property. The second start therefore reads the same
 * preferences as the first. device reads one user's decoded device data from the server's stored
 * snapshot.
 */
package com.zaltavik.analysis.sdk.api;

import android.content.Intent;
import android.provider.Settings;

import com.zaltavik.analysis.utils.prefs.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Map;

import com.zaltavik.analysis.sdk.api.DataRequestsTest.A;

import analysis.ConfigKeys.StringConfig;
import analysis.SdkTestBase;
import analysis.controller.AnalysisController;
import app.analysis.sdk.net.url.UrlProvider;

import static org.junit.Assert.*;

public class SdkStartTest extends SdkTestBase {

    /** A later start: a new controller, the same preferences. */
    private void restart(String url) throws Exception {
        // The property is set before initialize so the new controller reads it; a path prefix such
        // as /down points the start at an address with no handler behind it.
        System.setProperty(UrlProvider.SERVER_URL_PROPERTY, url);
        // Without clearing these statics, initialize would treat the SDK as started and ignore the
        // call, as the first test shows for a repeated initialize.
        clearStatics(AnalysisController.class);
        A done = new A();
        SdkFacade.initialize(context, "game-1", "key-1", done);
        assertNotNull(done.get());
    }

    private JSONObject device(String userId) {
        // optJSONObject gives null for a missing key, so a user with no stored device data fails
        // with a NullPointerException rather than an assertion.
        return stored().optJSONObject("devices").optJSONObject(userId);
    }

    @Test
    public void startRefreshesOnItsThreadCallsCallbackOnceAndIgnoresSecondStart() throws Exception {
        A calls = new A();
        SdkFacade.initialize(context, "game-1", "key-1", calls);
        // The second call, with other ids and the same callback, must neither replace game-1 as
        // the product id nor call back a second time.
        SdkFacade.initialize(context, "game-2", "key-2", calls);
        assertEquals("analysis_controller", calls.get());
        assertTrue(SdkFacade.isSdkInitialized());
        startSdk();
        // Start-up work runs off the test thread, so the test polls until the context lists a
        // database instead of checking at once.
        await("the events database", () -> context.databaseList().length > 0);
        assertEquals("game-1", SdkFacade.getProductId());
        // Checked last, after start-up work has finished, so a late extra callback from either
        // initialize would already be counted.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void firstStartGivesServersIdToListenersPreferencesAndBroadcast() throws Exception {
        A ids = new A();
        SdkFacade.registGetUserIdListener(ids);
        // initializeDefault takes no callback, so the id is awaited through the listener
        // registered just before.
        SdkFacade.initializeDefault(context, "game-1", "key-1");
        String id = ids.get();
        // The id must be one the server handed out: it appears quoted among the values of the
        // stored users map.
        assertTrue(stored().optJSONObject("users").toString().contains("\"" + id + "\""));
        assertEquals(id, PreferenceUtils.getString(StringConfig.PREF_USER_ID));
        // Robolectric's shadow application records every sent broadcast; the one with the user-id
        // action must be limited to this app's package and carry the same id.
        Intent sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> StringConfig.ACTION_USER_ID.equals(i.getAction())).findFirst().get();
        assertEquals(context.getPackageName(), sent.getPackage());
        assertEquals(id, sent.getStringExtra(StringConfig.EXTRA_USER_ID));
    }

    @Test
    public void customerIdSetBeforeOrAfterStartIsKept() {
        SdkFacade.setCustomerId("c-1");
        startSdk();
        assertEquals("c-1", SdkFacade.getCustomerId());
        SdkFacade.setCustomerId("c-2");
        assertEquals("c-2", SdkFacade.getCustomerId());
        assertEquals("c-2", PreferenceUtils.getString(StringConfig.PREF_CUSTOMER_ID));
    }

    @Test
    public void disabledPrivacySendsOnlyOsVersion() {
        // Disabled before the first start, so even the first registration sends only the OS
        // version; getAccessPrivacyInformation answers true afterwards.
        SdkFacade.disableAccessPrivacyInformation();
        // startSdk returns the new user id, which keys the server's devices map.
        JSONObject sent = device(startSdk());
        assertEquals(1, sent.length());
        assertTrue(sent.has(StringConfig.OS_VERSION));
        assertTrue(SdkFacade.getAccessPrivacyInformation());
    }

    @Test
    public void deviceIdsAnswerTheDevicesValuesStably() {
        // Robolectric lets the test write ANDROID_ID, so getAid is expected to hand back exactly
        // that value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "aid-1");
        startSdk();
        assertEquals("aid-1", SdkFacade.getAid(context));
        String did = SdkFacade.getDid(context);
        String openId = SdkFacade.getOpenId(context);
        assertFalse(did.isEmpty() || openId.isEmpty());
        // Repeated calls must return the same did, and the no-argument getOpenId must equal the
        // context form.
        assertEquals(did, SdkFacade.getDid(context));
        assertEquals(openId, SdkFacade.getOpenId());
    }

    @Test
    public void extrasMergeStayLiveAndClear() {
        // Map.of maps are immutable, so setExtra must copy entries into the SDK's own map;
        // getExtraMap returns that live map, which then sees b overwritten to 3 and the clear.
        SdkFacade.setExtra(Map.of("a", "1", "b", "2"));
        Map<String, String> live = SdkFacade.getExtraMap();
        SdkFacade.setExtra(Map.of("b", "3"));
        assertEquals(Map.of("a", "1", "b", "3"), live);
        SdkFacade.clearExtra();
        assertTrue(live.isEmpty());
    }

    @Test
    public void debugLoggingFollowsMarkerFileAndSwitch() throws Exception {
        // An empty marker file in the external files directory turns debug logging on at start;
        // the switch then turns it off, so only dbg_1 appears under the AnalysisSDK tag.
        new File(context.getExternalFilesDir(null), StringConfig.DEBUG_MARKER_FILE).createNewFile();
        startSdk();
        SdkFacade.logEvent("dbg_1");
        SdkFacade.enalbeDebugMode(false);
        SdkFacade.logEvent("dbg_2");
        String log = ShadowLog.getLogsForTag("AnalysisSDK").toString();
        assertTrue(log.contains("logEvent key: dbg_1"));
        assertFalse(log.contains("logEvent key: dbg_2"));
    }

    @Test
    public void laterStartAnswersFromPreferencesAndSameDeviceGetsSameId() throws Exception {
        String id = startSdk();
        clearStatics(AnalysisController.class);
        A ids = new A();
        SdkFacade.registGetUserIdListener(ids);
        // Nothing answers the user calls under this prefix, so the id can only come from the
        // preferences written by the first start.
        restart(server.getUrl() + "/down");
        assertEquals(id, ids.get());
        assertEquals(id, SdkFacade.getUserId());
        // Blanking the stored id forces a lookup; the server keys users by device, so the same id
        // must come back, possibly after initialize returns, hence the wait.
        PreferenceUtils.putString(StringConfig.PREF_USER_ID, "");
        restart(server.getUrl());
        await("the id again", () -> id.equals(SdkFacade.getUserId()));
    }

    @Test
    public void privacyFlagSurvivesRestart() throws Exception {
        String id = startSdk();
        // Before the switch, the device data holds more fields than the OS version.
        assertTrue(device(id).length() > 1);
        // Disabled after the first start, so the flag must survive restart; the new customer id
        // makes device data go out again, which must then hold the OS version alone.
        SdkFacade.disableAccessPrivacyInformation();
        restart(server.getUrl());
        SdkFacade.setCustomerId("c-2");
        await("device data of the OS version only", () -> device(id).length() == 1);
    }

    @Test
    public void startWithEmptyKeysGoesOnAndRefusedUserIdReachesListenersAsOnFail() throws Exception {
        // every path lands on the short lookup, which answers success false for an unknown device
        System.setProperty(UrlProvider.SERVER_URL_PROPERTY, server.getUrl() + "/v1/user/short?to=");
        A ids = new A();
        SdkFacade.registGetUserIdListener(ids);
        // Empty game id and key with the flag false: start must still complete and count as
        // initialized.
        SdkFacade.initializeWithFlag(context, "", "", false);
        // The refusal reaches the listener as a string starting with fail and a space, not as an
        // exception.
        assertTrue(ids.get().startsWith("fail "));
        assertTrue(SdkFacade.isSdkInitialized());
    }
}
