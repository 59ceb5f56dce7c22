// Stand-in for the ODM tty driver (com.odm.tty.TtyDevice, a JNI library on the device): the same
// calls over plain Java streams. A device attached at the path (a simulator) is used as it is;
// otherwise the path is opened as a file. No termios settings are made; ttyInit checks and keeps
// them.
package com.odm.tty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TtyDevice {
    private static final Map<String, InputStream> inputs = new ConcurrentHashMap<>();
    private static final Map<String, OutputStream> outputs = new ConcurrentHashMap<>();

    private final String path;
    private InputStream in;
    private OutputStream out;
    private RandomAccessFile file;
    private volatile boolean opened;
    public int baudRate;
    public byte dataBits;
    public byte parity;
    public byte stopBits;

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

    /** Returns 0, or a negative errno-like code (-2 no such device, -5 I/O error). */
    public synchronized int ttyOpen(int flags) {
        if (opened) {
            return 0;
        }
        InputStream attached = inputs.get(path);
        if (attached != null) {
            in = attached;
            out = outputs.get(path);
        } else {
            if (!new java.io.File(path).exists()) {
                return -2;
            }
            try {
                file = new RandomAccessFile(path, "rw");
            } catch (IOException e) {
                return -2;
            }
        }
        opened = true;
        return 0;
    }

    public synchronized int ttyClose() {
        if (!opened) {
            return -1;
        }
        opened = false;
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            return -5;
        } finally {
            file = null;
            in = null;
            out = null;
        }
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
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.parity = parity;
        this.stopBits = stopBits;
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
            if (file != null) {
                int n = file.read(buf);
                return Math.max(n, 0);
            }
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
            if (file != null) {
                file.write(data);
            } else if (out != null) {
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
