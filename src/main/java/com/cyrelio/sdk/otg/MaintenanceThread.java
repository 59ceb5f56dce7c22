package com.cyrelio.sdk.otg;

import com.cyrelio.sdk.utils.LogUtils;

/**
 * Keeps watch over the USB link while it is connected: every few seconds, when no read is running,
 * it checks the link and drops it when the reader no longer answers the device-info request.
 */
class MaintenanceThread extends Thread {
    static final long PERIOD_MS = 5000;
    final OtgReadClient client;

    MaintenanceThread(OtgReadClient client) {
        super("otg-maintenance");
        this.client = client;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (client.otgState == 2) {
            try {
                Thread.sleep(PERIOD_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (client.otgState != 2 || client.readingIdCard || client.readFlag) {
                continue;
            }
            if (client.checkConAvailable() != 0) {
                return;
            }
            client.mDeviceInfo = null;
            client.getDeviceInfo();
            if (client.mDeviceInfo == null && client.otgState == 2 && !client.readingIdCard && !client.readFlag) {
                LogUtils.w("维护线程: 读卡器无应答，断开OTG");
                client.disconnectOtg();
                return;
            }
        }
    }
}
