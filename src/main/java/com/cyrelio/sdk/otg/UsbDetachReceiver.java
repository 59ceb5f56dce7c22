/*
 * Receiver that OtgReadClient registers for USB detach broadcasts; every broadcast it receives
 * ends the reader connection through disconnectOtg.
 */
package com.cyrelio.sdk.otg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyrelio.sdk.utils.LogUtils;

class UsbDetachReceiver extends BroadcastReceiver {
    final OtgReadClient client;

    UsbDetachReceiver(OtgReadClient client) {
        super();
        this.client = client;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.i("mUsbReceiver : " + intent.getAction());
        client.disconnectOtg();
    }
}
