/*
 * Checks Request against a stub push server that is started before and stopped after each test.
 * The tests cover the asynchronous call, whose callbacks arrive on the main looper. They also
 * cover how execute turns error bodies into errors and how a refused connection is retried with
 * waits that double. Each test posts a device to the same "/device" path.
 */
package re.notifica.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PushApiServer;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    private final PushApiServer server = new PushApiServer();

    @Before
    public void start() throws IOException {
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    private Request postDevice(Boolean secure, JSONObject device, Callback callback) throws Exception {
        return new Request(new URL(server.url() + "/device"), "POST", secure, device, callback);
    }

    @Test
    public void callPostsTheDeviceWithTheAppKeysAndTellsTheCallback() throws Exception {
        final List<Response> heard = new ArrayList<>();
        postDevice(true, new JSONObject().put("deviceID", "a1").put("userID", "7"), new Callback() {
            @Override
            public void onStart() {
                // onStart records a null marker, so a null at index 0 proves it ran before
                // onCompleted.
                heard.add(null);
            }

            @Override
            public void onCompleted(Response response) {
                heard.add(response);
            }
        }).call();
        // call() returns before the response, and callbacks are posted to the main looper. The
        // loop sleeps 10 ms and idles that looper, up to 500 times (about 5 s), until both
        // callbacks have arrived.
        for (int i = 0; i < 500 && heard.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(heard.get(0));
        assertNull(heard.get(1).getError());
        assertEquals(201, heard.get(1).getResponseCode());
        assertEquals("a1", heard.get(1).getResponseData().getString("deviceID"));
        // The server already holds one device (see the size of 1 below), so the posted one is at
        // index 1.
        assertEquals("7", server.devices().get(1).get("userID"));
    }

    @Test
    public void theServersErrorBodyBecomesTheError() throws Exception {
        // An unsecured request is answered with 403 and a message body, and both become the error.
        Response unsigned = postDevice(false, new JSONObject().put("deviceID", "a1"), null).execute();
        assertEquals("Invalid application key or secret", unsigned.getError().getMessage());
        assertEquals(403, unsigned.getError().getCode());
        // A body without deviceID is refused with 400. Neither refused post is stored.
        assertEquals(400, postDevice(true, new JSONObject().put("userID", "7"), null).execute().getError().getCode());
        assertEquals(1, server.devices().size());
    }

    @Test
    public void aRefusedConnectionIsRetried() throws Exception {
        server.stop();
        Response response = new Request(new URL(server.url() + "/device"), "POST", true, new JSONObject().put("deviceID", "a1"), null) {
            @Override
            protected void waitForRetry() {
                try {
                    server.start();
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        }.execute();
        assertEquals(201, response.getResponseCode());
        assertEquals(2, server.devices().size());
    }

    @Test
    public void failingEveryRetryIsANetworkError() throws Exception {
        server.stop();
        long before = SystemClock.uptimeMillis();
        Response response = postDevice(true, new JSONObject().put("deviceID", "a1"), null).execute();
        assertEquals("Network error", response.getError().getMessage());
        // With the server down the whole time, the waits double from 1000 ms: 1000 + 2000 + 4000 +
        // 8000 + 16000 = 31000 ms, measured exactly on the uptime clock.
        assertEquals(1000 + 2000 + 4000 + 8000 + 16000, SystemClock.uptimeMillis() - before);
    }
}
