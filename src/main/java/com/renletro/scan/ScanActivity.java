package com.renletro.scan;

import android.app.Activity;
import android.content.Intent;

import com.renletro.device.BarcodeReceiver;

/**
 * The local scan screen that BarcodeScanner starts when the device has no scan service. It sends
 * its outcome as the "BarcodeResultAction" broadcast that BarcodeReceiver waits for: the decoded
 * text through {@link #onDecoded}, or a cancel when it closes without one.
 */
public class ScanActivity extends Activity {
    public boolean sent;

    public void onDecoded(String code) {
        sendResult(BarcodeReceiver.EXTRA_CODE, code);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (!sent)
            sendResult(BarcodeReceiver.EXTRA_ERROR, "cancel");
        super.onDestroy();
    }

    public final void sendResult(String extra, String value) {
        sent = true;
        Intent intent = new Intent("BarcodeResultAction");
        intent.setPackage(getPackageName());
        intent.putExtra(extra, value);
        sendBroadcast(intent);
    }
}
