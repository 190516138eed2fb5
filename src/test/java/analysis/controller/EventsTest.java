/*
 * Checks end to end that logged events travel from the SDK's SQLite events table to the stub
 * server and leave the table empty. rows counts table rows directly, events groups what the stub
 * stored by key, and awaitSent combines both while repeatedly asking for a sync. The tests cover
 * the fields sent for each logging call, per-key switches from a config JSON and their reload on a
 * restart, key validation, the pre-start buffer and its overflow, and a failed upload that is sent
 * later.
 */
package analysis.controller;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zaltavik.analysis.sdk.api.SdkFacade;
import com.zaltavik.analysis.utils.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import analysis.ConfigKeys;
import analysis.SdkTestBase;
import app.analysis.sdk.net.url.UrlProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EventsTest extends SdkTestBase {

    /** Rows of the events table matching where; -1 while the table cannot be read. */
    private long rows(String where) {
        // The file name is a fixed prefix, the package key and ".db", which is the name the test
        // expects the SDK to write.
        String name = ConfigKeys.StringConfig.DB_NAME_PREFIX + CommonUtils.getPackageKey(context) + ".db";
        // The database is opened read-only and closed after each count, so nothing stays open
        // between polls.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(name).getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.longForQuery(db, "SELECT count(*) FROM "
                    + ConfigKeys.StringConfig.EVENT_TABLE + " WHERE " + where, null);
        } catch (Exception e) {
            // Any failure, such as the file or table not existing before the first insert, becomes
            // -1. Since -1 never equals 0, awaitSent keeps waiting.
            return -1;
        }
    }

    private Map<String, List<JSONObject>> events() {
        // Each key maps to all its stored events in arrival order, so a key sent twice shows up as
        // a list of two and one() can assert exactly one.
        Map<String, List<JSONObject>> byKey = new HashMap<>();
        JSONArray all = storedList("events");
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.optJSONObject(i);
            // optString gives "" for a missing key, so such events are grouped under the empty
            // key.
            byKey.computeIfAbsent(e.optString("key"), k -> new ArrayList<>()).add(e);
        }
        return byKey;
    }

    /**
     * Waits until the keys reached the stub and no row is left. The sync of an insert that comes
     * within 12 ms of the last one is dropped as written, so this asks for one as it waits.
     */
    private Map<String, List<JSONObject>> awaitSent(String... keys) {
        await("events " + Arrays.toString(keys) + " sent", () -> {
            // A sync is asked for on each poll, about every 20 ms. That spacing is wider than the
            // 12 ms window, so not every request is dropped.
            AnalysisController.getInstance().requestSync("test");
            // rows("1") counts every row. An event the stub already has but whose row is still
            // present does not yet count as done.
            return events().keySet().containsAll(Arrays.asList(keys)) && rows("1") == 0;
        });
        return events();
    }

    private static JSONObject one(Map<String, List<JSONObject>> events, String key) {
        // Exactly one stored copy shows the row was not sent again by a later sync.
        assertEquals(key, 1, events.get(key).size());
        return events.get(key).get(0);
    }

    @Test
    public void loggedEventsReachServerWithUserIdAndDecodedValuesAndLeaveNoRows() throws Exception {
        String userId = startSdk();
        SdkFacade.logEvent("level_start");
        SdkFacade.logEventWithValue("pay_gems", "120");
        SdkFacade.logEventWithMap("ad_shown", Collections.singletonMap("slot", "home"));
        SdkFacade.logEventWithList("loot", Arrays.asList(Collections.singletonMap("a", "1"),
                Collections.singletonMap("b", "2")));
        SdkFacade.count("pay_click");
        // This explicit session event comes on top of the one sent at startup, hence the wait
        // below for two session_start entries.
        SdkFacade.sendSessionEvent();

        await("two session starts", () -> events().getOrDefault("session_start", List.of()).size() >= 2);
        Map<String, List<JSONObject>> sent = awaitSent("level_start", "pay_gems", "ad_shown", "loot", "pay_click");
        // Each row holds the key, the expected type and the expected value. A plain event has type
        // 3 and an empty value, a value event has type 4 and carries its value, map and list
        // events have type 5 with the maps as a JSON array (a single map becomes a one-item
        // array), and a count has type 6 with value 1.
        String[][] expected = {{"level_start", "3", ""}, {"pay_gems", "4", "120"},
                {"ad_shown", "5", "[{\"slot\":\"home\"}]"}, {"loot", "5", "[{\"a\":\"1\"},{\"b\":\"2\"}]"},
                {"pay_click", "6", "1"}};
        for (String[] x : expected) {
            JSONObject e = one(sent, x[0]);
            assertEquals(x[0], userId, e.getString("userId"));
            assertEquals(x[0], Integer.parseInt(x[1]), e.getInt("type"));
            assertEquals(x[0], x[2], e.getString("value"));
            // The date is compared with CommonUtils.getDate as it reads at assert time.
            assertEquals(x[0], CommonUtils.getDate(), e.getString("date"));
        }
        // The second session_start's value is a millisecond timestamp. Being within 60 s of now
        // shows it was filled in, not left empty or zero.
        String session = sent.get("session_start").get(1).getString("value");
        assertTrue(session, Math.abs(Long.parseLong(session) - System.currentTimeMillis()) < 60000L);
    }

    @Test
    public void switchedOffKeysAreNotLoggedAndSwitchesReturnOnNextStart() throws Exception {
        startSdk();
        // In this version 2 config, enabled "0" switches a key off, and an entry with no enabled
        // field counts as off too. "1" and keys not listed at all stay on.
        AnalysisController.getInstance().applyConfigJson("{\"version\":\"2\",\"switches\":{"
                + "\"k_off\":{\"enabled\":\"0\"},\"k_none\":{},\"k_on\":{\"enabled\":\"1\"}}}");
        // All three logging styles are tried on the off keys, so the switch is shown to gate each
        // of them.
        for (String key : new String[]{"k_off", "k_none"}) {
            SdkFacade.logEvent(key);
            SdkFacade.logEventWithValue(key, "v");
            SdkFacade.count(key);
        }
        SdkFacade.logEvent("k_on");
        SdkFacade.logEvent("k_free");
        Map<String, List<JSONObject>> sent = awaitSent("k_on", "k_free");
        // Absence is checked only after k_on and k_free arrived and the table emptied, so the off
        // keys had the same chance to be sent.
        assertFalse(sent.keySet().toString(), sent.containsKey("k_off") || sent.containsKey("k_none"));

        // The next start: a fresh controller reads the stored config file back.
        java.lang.reflect.Field instance = AnalysisController.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Only sInstance is cleared, so the switches can come back only from what the controller
        // stored.
        instance.set(null, null);
        startSdk();
        AnalysisController controller = AnalysisController.getInstance();
        // This is awaited because the stored config is applied after startSdk returns; until then,
        // k_off can still read as enabled.
        await("stored switches applied", () -> !controller.isKeyEnabled("k_off"));
        assertFalse(controller.isKeyEnabled("k_none"));
        assertTrue(controller.isKeyEnabled("k_on"));
        assertTrue(controller.isKeyEnabled("k_free"));
    }

    @Test
    public void invalidKeysAreDroppedAndPrintableKeysUpTo128CharsKept() {
        startSdk();
        // Exactly 128 'k's is the longest key expected to pass; appending one more character makes
        // the 129-char key below, which is dropped.
        String k128 = String.join("", Collections.nCopies(128, "k"));
        // Each of the next keys breaks a rule: empty, null, 129 chars, a tab, the non-ASCII é, and
        // the DEL control character. A leading space and a tilde are kept.
        SdkFacade.logEvent("");
        SdkFacade.logEvent(null);
        SdkFacade.logEvent(k128 + "k");
        SdkFacade.logEventWithValue("tab\tkey", "v");
        SdkFacade.count("caf\u00e9");
        SdkFacade.logEventWithMap("del\u007f", Collections.singletonMap("a", "b"));
        SdkFacade.logEvent(k128);
        SdkFacade.logEvent(" sp~ace");
        // Waiting for the two valid keys and an empty table means the invalid keys had their
        // chance to be sent too.
        Map<String, List<JSONObject>> sent = awaitSent(k128, " sp~ace");
        // "null" is checked as well, so a null key is not stored under its string form either.
        for (String key : new String[]{"", "null", k128 + "k", "tab\tkey", "caf\u00e9", "del\u007f"}) {
            assertFalse(key, sent.containsKey(key));
        }
    }

    @Test
    public void eventsLoggedBeforeStartAreSentAfterItInOrderAndTheBufferDropsItsOldest() {
        // These 520 events are logged before init, so they go to the pre-start buffer rather than
        // the table.
        for (int i = 0; i < 520; i++) {
            SdkFacade.logEvent("pre_" + i);
        }
        startSdk();
        // pre_519 is the newest event; once it arrives and the table is empty, the whole buffer
        // has been flushed.
        awaitSent("pre_519");
        List<String> pre = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        JSONArray all = storedList("events");
        for (int i = 0; i < all.length(); i++) {
            String key = all.optJSONObject(i).optString("key");
            if (key.startsWith("pre_")) {
                pre.add(key);
            }
        }
        // The buffer takes 513 events; the 514th drops the 7 oldest.
        for (int i = 7; i < 520; i++) {
            expected.add("pre_" + i);
        }
        // Comparing whole lists checks the logging order and also that no pre_ key arrived twice.
        assertEquals(expected, pre);
    }

    @Test
    public void failedUploadRaisesFailtimeAndTheRowIsSentOnALaterSync() throws Exception {
        startSdk();
        // The startup session event goes out first, so the later row counts see only this test's
        // own events.
        awaitSent("session_start");
        int closedPort;
        // Binding port 0 and then closing the socket gives a port with nothing listening, so
        // uploads there fail on connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(UrlProvider.SERVER_URL_PROPERTY, "http://127.0.0.1:" + closedPort);
        SdkFacade.logEvent("lost_1");
        // The failed upload leaves lost_1's row in the table with sendState '1' and a failtime of
        // 1 or more, instead of deleting it.
        await("failtime raised", () -> rows("key='lost_1' AND sendState='1' AND failtime>=1") == 1);
        // The stub never saw lost_1, because the upload went to the closed port.
        assertFalse(events().containsKey("lost_1"));

        System.setProperty(UrlProvider.SERVER_URL_PROPERTY, server.getUrl());
        SdkFacade.logEvent("lost_2");
        // lost_2's own insert asks for the sync that sends both.
        await("lost_1 and lost_2 sent", () -> events().keySet().containsAll(Arrays.asList("lost_1", "lost_2")));
        // lost_1 must arrive exactly once, even though its upload was attempted twice.
        one(events(), "lost_1");
    }
}
