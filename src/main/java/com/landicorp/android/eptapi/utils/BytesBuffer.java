/*
 * Mutable holder through which a method hands back a byte array; data stays null until setData is
 * called.
 */
package com.landicorp.android.eptapi.utils;

/** Out-parameter for bytes. */
public class BytesBuffer {
    private byte[] data;

    public BytesBuffer() {
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
