/*
 * Checks rules shared by the SDK's HTTP requests against the stub. It covers how many retries each
 * kind makes before failing, and that without a network they fail at once with code 10004. It also
 * checks that id requests started before init end and can be restarted, and how layer requests
 * sign their params. outcome turns a listener-based request into a blocking answer string.
 */
package app.request;

import android.net.ConnectivityManager;

import com.zaltavik.analysis.basicdata.abtest.AbTestRequest;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerRequest;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerRequest;
import com.zaltavik.analysis.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import analysis.SdkTestBase;
import app.analysis.sdk.net.url.UrlProvider;
import app.network.request.AfidRequest;
import app.params.device.DeviceParamProvider;
import app.userdata.RequestListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RequestRulesTest extends SdkTestBase {

    /** What a request started with this listener hears first. */
    private static String outcome(Consumer<RequestListener> start) throws InterruptedException {
        // A queue is used because the listener is called on another thread. poll waits up to 15 s
        // and returns null on timeout, which then fails the equality check.
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        start.accept(new RequestListener() {
            public void onHttpRequestCompleted(String result, int code) {
                // Success is recorded as "completed" plus the code, so it never equals a failure
                // string.
                heard.add("completed " + code);
            }

            public void onHttpRequestFailed(String message, int code) {
                // A failure is recorded as code, space, message. The HTTP failures below carry an
                // empty message, giving for example "404 ".
                heard.add(code + " " + message);
            }
        });
        return heard.poll(15, TimeUnit.SECONDS);
    }

    @Test
    public void failingRequestsRetryToTheirLimitButWithoutNetworkStopAtOnceWith10004() throws Exception {
        startSdk();
        // Under /gone the stub rejects every request: the pay layer with 405 and the others with
        // 404, as asserted below.
        System.setProperty(UrlProvider.SERVER_URL_PROPERTY, server.getUrl() + "/gone");
        PayUserLayerRequest pay = new PayUserLayerRequest();
        DeviceParamProvider device = new DeviceParamProvider();
        AbTestRequest ab = new AbTestRequest("k");
        // outcome receives only the final failure, after all retries.
        assertEquals("405 ", outcome(l -> { pay.setListener(l); pay.start(); }));
        assertEquals("404 ", outcome(l -> { device.setListener(l); device.start(); }));
        assertEquals("404 ", outcome(l -> { ab.setListener(l); ab.start(); }));
        // The retry counts after giving up are 3 for the pay and AB requests and 6 for the device
        // params.
        assertEquals(3, pay.getRetryCount());
        assertEquals(6, device.getRetryCount());
        assertEquals(3, ab.getRetryCount());
        AfidRequest afid = new AfidRequest("af-2");
        assertEquals("404 ", outcome(l -> { afid.setListener(l); afid.start(); }));
        // A failed afid still appears in a new request's params, so it will be sent again. In
        // DataRequestsTest, a successfully sent afid drops out instead.
        assertTrue("a failed afid is not kept as sent", new AfidRequest("af-2").buildParams().containsKey("afid"));

        // From here on there is no network, so failures come at once with code 10004 and its
        // message.
        Shadows.shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        PayUserLayerRequest pay2 = new PayUserLayerRequest();
        AbTestRequest ab2 = new AbTestRequest("k");
        assertEquals("10004 no network", outcome(l -> { pay2.setListener(l); pay2.start(); }));
        assertEquals("10004 no network", outcome(l -> { ab2.setListener(l); ab2.start(); }));
        // A total of zero shows that neither request retried.
        assertEquals(0, pay2.getRetryCount() + ab2.getRetryCount());
    }

    @Test
    public void idRequestsStartedBeforeTheSdkEndAndCanStartAgainAfterIt() {
        // These are created and started before any init, and must end without sending.
        AfidRequest afid = new AfidRequest("af-0");
        FirebaseIdRequest firebase = new FirebaseIdRequest("fb-0");
        afid.start();
        firebase.start();
        // isRunning turning false shows each request finished rather than waiting for init.
        await("both to end unsent", () -> !afid.isRunning() && !firebase.isRunning());
        startSdk();
        // The same instances, restarted after init, each reach the stub once.
        afid.start();
        firebase.start();
        await("both at the server", () -> storedList("afids").length() == 1 && storedList("firebaseIds").length() == 1);
    }

    @Test
    public void layerSignCoversSortedParamsWithoutSignAndNetAlsoWhenRebuiltForRetry() {
        startSdk();
        for (BaseRequest layer : new BaseRequest[]{new PayUserLayerRequest(), new UserAdLayerRequest()}) {
            // Each request builds its params twice. The second build runs with net already put, as
            // a retry's rebuild would, and its sign must still leave net out.
            for (int build = 0; build < 2; build++) {
                // TreeMap sorts the params by key, which is the order the sign is checked over.
                Map<String, String> p = new TreeMap<>(layer.buildParams());
                String sign = p.remove("sign");
                p.remove("net");
                StringBuilder text = new StringBuilder();
                // Every pair ends with '&', so the secret_key pair follows straight after, as in
                // "a=1&b=2&" then secret_key.
                p.forEach((k, v) -> text.append(k).append('=').append(v).append('&'));
                // The expected sign is CommonUtils.digest of that text, upper-cased.
                assertEquals("build " + build, CommonUtils.digest(text + "secret_key=analysis-layer-secret").toUpperCase(), sign);
                layer.putParam("net", "wifi"); // as the request adds it before sending
            }
        }
    }
}
