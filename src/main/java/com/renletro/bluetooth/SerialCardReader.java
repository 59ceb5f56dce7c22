package com.renletro.bluetooth;

import com.cyrelio.serialport.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The serial-port reader: frames are written to the port, and a reading thread queues what comes
 * back so that replies can be awaited with a timeout.
 */
public class SerialCardReader extends FrameCardReader {
    public SerialPort port;
    public final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();

    /** Opens the port path at that baud rate; -1 when it cannot be opened. */
    @Override
    public synchronized int open(String path, int baudRate) {
        final SerialPort p;
        try {
            p = new SerialPort(path, baudRate);
        } catch (IOException | SecurityException e) {
            SrLog.error("SerialCardReader", "open " + path + ": " + e);
            return -1;
        }
        port = p;
        incoming.clear();
        Thread pump = new Thread("sr-serial-in") {
            @Override
            public void run() {
                InputStream in = p.getInputStream();
                byte[] buf = new byte[512];
                try {
                    int n;
                    while (port == p && (n = in.read(buf)) >= 0) {
                        if (n > 0) {
                            byte[] chunk = new byte[n];
                            System.arraycopy(buf, 0, chunk, 0, n);
                            incoming.add(chunk);
                        }
                    }
                } catch (IOException e) {
                    SrLog.debug("SerialCardReader", "port closed: " + e.getMessage());
                }
            }
        };
        pump.setDaemon(true);
        pump.start();
        setState(3);
        return 0;
    }

    @Override
    public synchronized void close() {
        SerialPort p = port;
        port = null;
        if (p != null) {
            p.close();
        }
        if (state != 0) {
            setState(0);
        }
    }

    @Override
    protected void write(byte[] bytes) throws IOException {
        SerialPort p = port;
        if (p == null) {
            throw new IOException("serial port closed");
        }
        // A late reply to an earlier command must not be taken for the reply to this one.
        incoming.clear();
        p.getOutputStream().write(bytes);
        p.getOutputStream().flush();
    }

    @Override
    protected int read(byte[] buf, int ms) throws IOException {
        byte[] chunk;
        try {
            chunk = incoming.poll(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new IOException("interrupted");
        }
        if (chunk == null) {
            return 0;
        }
        // A chunk never exceeds the pump's 512-byte buffer, which is the size of buf.
        System.arraycopy(chunk, 0, buf, 0, chunk.length);
        return chunk.length;
    }
}
