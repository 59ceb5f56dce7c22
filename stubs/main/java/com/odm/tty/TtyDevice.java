// Stand-in for the ODM tty driver (com.odm.tty.TtyDevice, a JNI library on the device): the same
// calls over the plain Java streams of a device attached at the path (a simulator). No termios
// settings are made; ttyInit only checks them.
package com.odm.tty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TtyDevice {
    private static final Map<String, InputStream> inputs = new ConcurrentHashMap<>();
    private static final Map<String, OutputStream> outputs = new ConcurrentHashMap<>();

    private final String path;
    private InputStream in;
    private OutputStream out;
    private volatile boolean opened;

    /** Puts a device at a path: what it sends arrives on {@code fromDevice}, writes go to {@code toDevice}. */
    public static void attach(String path, InputStream fromDevice, OutputStream toDevice) {
        inputs.put(path, fromDevice);
        outputs.put(path, toDevice);
    }

    public static void detach(String path) {
        inputs.remove(path);
        outputs.remove(path);
    }

    public TtyDevice(String path) {
        this.path = path;
    }

    /** Returns 0, or -2 when no device is attached at the path. */
    public synchronized int ttyOpen(int flags) {
        if (opened) {
            return 0;
        }
        in = inputs.get(path);
        if (in == null) {
            return -2;
        }
        out = outputs.get(path);
        opened = true;
        return 0;
    }

    public synchronized int ttyClose() {
        if (!opened) {
            return -1;
        }
        opened = false;
        in = null;
        out = null;
        return 0;
    }

    /** 0 = ok, -22 for a setting no tty takes (data bits 5..8, parity 0..2 as N/O/E, stop bits 1..2). */
    public int ttyInit(int baudRate, byte dataBits, byte parity, byte stopBits) {
        if (!opened) {
            return -1;
        }
        if (baudRate <= 0 || dataBits < 5 || dataBits > 8 || parity < 0 || parity > 2 || stopBits < 1 || stopBits > 2) {
            return -22;
        }
        return 0;
    }

    public int ttyUsbInit(boolean usb) {
        return opened ? 0 : -1;
    }

    public boolean isOpened() {
        return opened;
    }

    /** Bytes read, 0 when nothing has arrived within a short wait, -1 on a failure. */
    public int ttyReadBlock(byte[] buf) {
        try {
            InputStream s = in;
            if (s == null) {
                return -1;
            }
            long end = System.currentTimeMillis() + 50;
            while (s.available() == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            if (s.available() == 0) {
                return 0;
            }
            return s.read(buf, 0, Math.min(buf.length, s.available()));
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /** Bytes written, or -1. */
    public int ttyWrite(byte[] data) {
        try {
            if (out != null) {
                out.write(data);
                out.flush();
            } else {
                return -1;
            }
            return data.length;
        } catch (IOException e) {
            return -1;
        }
    }
}
