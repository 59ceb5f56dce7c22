package com.renletro.ble;

import com.renletro.protocol.BleError;

/**
 * Hears how a write goes: each packet written arrives as raw bytes, a failure as BleError.
 */
public abstract class FrameListener extends ReaderBase {

    /**
     * 写入失败
     */
    public abstract void onWriteFailure(BleError bleError);

    /**
     * 一包写入成功：第 current 包，共 total 包
     */
    public abstract void onWriteSuccess(int current, int total, byte[] packet);
}
