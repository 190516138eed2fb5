/*
 * Serves as the base for the SDK's Robolectric tests. Before each test it wipes the static state
 * of the SDK's classes, starts a stub HTTP server on a free port and points the SDK at it through
 * a system property. After each test it stops that server. Subclasses call startSdk to initialise
 * as an app would, then read back what reached the server through stored or storedList. await
 * polls a condition because the SDK works on its own threads, and putAsset lets a test shape the
 * app's assets.
 */
package analysis;

import android.content.Context;
import android.content.res.AssetManager;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.SdkFacade;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;
import com.zaltavik.zflog.ZFLogReport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import analysis.controller.AnalysisController;
import analysis.firebase.store.FirebaseStore;
import app.analysis.sdk.net.url.UrlProvider;
import app.config.ConfigManager;
import app.userdata.SdkConstants;
import report.core.ReportManager;
import stubserver.StubServer;

import static org.junit.Assert.fail;

/**
 * Each test gets a fresh stub server, the SDK pointed at it, and the SDK's process-wide state
 * cleared (Robolectric keeps static fields from one test to the next).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected StubServer server;
    protected Context context;

    @Before
    public void setUpSdkHost() throws Exception {
        // Without this clearing, a test would inherit whatever these classes kept in static fields
        // from the previous test, such as the PreferenceUtils handle.
        for (Class<?> c : new Class<?>[]{AnalysisController.class, ReportManager.class,
                FirebaseStore.class, PreferenceUtils.class, ZFLogReport.class, ConfigManager.class}) {
            clearStatics(c);
        }
        // abTestGroup and sDebugMode live outside the cleared classes, so they are reset by hand.
        // DataRequestsTest waits for abTestGroup to change from this empty value.
        SdkConstants.abTestGroup = "";
        ALYSDKConstant.sDebugMode = false;
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one.
        server = StubServer.start(0);
        // This must be set after the server is up, because the URL includes the chosen port. Tests
        // later swap this property to reach a closed port, a failing path or a second server.
        System.setProperty(UrlProvider.SERVER_URL_PROPERTY, server.getUrl());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts the SDK as an app does and waits until it has a user id.
     */
    protected String startSdk() {
        // The app id and key are fixed values; DataRequestsTest checks that "game-1" appears in
        // what the stub stored.
        SdkFacade.initializeDefault(context, "game-1", "key-1");
        // Init returns before the user id exists, so this is polled, and both null and empty count
        // as not ready yet.
        await("a user id", () -> SdkFacade.getUserId() != null && !SdkFacade.getUserId().isEmpty());
        return SdkFacade.getUserId();
    }

    protected static void await(String what, BooleanSupplier condition) {
        // The wait allows 15 s, polling every 20 ms, so a slow asynchronous step still passes but
        // a hang fails with the name of what was awaited instead of blocking the run.
        long deadline = System.currentTimeMillis() + 15000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                // The exception is wrapped because await declares no checked exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * What the stub server stored, read through its read-only path.
     */
    protected JSONObject stored() {
        // Each call fetches a fresh snapshot, so repeated calls inside await see new arrivals.
        try (InputStream in = new URL(server.getUrl() + "/stub/stored").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected JSONArray storedList(String name) {
        // This returns null when the snapshot has no array under that name.
        return stored().optJSONArray(name);
    }

    /**
     * Gives the app an asset, as its APK would.
     */
    public static void putAsset(Context context, String name, String content) throws Exception {
        // The asset is packed as a zip whose entry sits under assets/, which is the layout
        // AssetManager reads from an added path.
        File zip = File.createTempFile("assets", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/" + name));
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        // addAssetPath is reached by reflection and adds the zip to the app's own AssetManager.
        // ConfigManagerTest relies on a later call with the same name being the content read
        // afterwards.
        AssetManager.class.getMethod("addAssetPath", String.class)
                .invoke(context.getResources().getAssets(), zip.getAbsolutePath());
    }

    protected static void clearStatics(Class<?> c) throws Exception {
        for (Field f : c.getDeclaredFields()) {
            int m = f.getModifiers();
            // Final fields are skipped because they cannot be set. networkListener is left
            // untouched, so whatever it holds carries over from one test to the next.
            if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.getName().equals("networkListener")) {
                continue;
            }
            f.setAccessible(true);
            Class<?> t = f.getType();
            // Only boolean, int and long fields get a typed zero; every other field is set to
            // null.
            Object empty = null;
            if (t == boolean.class) {
                empty = false;
            } else if (t == int.class) {
                empty = 0;
            } else if (t == long.class) {
                empty = 0L;
            }
            f.set(null, empty);
        }
    }
}
