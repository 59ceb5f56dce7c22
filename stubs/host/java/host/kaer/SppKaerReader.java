// Stand-in for a Kaer-style Bluetooth SPP reader / KT8003 terminal (the device at the other end of
// the RFCOMM link, see host.bt.ShadowSppSocket): A frames go to a KaerReader (the ID card), unicom
// frames to the white SIM card it holds (ICCID, IMSI slots, SMSC, password with a retry counter),
// A5A5 frames to the terminal's settings; the terminal also pushes A5A5 events (card, temperature,
// QR); B frames relayed from a decoding server go to the KaerReader too. It can lose the link at a
// chosen command and send a B frame before its next reply.
package host.kaer;

import host.bt.ShadowSppSocket;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SppKaerReader implements ShadowSppSocket.Peer {
    static final byte[] UNICOM = {(byte) 0xEE, (byte) 0xEE, (byte) 0xEE, (byte) 0x96, 0x69, 0x55, 0x4E, 0x49};

    public final KaerReader reader;
    public final String address;
    public final String name;
    public String iccid = "89860119801234567890";
    /** IMSI slots 0 and 1 (read by type), as digits. */
    public final String[] imsi = {"460011234567890", "460039876543210"};
    public byte smsc = 1;
    public String simPassword = "12345678";
    public int retries = 3;
    /** The terminal's configuration block and tick mode, as last set by the host. */
    public byte[] config;
    public int tick = -1;
    /** Loses the link when a request with this A-frame command (e.g. 0x2001) arrives; -1 for none. */
    public volatile int dropAt = -1;
    /** Body length of a B frame sent before the next reply; 0 for none. */
    public volatile int bFrame;
    private volatile Link link;

    public SppKaerReader(KaerReader reader, String address, String name) {
        this.reader = reader;
        this.address = address;
        this.name = name;
    }

    @Override
    public Closeable attach(InputStream fromApp, OutputStream toApp) {
        link = new Link(fromApp, toApp);
        link.start();
        return link;
    }

    /** The terminal pushes an A5A5 event (cmd 0x31 card, 0x32 temperature, 0x33 QR, 0x34 temp+QR, 0x35 temp+card). */
    public void push(int cmd, byte[] payload) throws IOException {
        Link l = link;
        if (l == null) {
            throw new IOException("not connected");
        }
        l.send(a5(cmd, payload, 0x90));
    }

    /** Loses the link now (as when the reader is switched off). */
    public void drop() {
        Link l = link;
        if (l != null) {
            l.lost = true;
            l.interrupt();
        }
    }

    static byte[] a5(int cmd, byte[] payload, int status) {
        int len = payload.length + 2;
        byte[] f = new byte[7 + len];
        f[0] = (byte) 0xA5;
        f[1] = (byte) 0xA5;
        f[3] = (byte) cmd;
        f[5] = (byte) (len >> 8);
        f[6] = (byte) len;
        System.arraycopy(payload, 0, f, 7, payload.length);
        f[f.length - 2] = (byte) status;
        f[f.length - 1] = KaerReader.xor(f, 2, f.length - 1 - 2);
        return f;
    }

    private byte[] terminal(int cmd, byte[] data) {
        int status;
        if (cmd == 0x10) {
            config = data;
            status = data.length > 0 ? 0x90 : 0x91;
        } else if (cmd == 0x11) {
            status = data.length == 1 && data[0] >= 0 && data[0] <= 3 ? 0x90 : 0x91;
            if (status == 0x90) {
                tick = data[0];
            }
        } else {
            status = 0x6D;
        }
        return a5(cmd, new byte[0], status);
    }

    /** A SIM request: data = [type] pwLen pw rest. */
    private byte[] sim(int cmd, byte[] data) {
        if (cmd == 0x01) {
            return unicom(cmd, 0x90, bcdSwapped(iccid));
        }
        int p = cmd == 0x02 ? 1 : 0;
        if (data.length < p + 1 || data.length < p + 1 + (data[p] & 0xFF)) {
            return unicom(cmd, 0x67, new byte[0]);
        }
        byte[] pw = Arrays.copyOfRange(data, p + 1, p + 1 + (data[p] & 0xFF));
        byte[] rest = Arrays.copyOfRange(data, p + 1 + pw.length, data.length);
        if (retries == 0) {
            return unicom(cmd, 0x69, new byte[0]);
        }
        if (!Arrays.equals(pw, simPassword.getBytes(StandardCharsets.US_ASCII))) {
            retries--;
            return unicom(cmd, 0x63, new byte[]{(byte) retries});
        }
        retries = 3;
        switch (cmd) {
            case 0x02: {
                int slot = data[0] & 1;
                byte[] digits = imsi[slot].getBytes(StandardCharsets.US_ASCII);
                byte[] out = new byte[3 + digits.length];
                out[0] = (byte) slot;
                out[1] = smsc;
                out[2] = (byte) retries;
                System.arraycopy(digits, 0, out, 3, digits.length);
                return unicom(cmd, 0x90, out);
            }
            case 0x03:
                imsi[0] = new String(rest, StandardCharsets.US_ASCII);
                return unicom(cmd, 0x90, new byte[0]);
            case 0x04:
                if (rest.length != 1) {
                    return unicom(cmd, 0x67, new byte[0]);
                }
                smsc = rest[0];
                return unicom(cmd, 0x90, new byte[0]);
            default:
                return unicom(cmd, 0x6D, new byte[0]);
        }
    }

    private static byte[] unicom(int cmd, int status, byte[] data) {
        int len = data.length + 2;
        byte[] f = new byte[11 + len];
        System.arraycopy(UNICOM, 0, f, 0, 8);
        f[8] = (byte) cmd;
        f[9] = (byte) len;
        f[10] = (byte) (len >> 8);
        f[11] = (byte) status;
        System.arraycopy(data, 0, f, 12, data.length);
        f[f.length - 1] = KaerReader.xor(f, 8, f.length - 1 - 8);
        return f;
    }

    private static byte[] bcdSwapped(String digits) {
        String d = digits.length() % 2 == 0 ? digits : digits + "F";
        byte[] b = new byte[d.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) ((Character.digit(d.charAt(2 * i + 1), 16) << 4) | Character.digit(d.charAt(2 * i), 16));
        }
        return b;
    }

    private byte[] bFrame(int n) {
        byte[] data = new byte[n - 1];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        return KaerReader.frame(KaerReader.B_PRE, data);
    }

    private class Link extends Thread implements Closeable {
        private final InputStream in;
        private final OutputStream out;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        volatile boolean closed;
        volatile boolean lost;

        Link(InputStream in, OutputStream out) {
            super("spp-" + address);
            setDaemon(true);
            this.in = in;
            this.out = out;
        }

        synchronized void send(byte[] b) throws IOException {
            out.write(b);
            out.flush();
        }

        @Override
        public void run() {
            byte[] buf = new byte[512];
            while (!closed && !lost) {
                int n;
                try {
                    n = in.read(buf);
                } catch (IOException e) {
                    // the app thread that wrote last has ended (or drop() interrupted): wait for the next writer
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ie) {
                        continue;
                    }
                    continue;
                }
                if (n < 0) {
                    break;
                }
                pending.write(buf, 0, n);
                try {
                    process();
                } catch (IOException e) {
                    break;
                }
            }
            if (lost) {
                try {
                    out.close(); // the app's next read fails
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }

        private void process() throws IOException {
            byte[] b = pending.toByteArray();
            int p = 0;
            while (p < b.length && !lost) {
                int left = b.length - p;
                if (b[p] == (byte) 0xA5) {
                    if (left < 6) {
                        break;
                    }
                    int len = ((b[p + 4] & 0xFF) << 8) | (b[p + 5] & 0xFF);
                    if (left < 7 + len) {
                        break;
                    }
                    send(terminal(b[p + 3] & 0xFF, Arrays.copyOfRange(b, p + 6, p + 6 + len)));
                    p += 7 + len;
                } else if (b[p] == UNICOM[0]) {
                    if (left < 11) {
                        break;
                    }
                    int len = (b[p + 9] & 0xFF) | ((b[p + 10] & 0xFF) << 8);
                    if (left < 11 + len) {
                        break;
                    }
                    send(sim(b[p + 8] & 0xFF, Arrays.copyOfRange(b, p + 11, p + 11 + Math.max(0, len - 1))));
                    p += 11 + len;
                } else if (b[p] == KaerReader.A_PRE[0] || b[p] == KaerReader.B_PRE[0]) { // B: relayed card traffic
                    if (left < 9) {
                        break;
                    }
                    int len = ((b[p + 5] & 0xFF) << 8) | (b[p + 6] & 0xFF);
                    if (left < 7 + len) {
                        break;
                    }
                    if ((((b[p + 7] & 0xFF) << 8) | (b[p + 8] & 0xFF)) == dropAt) {
                        dropAt = -1;
                        lost = true;
                        break;
                    }
                    for (byte[] reply : reader.receive(b, p, 7 + len)) {
                        if (bFrame > 0) {
                            reply = KaerReader.concat(bFrame(bFrame), reply);
                            bFrame = 0;
                        }
                        send(reply);
                    }
                    p += 7 + len;
                } else {
                    p++;
                }
            }
            pending.reset();
            pending.write(b, p, b.length - p);
        }

        @Override
        public void close() throws IOException {
            closed = true;
            out.close();
        }
    }
}
