// Stand-in for the Kaer decoding server (the remote service that reads ID cards through SAM-less
// readers), on 127.0.0.1: accepts the sign-in of any non-empty account, then on "read" drives the
// card through the client's reader or NFC tag with B frames carrying APDUs (SELECT, then READ BINARY
// of the record file in 64-byte pieces) and returns the record it read as the body of a read reply.
// Protocol: see com.cyrelio.sdk.KaerReadClient. One message per client message, sent through post: the
// library's server can strand a message in its write queue.
package host.kaer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class KaerDecodeServer extends WebSocketServer {
    private static final int CHUNK = 64;

    /** Close the client's link after this many reader frames of a read (-1: never). */
    public volatile int closeAfterFrames = -1;
    /** Send the next frame to the client with a broken prefix. */
    public volatile boolean garbleNextFrame;
    /** The account of the last sign-in. */
    public volatile String lastAccount;

    private final CountDownLatch started = new CountDownLatch(1);

    /** A read in progress on one connection: the record file gathered so far. */
    private static class Read {
        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        int total = -1;
        int frames;
        boolean selected;
    }

    public KaerDecodeServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        setTcpNoDelay(true);
    }

    /** Starts a server on 127.0.0.1 (port 0: a free port) and waits until it listens. */
    public static KaerDecodeServer launch(int port) throws InterruptedException {
        KaerDecodeServer server = new KaerDecodeServer(port);
        server.start();
        if (!server.started.await(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("decoding server did not start");
        }
        return server;
    }

    /** Closes every client link (the server drops its connections). */
    public void dropAll() {
        for (WebSocket c : getConnections()) {
            c.close();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("kaer server: " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JSONObject m = JSON.parseObject(message);
        switch (m.getString("type")) {
            case "login":
                String account = m.getString("account");
                boolean ok = account != null && !account.isEmpty();
                lastAccount = account;
                if (ok) {
                    conn.setAttachment(Boolean.TRUE);
                }
                post(conn, json("login", ok ? 0 : 10));
                if (!ok) {
                    conn.close();
                }
                break;
            case "read":
                if (conn.getAttachment() == null) {
                    post(conn, json("result", 7));
                    break;
                }
                conn.setAttachment(new Read());
                send(conn, new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x02}, -1);
                break;
            case "frame":
                if (conn.getAttachment() instanceof Read) {
                    next(conn, conn.getAttachment(), m.getBytes("frame"));
                }
                break;
            case "abort":
                conn.setAttachment(Boolean.TRUE);
                break;
            default:
                break;
        }
    }

    /** A reply of the card (through the reader or the tag): checks it and asks for the next piece. */
    private void next(WebSocket conn, Read read, byte[] frame) {
        if (++read.frames == closeAfterFrames) {
            conn.close();
            return;
        }
        byte[] reply = relayData(frame);
        if (reply == null || reply.length < 2) {
            end(conn, json("result", 12));
            return;
        }
        int sw = ((reply[reply.length - 2] & 0xFF) << 8) | (reply[reply.length - 1] & 0xFF);
        if (sw != 0x9000) {
            // the card did not answer its SELECT: no card
            end(conn, json("result", read.selected ? 3 : 128));
            return;
        }
        if (read.selected) {
            read.file.write(reply, 0, reply.length - 2);
        }
        read.selected = true;
        byte[] file = read.file.toByteArray();
        if (read.total < 0 && file.length >= 4) {
            read.total = 4 + (((file[0] & 0xFF) << 8) | (file[1] & 0xFF)) + (((file[2] & 0xFF) << 8) | (file[3] & 0xFF));
        }
        if (read.total >= 0 && file.length >= read.total) {
            byte[] body = new byte[3 + read.total + 1];
            body[2] = (byte) 0x90;
            System.arraycopy(file, 0, body, 3, read.total);
            JSONObject result = new JSONObject();
            result.put("type", "result");
            result.put("code", 0);
            result.put("record", body);
            end(conn, result.toJSONString());
            return;
        }
        int le = read.total < 0 ? CHUNK : Math.min(CHUNK, read.total - file.length);
        send(conn, new byte[]{0x00, (byte) 0xB0, (byte) (file.length >> 8), (byte) file.length, (byte) le},
                read.total > 0 ? file.length * 100 / read.total : -1);
    }

    private void end(WebSocket conn, String message) {
        conn.setAttachment(Boolean.TRUE);
        post(conn, message);
    }

    /**
     * Sends message and, while it waits in the out queue of the open link, asks for the write again:
     * the library's selector can switch the key back to read-only as it finishes the write before.
     */
    private void post(WebSocket conn, String message) {
        conn.send(message);
        try {
            while (conn.hasBufferedData() && conn.isOpen()) {
                Thread.sleep(5);
                onWriteDemand(conn);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A B frame around apdu for the client's reader (with the read's progress when known). */
    private void send(WebSocket conn, byte[] apdu, int progress) {
        byte[] frame = KaerReader.frame(KaerReader.B_PRE, apdu);
        if (garbleNextFrame) {
            garbleNextFrame = false;
            frame[0] = 0x55;
        }
        JSONObject m = new JSONObject();
        m.put("type", "frame");
        m.put("frame", frame);
        if (progress >= 0) {
            m.put("progress", progress);
        }
        post(conn, m.toJSONString());
    }

    /** The data of a B frame whose length and checksum are right, else null. */
    private static byte[] relayData(byte[] frame) {
        if (frame.length < 8 || !Arrays.equals(Arrays.copyOf(frame, 5), KaerReader.B_PRE)) {
            return null;
        }
        int len = ((frame[5] & 0xFF) << 8) | (frame[6] & 0xFF);
        if (len != frame.length - 7) {
            return null;
        }
        return KaerReader.xor(frame, 5, frame.length - 6) == frame[frame.length - 1]
                ? Arrays.copyOfRange(frame, 7, frame.length - 1) : null;
    }

    private static String json(String type, int code) {
        JSONObject m = new JSONObject();
        m.put("type", type);
        m.put("code", code);
        return m.toJSONString();
    }
}
