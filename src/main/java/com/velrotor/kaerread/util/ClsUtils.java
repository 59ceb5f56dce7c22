package com.velrotor.kaerread.util;

import android.bluetooth.BluetoothDevice;

/**
 * Reflective access to BluetoothDevice pairing calls.
 */
public class ClsUtils {

    /** Sets the pairing PIN of dev through btClass's setPin(byte[]); returns what that call returns. */
    public static boolean setPin(Class<?> btClass, BluetoothDevice dev, String pin) throws Exception {
        Object result = btClass.getMethod("setPin", byte[].class).invoke(dev, pin.getBytes());
        return Boolean.TRUE.equals(result);
    }
}
