/*
 * Waits for one "BarcodeResultAction" broadcast and turns it into a single BarcodeCallback call. A
 * main-thread timer can end the wait first. Either path goes through finish, which marks the wait
 * done, stops the timer and unregisters the receiver, so the callback is called at most once.
 */
package com.renletro.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.renletro.callback.BarcodeCallback;
import com.renletro.emv.config.EmvSettings;
import com.renletro.language.LanguageUtils;

/**
 * Waits for one "BarcodeResultAction" broadcast (extra "code", or "error" when there is no code),
 * hands it to the callback and unregisters itself. After EmvSettings.timeout seconds (0 = no
 * limit) it gives up with an error instead.
 */
public class BarcodeReceiver extends BroadcastReceiver {
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_ERROR = "error";

    public final BarcodeCallback callback;
    public final Context context;
    /**
     * On the main looper, so the timeout runs on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first finish; any later broadcast or timeout is ignored.
     */
    public boolean done;

    public final Runnable timeoutRunnable = new Runnable() {
        public void run() {
            finish(null, LanguageUtils.getInstance().selectText("扫码超时", "Scan timed out"));
        }
    };

    public BarcodeReceiver(BarcodeCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
        long timeout = EmvSettings.getInstance().timeout;
        // Seconds to ms, e.g. a timeout of 30 posts the runnable after 30000 ms; 0 posts nothing.
        if (timeout > 0)
            handler.postDelayed(timeoutRunnable, timeout * 1000);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        finish(intent.getStringExtra(EXTRA_CODE), intent.getStringExtra(EXTRA_ERROR));
    }

    /**
     * synchronized together with done means that a timeout racing a broadcast produces only one
     * callback.
     */
    public final synchronized void finish(String code, String error) {
        if (done)
            return;
        done = true;
        handler.removeCallbacks(timeoutRunnable);
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            // never registered
        }
        // A code wins over an error; with neither extra the scan counts as cancelled.
        if (code != null)
            callback.onSuccess(code);
        else
            callback.onError(error != null ? error : LanguageUtils.getInstance().selectText("扫码取消", "Scan cancelled"));
    }
}
