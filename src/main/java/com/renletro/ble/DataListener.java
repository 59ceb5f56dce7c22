package com.renletro.ble;

import com.renletro.protocol.BleError;

/**
 * 数据监听的基类
 */
public abstract class DataListener extends ReaderBase{

    /**
     * The data of one notification.
     */
    public abstract void onCharacteristicChanged(byte[] data);
    /**
     * Notifications could not be switched on.
     */
    public abstract void onNotifyFailure(BleError bleError);

    /**
     * Notifications are on.
     */
    public abstract void onNotifySuccess();
}
