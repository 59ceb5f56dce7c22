package com.cyrelio.sdk.otg;

import com.cyrelio.sdk.utils.LogUtils;

/**
 * Read watchdog posted on the main handler: when it runs, the read it guards has taken too long,
 * so the read state is cleared and the waiting caller released.
 */
class PendingTask implements Runnable {
    final OtgReadClient client;

    PendingTask(OtgReadClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        LogUtils.w("读卡超时");
        client.readingIdCard = false;
        client.cancelLatch();
    }
}
