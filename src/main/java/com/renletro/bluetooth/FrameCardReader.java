package com.renletro.bluetooth;

import com.renletro.protocol.Frame;

import java.io.IOException;

/**
 * A CardReader over a byte link (USB bulk endpoints, a serial port): each command frame is written
 * whole, and the reply is read until its head 55 AA and length field say the frame is complete.
 */
public abstract class FrameCardReader implements CardReader {
    public ReaderStateListener stateListener;
    public volatile int state = 0;
    /** How long a reply may take, in ms. */
    public int timeout = 3000;

    /** Writes all bytes to the reader. */
    protected abstract void write(byte[] bytes) throws IOException;

    /** Reads what the reader sent into buf, waiting at most ms; 0 when nothing came. */
    protected abstract int read(byte[] buf, int ms) throws IOException;

    @Override
    public void setStateListener(ReaderStateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public int state() {
        return state;
    }

    protected void setState(int state) {
        this.state = state;
        if (stateListener != null) {
            stateListener.stateChanged(state);
        }
    }

    /** Null when the reader is not open, a write fails or no whole frame comes in time. */
    @Override
    public synchronized Frame transCmd(Frame frame) {
        if (state != 3 || frame == null) {
            return null;
        }
        try {
            write(frame.toBytes());
            byte[] reply = new byte[0];
            byte[] buf = new byte[512];
            long end = System.currentTimeMillis() + timeout;
            while (true) {
                int start = 0;
                while (start + 1 < reply.length && (reply[start] != 0x55 || reply[start + 1] != (byte) 0xAA)) {
                    start++;
                }
                if (reply.length - start >= 4) {
                    int len = (reply[start + 2] & 0xFF) | (reply[start + 3] & 0xFF) << 8;
                    if (reply.length - start >= len + 5) {
                        Frame rsp = new Frame();
                        rsp.parse(reply, start);
                        return rsp;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    SrLog.error("FrameCardReader", "no reply to 0x" + Integer.toHexString(frame.getType() & 0xFF));
                    return null;
                }
                int n = read(buf, (int) left);
                if (n > 0) {
                    byte[] more = new byte[reply.length + n];
                    System.arraycopy(reply, 0, more, 0, reply.length);
                    System.arraycopy(buf, 0, more, reply.length, n);
                    reply = more;
                }
            }
        } catch (IOException e) {
            SrLog.exception("FrameCardReader", "transCmd", e);
            return null;
        }
    }

    @Override
    public void closeId() {
        transCmd(new Frame().setType((byte) 0x91).setFlag((byte) 0));
    }

    @Override
    public Frame cardPowerOn() {
        return transCmd(new Frame().setType((byte) 0x11).setFlag((byte) 0).calcChecksum());
    }

    @Override
    public Frame transmitAPDU(Frame frame) {
        return transCmd(frame);
    }
}
