package com.cyrelio.sdk.bt;

/** State of the Bluetooth reader link: the outcome of connectBt and the loss of an open link. */
public interface OnBluetoothListener {
    void connectResult(boolean connectResult);

    void connectionLost();
}
