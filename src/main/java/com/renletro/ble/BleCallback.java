package com.renletro.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import com.renletro.device2.BtDevice;
import com.renletro.protocol.BleError;

/**
 * Adds scan, start, link-state and BleError callbacks to the platform GATT callback. Subclasses
 * must implement all four.
 */
public abstract class BleCallback extends BluetoothGattCallback {
    /**
     * 扫描结果回调
     */
    public abstract void onDeviceFound(BtDevice btDevice, BluetoothGatt gatt, int rssi);

    public abstract void onStart();

    /**
     * 蓝牙连接状态改变的回调
     */
    public abstract void onLinkStateChange(boolean connect, BtDevice btDevice, BluetoothGatt gatt, int status);

    /**
     * 接受BleError类型的数据
     */
    public abstract void onDataReceived(BtDevice btDevice, BleError data);
}
