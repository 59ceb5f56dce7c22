package com.renletro.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import com.renletro.device2.BtDevice;
import com.renletro.protocol.BleError;

/**
 * Adds connect start, success, failure and disconnect callbacks to the platform GATT callback.
 * Subclasses must implement all four.
 */
public abstract class BleCallback extends BluetoothGattCallback {
    /**
     * 连接成功，服务已发现
     */
    public abstract void onConnectSuccess(BtDevice btDevice, BluetoothGatt gatt, int status);

    public abstract void onStartConnect();

    /**
     * 蓝牙连接断开的回调
     */
    public abstract void onDisconnected(boolean isActiveDisconnect, BtDevice btDevice, BluetoothGatt gatt, int status);

    /**
     * 连接失败，原因为BleError
     */
    public abstract void onConnectFail(BtDevice btDevice, BleError exception);
}
