package com.landicorp.android.eptapi.dualscreen;

/** Callbacks of the connection to the dual-screen manager service. */
public interface DSMConnectListener {
    void onReady(Object manager);

    void onDisconnect();

    void onError();
}
