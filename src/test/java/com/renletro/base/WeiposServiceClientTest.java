/*
 * Tests WeiposServiceClient's binding to the service. The cases are a connection that reports the
 * version and service objects, reconnection after the service dies, retries that end in an error
 * when binding is impossible, and a null context. Each callback event is recorded as a string in a
 * shared list, and onInitOk tags whether it ran on the main looper. awaitEvents alternates idling
 * the main looper with short sleeps, so callbacks posted from other threads get delivered.
 */
package com.renletro.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.renletro.api.WeiposClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.WeiposServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class WeiposServiceClientTest {
    /**
     * A copy-on-write list lets callbacks append from any thread while the test thread reads it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final WeiposClient.Callback callback = new WeiposClient.Callback() {
        public void onInitOk() {
            // The "@main" suffix lets the assertions check that the success callback runs on the
            // main thread.
            events.add("ok" + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : ""));
        }

        public void onError(String message) {
            events.add("error " + message);
        }

        public void onDestroy() {
            events.add("destroy");
        }
    };

    void awaitEvents(int n) throws InterruptedException {
        // This allows at most 200 rounds of 10 ms, about 2 s, and returns early once n events
        // exist. It does not fail on timeout; the assertion that follows does.
        for (int i = 0; i < 200 && events.size() < n; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void connectsGivesVersionAndServicesAndReconnectsAfterDeath() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WeiposServiceStandIn service = new WeiposServiceStandIn("2.3.1");
        service.install(app);
        // Clearing the static instance makes getInstance build a fresh client, not one left over
        // from an earlier test.
        WeiposServiceClient.instance = null;
        WeiposClient client = WeiposServiceClient.getInstance();
        assertNull(client.getVersion());

        client.init(app, callback);
        awaitEvents(1);
        assertEquals(List.of("ok@main"), events);
        assertEquals("2.3.1", client.getVersion());
        assertTrue(client.getPrinter() instanceof BaseLocalService);
        assertTrue(client.getCardReader() instanceof BaseScanner);

        // The callback given to init still hears of the new connection after the service dies.
        assertEquals(1, service.die());
        // Three events are expected: the first ok, a destroy when the service dies, then a second
        // ok after reconnecting.
        awaitEvents(3);
        assertEquals(List.of("ok@main", "destroy", "ok@main"), events);
        assertEquals("2.3.1", client.getVersion());
    }

    @Test
    public void serviceAbsentReportsErrorAfterRetries() {
        Application app = RuntimeEnvironment.getApplication();
        // Makes any bind for the service's action fail.
        Shadows.shadowOf(app).declareActionUnbindable(WeiposServiceStandIn.ACTION);
        WeiposServiceClient client = new WeiposServiceClient();
        client.init(app, callback);
        assertEquals(0, client.state);
        // No error has arrived after 449 s of looper time, and one arrives by 451 s, which pins
        // when the retries give up.
        ShadowLooper.idleMainLooper(449, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(events.isEmpty());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("error "));
        assertNull(client.getVersion());
    }

    @Test
    public void nullContextIsReported() {
        // A null context is reported through onError once the looper runs, not thrown from init.
        new WeiposServiceClient().init(null, callback);
        ShadowLooper.idleMainLooper();
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("error "));
    }
}
