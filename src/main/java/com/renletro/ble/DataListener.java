package com.renletro.ble;

import com.renletro.protocol.BleError;

/**
 * 数据监听的基类
 */
public abstract class DataListener extends ReaderBase{

    /**
     * 发送数据
     */
    public abstract void sendData(byte[] data);
    /**
     * 发送命令
     */
    public abstract void sendCommand(BleError bleError);

    /**
     * Subclasses decide what is freed. This base owns only a name and a handler.
     */
    public abstract void release();
}
