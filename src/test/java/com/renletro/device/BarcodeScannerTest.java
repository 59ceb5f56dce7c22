/*
 * Drives BarcodeScanner through its three routes under Robolectric: ScanActivity, ZbarScanActivity
 * and, when system properties enable it, a SPECIAL_SCAN broadcast to the system scan service. The
 * callback appends every outcome to results as "code …" or "error …". The tests then check that
 * exactly one outcome reaches the caller, whether by decode, cancel or timeout, and that bad
 * arguments throw before anything is started.
 */
package com.renletro.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.renletro.callback.BarcodeCallback;
import com.renletro.scan.ScanActivity;
import com.renletro.zbar.ZbarScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = Shadows.shadowOf(app);
    /**
     * Records callbacks in arrival order so a test can check both what arrived and how many times.
     */
    final List<String> results = new ArrayList<>();
    final BarcodeCallback callback = new BarcodeCallback() {
        public void onSuccess(String code) {
            results.add("code " + code);
        }

        public void onError(String message) {
            results.add("error " + message);
        }
    };

    @Test
    public void scanActivityResultReachesTheCallerOnce() throws Exception {
        // The 30 passed here is outlived by the 31 s idle below, so the timeout would have fired
        // if it were still armed.
        new BarcodeScanner(app).startScan(30, callback);
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
        // Building the activity from the started intent gives it the scanner's extras; onDecoded's
        // result reaches the callback only once the main looper runs.
        ScanActivity screen = Robolectric.buildActivity(ScanActivity.class, started).setup().get();
        screen.onDecoded("6901234567892");
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("code 6901234567892"), results);
        // After the first result the scanner has unregistered its receiver, which is why the later
        // broadcast goes nowhere.
        assertTrue(shadowApp.getRegisteredReceivers().isEmpty());
        // A later result or the old timeout no longer reaches the caller.
        app.sendBroadcast(new Intent("BarcodeResultAction").putExtra("code", "again"));
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals(1, results.size());
    }

    @Test
    public void zbarScreenClosedWithoutResultIsACancel() throws Exception {
        // Destroying the zbar screen without a decode reports "error cancel".
        new BarcodeScanner(app).startScanZbar(0, callback);
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals(ZbarScanActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(ZbarScanActivity.class, started).setup().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("error cancel"), results);
    }

    @Test
    public void systemScanServiceIsAskedByBroadcastAndTimesOut() throws Exception {
        // These properties send startScan to the system service with special type 3 instead of
        // starting an activity; the type travels as an extra on the last broadcast sent.
        ShadowSystemProperties.override("ro.scan.ifscanservicesupport", "true");
        ShadowSystemProperties.override("ro.scan.ifusespecialscan", "true");
        ShadowSystemProperties.override("ro.scan.specialscantype", "3");
        new BarcodeScanner(app).startScan(2, callback);
        assertNull(shadowApp.getNextStartedActivity());
        List<Intent> sent = shadowApp.getBroadcastIntents();
        Intent ask = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.SPECIAL_SCAN", ask.getAction());
        assertEquals("3", ask.getStringExtra("ro.scan.specialscantype"));
        // The timeout is 2 s: after 1 s nothing has arrived, and after 2 s a single error has.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(results.isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, results.size());
        assertTrue(results.get(0).startsWith("error "));
    }

    @Test
    public void argumentsAreChecked() {
        // Reuses SerialPort2Test.expectFailure; each message must name the bad argument, and the
        // lambdas return null to fit Call.
        SerialPort2Test.expectFailure(() -> { new BarcodeScanner(app).startScan(-1, callback); return null; }, "timeout");
        SerialPort2Test.expectFailure(() -> { new BarcodeScanner(app).startScanZbar(5, null); return null; }, "barcodeCallBack");
        assertNull(shadowApp.getNextStartedActivity());
    }
}
