package com.cyrelio.sdk;

/**
 * Byte FIFO between a transport's reader thread and its frame parser. A write that does not fit
 * drops the oldest bytes.
 */
public class DataTransfer {
    private final byte[] buffer;
    private int head;
    private int size;

    public DataTransfer(int capacity) {
        buffer = new byte[capacity];
    }

    public synchronized void AddData(byte[] src, int len) {
        for (int i = 0; i < len; i++) {
            if (size == buffer.length) {
                head = (head + 1) % buffer.length;
                size--;
            }
            buffer[(head + size) % buffer.length] = src[i];
            size++;
        }
    }

    public synchronized int GetDataLen() {
        return size;
    }

    /** Pops len bytes from the head into dst; len must not exceed GetDataLen(). */
    public synchronized void ReadMultiData(byte[] dst, int len) {
        if (len > size) {
            throw new IllegalArgumentException("only " + size + " bytes buffered, " + len + " asked");
        }
        for (int i = 0; i < len; i++) {
            dst[i] = buffer[head];
            head = (head + 1) % buffer.length;
        }
        size -= len;
    }

    public synchronized void ClearData() {
        head = 0;
        size = 0;
    }
}
