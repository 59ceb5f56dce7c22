// Stand-in for the SR ID decoding server (a remote service that commands the card through the
// reader): a TCP server on 127.0.0.1 speaking the frames 55 AA | LEN(2 LE) | TYPE | FLAG | DATA | CHK.
// It takes the JSON sign-in (type 0x30, refused without appKey/appSecret/password), then relays:
// after the card's 0x90 open frame it asks GET CHALLENGE (0xA4) and READ BINARY of the text block and
// photo (0xA5, 256 bytes a round), and ends with 0xF2 whose data it builds from the card's own
// answers: 3 bytes | 256-byte text | 1 byte | photo length (2 LE) | photo | 3 bytes | 16-byte DN.
// A card error status becomes a frame with flag 1. Modes for the failure paths: "flag" (flag 1 on
// the first step), "unknown" (one frame of unknown type 0x77 first), "close" (hangs up after the
// open frame), "refuse" (sign-in code 15).
package host.sr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import host.LoopbackServer;

public class SrDecodeServer extends LoopbackServer {
    public volatile String mode = "ok";
    public final AtomicInteger connections = new AtomicInteger();
    public volatile JSONObject lastSignIn;
    public volatile String lastResult = "";

    public SrDecodeServer() throws IOException {
        this(0);
    }

    /** A server on that port of 127.0.0.1 (0: any free port). */
    public SrDecodeServer(int port) throws IOException {
        super(port);
        start("sr-decode-server");
    }

    @Override
    protected void serve(Socket s) throws IOException {
        connections.incrementAndGet();
        s.setSoTimeout(5000);
        lastResult = session(new DataInputStream(s.getInputStream()), s.getOutputStream());
    }

    @Override
    protected void ended(Exception e) {
        lastResult = "io: " + e.getMessage();
    }

    /** One client session; returns how it ended. */
    private String session(DataInputStream in, OutputStream out) throws IOException {
        Object[] f = read(in);
        if ((int) f[0] != 0x30) {
            return "no sign-in";
        }
        JSONObject signIn = JSON.parseObject(new String((byte[]) f[2], StandardCharsets.UTF_8));
        lastSignIn = signIn;
        JSONObject body = signIn.getJSONObject("BODY");
        int code = "refuse".equals(mode) || body == null || empty(body.getString("appKey"))
                || empty(body.getString("appSecret")) || empty(body.getString("password")) ? 15 : 0;
        JSONObject reply = new JSONObject();
        reply.put("HEAD", new JSONObject().fluentPut("CODE", code));
        reply.put("BODY", new JSONObject().fluentPut("hexData", "00112233445566778899AABBCCDDEEFF"));
        write(out, 0x30, 0, reply.toJSONString().getBytes(StandardCharsets.UTF_8));
        if (code != 0) {
            return "refused";
        }
        f = read(in);
        if ((int) f[0] != 0x90) {
            return "no open frame";
        }
        byte[] open = (byte[]) f[2];
        if ("close".equals(mode)) {
            return "closed";
        }
        if ("unknown".equals(mode)) {
            write(out, 0x77, 0, new byte[0]);
            f = read(in);
            if ((int) f[0] != 0x90) {
                return "unknown type: open frame not resent";
            }
        }
        if ("flag".equals(mode)) {
            write(out, 0xA4, 1, new byte[0]);
            return "flag";
        }
        byte[] challenge = step(in, out, 0xA4, new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x08});
        if (challenge == null) {
            return "card error";
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (int off = 0; off < 256 + 1024; off += 256) {
            byte[] part = step(in, out, 0xA5, new byte[]{0x00, (byte) 0xB0, (byte) (off >> 8), (byte) off, 0x00});
            if (part == null) {
                return "card error";
            }
            file.write(part, 0, part.length);
        }
        byte[] cardFile = file.toByteArray();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        result.write(new byte[3], 0, 3);
        result.write(cardFile, 0, 256);
        result.write(0);
        result.write(1024 & 0xFF);
        result.write(1024 >> 8);
        result.write(cardFile, 256, 1024);
        result.write(new byte[3], 0, 3);
        byte[] dn = Arrays.copyOf(challenge, 16);
        System.arraycopy(open, 0, dn, 8, Math.min(8, open.length));
        result.write(dn, 0, 16);
        write(out, 0xF2, 0, result.toByteArray());
        try {
            f = read(in);
            return (int) f[0] == 0xFF ? "done" : "done, no goodbye";
        } catch (IOException e) {
            return "done, no goodbye";
        }
    }

    /** Sends a card command; returns the card's data without status word, or null (flag-1 frame sent). */
    private byte[] step(DataInputStream in, OutputStream out, int type, byte[] apdu) throws IOException {
        write(out, type, 0, apdu);
        Object[] f = read(in);
        byte[] a = (byte[]) f[2];
        if ((int) f[0] != type || (int) f[1] != 0 || a.length < 2
                || a[a.length - 2] != (byte) 0x90 || a[a.length - 1] != 0) {
            write(out, 0xF2, 1, new byte[0]);
            return null;
        }
        return Arrays.copyOf(a, a.length - 2);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** {type, flag, data} of one frame. */
    static Object[] read(DataInputStream in) throws IOException {
        byte[] h = new byte[4];
        in.readFully(h);
        if (h[0] != 0x55 || h[1] != (byte) 0xAA) {
            throw new EOFException("bad head");
        }
        int len = (h[2] & 0xFF) | (h[3] & 0xFF) << 8;
        int type = in.readUnsignedByte();
        int flag = in.readUnsignedByte();
        byte[] data = new byte[len - 2];
        in.readFully(data);
        in.readUnsignedByte();
        return new Object[]{type, flag, data};
    }

    static void write(OutputStream out, int type, int flag, byte[] data) throws IOException {
        out.write(SrReaderSim.frame(type, flag, data));
        out.flush();
    }
}
