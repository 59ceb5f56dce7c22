// Test helper: a JS callback that keeps what a module hands to JS.
package host;

import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import static org.junit.Assert.assertTrue;

public class Cb implements UniJSCallback {
    public final List<Object> got = new CopyOnWriteArrayList<>();

    @Override
    public void invoke(Object data) {
        got.add(data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        got.add(data);
    }

    /** Idles the main looper until the n-th result came (at most 20 s); that result. */
    public Object await(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (got.size() < n && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertTrue("no callback", got.size() >= n);
        return got.get(n - 1);
    }

    /** An activity on a phone with NFC, switched on. */
    public static android.app.Activity nfcActivity() {
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        org.robolectric.Shadows.shadowOf(activity.getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(true);
        org.robolectric.Shadows.shadowOf(android.nfc.NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        return activity;
    }
}
