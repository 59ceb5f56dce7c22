package com.renletro.card;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renletro.bluetooth.ReaderSettings;
import com.renletro.bluetooth.SrLog;
import com.renletro.reader.Frame;
import com.renletro.reader.ReaderSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * The mPOS link: each reader.Frame command is written through a ReaderSession and one reply frame
 * is read back. The link is a TCP stream to the device, 127.0.0.1:16010 unless connect names
 * another; it is opened on first use and dropped after a failed exchange.
 */
public class CardChannel {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTED = 1;

    public ReaderSettings settings;
    public String host = "127.0.0.1";
    public int port = 16010;
    /** Milliseconds to wait for a reply. */
    public int timeout = 5000;
    public ReaderSession session;

    public CardChannel(ReaderSettings settings) {
        this.settings = settings;
    }

    /** Points the link at another device; the next command opens it. */
    public synchronized void connect(String host, int port) {
        close();
        this.host = host;
        this.port = port;
    }

    public synchronized void close() {
        if (session != null) {
            session.close();
            session = null;
        }
    }

    final void open() throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeout);
        socket.setSoTimeout(timeout);
        session = ReaderSession.create(new DataInputStream(socket.getInputStream()),
                new DataOutputStream(socket.getOutputStream()));
        session.socket = socket;
    }

    /**
     * Sends one command; returns the device's reply, or null when the link cannot be opened, no
     * whole reply comes in time, or the reply's CRC is wrong.
     */
    public synchronized Frame send(Frame frame) {
        try {
            if (session == null) {
                open();
            }
            session.send(frame);
            Frame reply = session.read(null);
            if (!Arrays.equals(reply.checksum(), reply.trailer)) {
                SrLog.error("CardChannel", "reply CRC wrong");
                close();
                return null;
            }
            return reply;
        } catch (Exception e) {
            // ReaderSession passes I/O errors on unchecked, a timeout before any byte as a NullPointerException
            SrLog.exception("CardChannel", "send err", e);
            close();
            return null;
        }
    }

    /** STATE_CONNECTED when the link is open or can be opened, else STATE_NONE. */
    public synchronized int getState() {
        if (session == null) {
            try {
                open();
            } catch (IOException e) {
                return STATE_NONE;
            }
        }
        return STATE_CONNECTED;
    }

    /** The result code of an ID read result: a card's JSON "resCode", or the text as a number; -1 if neither. */
    public int queryCode(String result) {
        try {
            Object v = JSON.parse(result);
            if (v instanceof Number) {
                return ((Number) v).intValue();
            }
            if (v instanceof JSONObject && ((JSONObject) v).containsKey("resCode")) {
                return ((JSONObject) v).getIntValue("resCode");
            }
        } catch (Exception e) {
            SrLog.debug("CardChannel", "not a result: " + result);
        }
        return -1;
    }
}
