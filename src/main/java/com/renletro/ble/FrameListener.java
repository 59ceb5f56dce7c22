package com.renletro.ble;

import com.renletro.protocol.BleError;

/**
 * Response frames arrive as BleError, while notify frames arrive as raw bytes.
 */
public abstract class FrameListener extends ReaderBase {

    /**
     * 接收响应帧
     */
    public abstract void onResponse(BleError bleError);

    /**
     * 接收请求帧
     */
    public abstract void onNotify(int what, int revision, byte[] bytes);
}
