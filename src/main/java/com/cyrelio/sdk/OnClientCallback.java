package com.cyrelio.sdk;

/**
 * Events of a reader client: a read starts (flag = start time), read progress in percent, and the
 * server link state.
 */
public interface OnClientCallback {
    void preExcute(long flag);

    void updateProgress(int pro);

    void onConnectChange(int stat);
}
