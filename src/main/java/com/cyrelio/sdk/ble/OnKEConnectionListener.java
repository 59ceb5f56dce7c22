package com.cyrelio.sdk.ble;

/** GATT link events of the BLE reader: the raw connection state and RSSI readings. */
public interface OnKEConnectionListener {
    void onKEConnectionStateChanged(int newState);

    void onKERssiUpdate(int rssi);
}
