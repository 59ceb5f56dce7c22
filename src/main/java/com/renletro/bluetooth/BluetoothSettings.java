package com.renletro.bluetooth;

/**
 * Reader-wide switches. secure: card data comes encrypted with the raw key (rawHex).
 */
public class BluetoothSettings {
    public static final BluetoothSettings INSTANCE = new BluetoothSettings();

    public boolean secure;

    public boolean isSecure() {
        return secure;
    }
}
