/*
 * Keeps one RFCOMM link to a card reader and splits the reader's incoming frames between two
 * consumers. connect opens the socket and starts a daemon thread that runs readLoop. transCmd
 * raises the shared waiting flag so that readLoop puts the next frame into the replies queue,
 * where transCmd waits up to responseTimeout. While the flag is down, frames go to the scan
 * listener. close, or the end of the current link's readLoop, sets STATE_NONE and puts the LOST
 * marker in the queue so that a blocked transCmd wakes at once.
 */
package com.renletro.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.renletro.bluetooth2.ReaderDevice;
import com.renletro.protocol.Frame;
import com.renletro.reader.IScanReaderListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A classic Bluetooth reader on an SPP (RFCOMM) socket. A reading thread takes the reader's frames
 * (55 AA | LEN(2 LE) | LEN bytes | checksum) off the link: the reply of the pending command goes to
 * transCmd, any other frame to the scan listener.
 */
public class BluetoothReader implements ReaderDevice {
    public static final String TAG = "BluetoothReader";
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    /** Put in the reply queue when the link ends, so a waiting command returns at once. */
    private static final Frame LOST = new Frame();

    /**
     * Milliseconds transCmd waits for a reply before it gives up and returns null.
     */
    public long responseTimeout = 5000;
    public ReaderStateListener stateListener;
    /**
     * Written by setState from both caller threads and the reading thread, so it is volatile.
     */
    public volatile int state = STATE_NONE;
    public String address;
    public BluetoothSocket socket;
    public InputStream in;
    public OutputStream out;
    public volatile IScanReaderListener scanListener;
    /**
     * True only inside transCmd; readLoop checks it for each frame to choose between the replies
     * queue and the scan listener.
     */
    public volatile boolean waiting;
    /**
     * Cleared before each command and on connect, so a frame left over from a timed-out command is
     * not taken as the new command's answer.
     */
    public final LinkedBlockingQueue<Frame> replies = new LinkedBlockingQueue<>();

    public BluetoothReader(ReaderStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        if (stateListener != null) {
            stateListener.stateChanged(state);
        }
    }

    /**
     * Opens the SPP link: 0, -1 no Bluetooth adapter, -2 bad address, -3 no socket, -5 the reader
     * does not answer the connection, -6 no streams.
     */
    @Override
    public synchronized int connect(String mac) {
        if (state == STATE_CONNECTED && mac.equals(address)) {
            return 0;
        }
        // Closing first sets socket to null, so the old link's readLoop finds socket changed and
        // does not reset the state of the new link.
        close();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return -1;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            return -2;
        }
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // From here on, each failure path sets STATE_NONE again before it returns.
        setState(STATE_CONNECTING);
        BluetoothSocket s;
        try {
            s = device.createRfcommSocketToServiceRecord(BluetoothReaderDriver.SPP_UUID);
        } catch (IOException | SecurityException e) {
            SrLog.error(TAG, "createRfcommSocket: " + e);
            setState(STATE_NONE);
            return -3;
        }
        try {
            // Discovery is stopped before the connect because a running scan slows RFCOMM
            // connections. A refused permission is only logged.
            adapter.cancelDiscovery();
        } catch (SecurityException e) {
            SrLog.debug(TAG, "cancelDiscovery: " + e);
        }
        try {
            s.connect();
        } catch (IOException | SecurityException e) {
            SrLog.error(TAG, "connect " + mac + ": " + e);
            closeQuietly(s);
            setState(STATE_NONE);
            return -5;
        }
        try {
            in = s.getInputStream();
            out = s.getOutputStream();
        } catch (IOException e) {
            closeQuietly(s);
            setState(STATE_NONE);
            return -6;
        }
        socket = s;
        address = mac;
        replies.clear();
        // The thread is given s and in directly, so it keeps reading its own link even after a
        // later connect or close replaces the fields.
        Thread t = new Thread(() -> readLoop(s, in), "SPP-Reader");
        // Daemon, so a link left open does not keep the process alive.
        t.setDaemon(true);
        t.start();
        setState(STATE_CONNECTED);
        return 0;
    }

    private void readLoop(BluetoothSocket s, InputStream input) {
        try {
            while (true) {
                Frame f = readFrame(input);
                // While a command waits, every frame goes to the queue, including unsolicited scan
                // frames.
                if (waiting) {
                    replies.offer(f);
                } else if (scanListener != null) {
                    scanListener.onScanResult(f);
                } else {
                    SrLog.debug(TAG, "frame with no receiver dropped");
                }
            }
        } catch (IOException e) {
            SrLog.debug(TAG, "link ended: " + e.getMessage());
        }
        // Only the thread of the current link resets the state and posts LOST; after close or a
        // newer connect, socket no longer equals s.
        if (socket == s) {
            setState(STATE_NONE);
            replies.offer(LOST);
        }
    }

    /** Reads one frame: skips to the 55 AA head, then LEN, LEN bytes and the checksum. */
    private static Frame readFrame(InputStream input) throws IOException {
        // prev holds the byte before b. For input 12 55 AA the loop breaks on AA, with prev =
        // 0x55.
        int prev = -1;
        while (true) {
            int b = read(input);
            if (prev == 0x55 && b == 0xAA) {
                break;
            }
            prev = b;
        }
        int lo = read(input);
        // Little-endian: lo 0x05 and high 0x01 give len 261, so the frame is 261 + 5 = 266 bytes
        // (2 head, 2 length, 261 data, 1 checksum).
        int len = lo | read(input) << 8;
        byte[] bytes = new byte[len + 5];
        bytes[0] = 0x55;
        bytes[1] = (byte) 0xAA;
        bytes[2] = (byte) lo;
        bytes[3] = (byte) (len >> 8);
        for (int i = 4; i < bytes.length; i++) {
            bytes[i] = (byte) read(input);
        }
        Frame f = new Frame();
        f.parse(bytes);
        return f;
    }

    private static int read(InputStream input) throws IOException {
        int b = input.read();
        // End of stream becomes an IOException, which ends readLoop and so the link.
        if (b < 0) {
            throw new IOException("end of stream");
        }
        return b;
    }

    /** Sends the frame and returns the reader's reply; null when there is no link or no reply in time. */
    @Override
    public synchronized Frame transCmd(Frame frame) {
        if (state != STATE_CONNECTED) {
            return null;
        }
        // The queue is emptied and the flag raised before the write, so a fast reply cannot reach
        // the scan listener instead.
        replies.clear();
        waiting = true;
        try {
            out.write(frame.toBytes());
            out.flush();
            Frame reply = replies.poll(responseTimeout, TimeUnit.MILLISECONDS);
            // poll gives null on timeout; LOST means the link ended while waiting. Both return
            // null.
            return reply == LOST ? null : reply;
        } catch (IOException | InterruptedException e) {
            SrLog.error(TAG, "transCmd: " + e);
            return null;
        } finally {
            // Lowered in every case, so frames arriving after a timeout go to the scan listener.
            waiting = false;
        }
    }

    /** Sends the frame without waiting; what the reader sends back goes to the scan listener. */
    @Override
    public void writePacket(Frame frame) {
        try {
            // Nothing is sent without a link, and a write failure is only logged; the caller gets
            // no sign of either.
            if (state == STATE_CONNECTED) {
                out.write(frame.toBytes());
                out.flush();
            }
        } catch (IOException e) {
            SrLog.error(TAG, "writePacket: " + e);
        }
    }

    @Override
    public void setScanListener(IScanReaderListener listener) {
        this.scanListener = listener;
    }

    @Override
    public void close() {
        // Setting socket to null first makes a second close return at once and stops readLoop from
        // also resetting the state.
        BluetoothSocket s = socket;
        socket = null;
        if (s == null) {
            return;
        }
        closeQuietly(s);
        closeQuietly(in);
        closeQuietly(out);
        // LOST is posted only when a command is waiting; otherwise it would stay in the queue
        // until the next clear.
        if (waiting) {
            replies.offer(LOST);
        }
        setState(STATE_NONE);
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            SrLog.debug(TAG, "close: " + e);
        }
    }
}
