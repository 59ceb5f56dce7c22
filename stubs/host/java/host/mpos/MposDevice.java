// Stand-in for the mPOS card device at the other end of CardChannel's link: a TCP server on
// 127.0.0.1 that reads com.renletro.reader.Frame commands (04 04 04 | TYPE | ADDR | LEN(2 BE) | MODE |
// STATUS | [CMD(2)] | PAYLOAD | 03 | CRC-16/CCITT over TYPE..TAIL) and answers each with one frame
// (mode 0 echoing CMD, payload[0] = 0 for success). It has an RF field (an ID card, host.sr.SrIdCard,
// or a bank card), a contact IC slot (a bank card), a magnetic stripe reader (a swiped bank card), 512-byte
// records, a load key, a 3DES work key, and its device information.
// Commands: D1D1 search (04 card in the field, 02 ID card, 01 magnetic stripe), D1D2 stop, E103/E104
// power on/off (04 RF, 00 IC), E105 APDU (type, LEN(2 BE), APDU), C1D3/C1D4 record read/write, F1F1 load
// key. Frames that come without a command code (CardDevice leaves those codes blank; the frame
// then holds its payload right after STATUS, then 03, the CRC and two zero bytes) are told apart by
// their payload: none = device information, 00 00 02 03 = encrypt, 01 00 02 03 = decrypt (3DES-ECB
// with the work key), 03 01 02 00 = change the work key. Error statuses: 01 refused, 02 bad CRC,
// 03 unknown command.
package host.mpos;

import com.renletro.reader.CrcUtil;
import com.renletro.reader.Frame;

import host.LoopbackServer;
import host.sr.SrIdCard;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MposDevice extends LoopbackServer {
    /** Card in the RF field: an SrIdCard or a BankCard, or null. */
    public volatile Object rfCard;
    /** Card in the contact IC slot, or null. */
    public volatile BankCard icCard;
    /** Card swiped through the magnetic stripe reader, read once, or null. */
    public volatile BankCard swiped;
    public boolean rfPowered;
    public boolean icPowered;
    public final Map<Integer, byte[]> records = new HashMap<>();
    public byte[] workKey = host.Host.hex("0123456789ABCDEFFEDCBA9876543210");
    public String serial = "MP00202612170001";
    public String firmware = "FW 1.0.3";
    public String model = "MPOS-S1";
    /** Bytes of device information sent (184 in full; fewer as an older device would). */
    public int infoBytes = 184;
    public int commands;
    public volatile String last = "";

    public MposDevice() throws IOException {
        this(0);
    }

    /** A device on that port of 127.0.0.1 (0: any free port). */
    public MposDevice(int port) throws IOException {
        super(port);
        start("mpos-device");
    }

    @Override
    protected void serve(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        while (true) {
            out.write(serve(in));
            out.flush();
        }
    }

    @Override
    protected void ended(Exception e) {
        last = "link closed: " + e;
    }

    /** Reads one command frame and returns the encoded reply. */
    byte[] serve(DataInputStream in) throws IOException {
        byte[] head = new byte[10];
        in.readFully(head);
        int len = ((head[6] & 0xFF) << 8) | (head[7] & 0xFF);
        byte[] raw = Arrays.copyOf(head, 11 + len);
        in.readFully(raw, 10, len + 1);
        int n = raw.length;
        byte[] cmd = null;
        byte[] payload;
        if (raw[n - 3] == 0x03 && Arrays.equals(CrcUtil.calcCrc(raw, 3, n - 5), Arrays.copyOfRange(raw, n - 2, n))) {
            boolean withCmd = raw[8] == 0x00;
            cmd = withCmd ? Arrays.copyOfRange(raw, 10, 12) : null;
            payload = Arrays.copyOfRange(raw, withCmd ? 12 : 10, n - 3);
        } else if (n >= 15 && raw[n - 5] == 0x03 && raw[n - 2] == 0 && raw[n - 1] == 0 && blankCrcOk(raw)) {
            payload = Arrays.copyOfRange(raw, 10, n - 5);
        } else {
            return reply(null, 0x02);
        }
        synchronized (this) {
            commands++;
            byte[] r = cmd == null ? noCode(payload) : command(((cmd[0] & 0xFF) << 8) | (cmd[1] & 0xFF), payload);
            last = (cmd == null ? "(no code)" : String.format("%02X%02X", cmd[0], cmd[1])) + ", reply of " + r.length + " bytes";
            return reply(cmd, r);
        }
    }

    /** CRC of a frame without command code, computed as CardDevice's frame does: over TYPE..TAIL and two zero bytes. */
    private static boolean blankCrcOk(byte[] raw) {
        int n = raw.length;
        byte[] covered = Arrays.copyOfRange(raw, 3, n - 2);
        covered[covered.length - 2] = 0;
        covered[covered.length - 1] = 0;
        return Arrays.equals(CrcUtil.calcCrc(covered, 0, covered.length), Arrays.copyOfRange(raw, n - 4, n - 2));
    }

    private static byte[] reply(byte[] cmd, int status) {
        return reply(cmd, new byte[]{(byte) status});
    }

    private static byte[] reply(byte[] cmd, byte[] payload) {
        Frame f = new Frame();
        if (cmd != null) {
            f.setData(cmd);
        } else {
            f.setMode((byte) 0x01);
        }
        f.setPayload(payload);
        f.setTrailer(f.checksum());
        return f.encode();
    }

    private byte[] command(int cmd, byte[] p) {
        switch (cmd) {
            case 0xD1D1:
                return search(p.length > 0 ? p[0] : 0);
            case 0xD1D2:
                return new byte[]{0};
            case 0xE103:
                if (p.length > 0 && p[0] == 0x04 ? rfCard == null : icCard == null) {
                    return new byte[]{1};
                }
                if (p.length > 0 && p[0] == 0x04) {
                    rfPowered = true;
                } else {
                    icPowered = true;
                }
                return new byte[]{0};
            case 0xE104:
                if (p.length > 0 && p[0] == 0x04) {
                    rfPowered = false;
                } else {
                    icPowered = false;
                }
                return new byte[]{0};
            case 0xE105:
                return apdu(p);
            case 0xC1D3: {
                byte[] rec = records.getOrDefault(p[1] & 0xFF, new byte[512]);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(new byte[]{0, p[1], 0x02, 0x00}, 0, 4);
                out.write(rec, 0, 512);
                return out.toByteArray();
            }
            case 0xC1D4: {
                int l = ((p[17] & 0xFF) << 8) | (p[18] & 0xFF);
                if (l > 512 || p.length < 19 + l) {
                    return new byte[]{1};
                }
                records.put(p[1] & 0xFF, Arrays.copyOfRange(p, 19, 19 + l));
                return new byte[]{0};
            }
            case 0xF1F1: {
                int l = ((p[2] & 0xFF) << 8) | (p[3] & 0xFF);
                if (l < 16 || p.length < 4 + l) {
                    return new byte[]{1};
                }
                return new byte[]{0};
            }
            default:
                return new byte[]{3};
        }
    }

    private byte[] search(byte kind) {
        Object rf = rfCard;
        if (kind == 0x04 && rf != null) {
            return new byte[]{0x04};
        }
        if (kind == 0x02 && rf instanceof SrIdCard) {
            byte[] id = ((SrIdCard) rf).id;
            byte[] r = new byte[1 + id.length];
            r[0] = 0x02;
            System.arraycopy(id, 0, r, 1, id.length);
            return r;
        }
        BankCard m = swiped;
        if (kind == 0x01 && m != null) {
            swiped = null;
            byte[] r = new byte[49];
            Arrays.fill(r, (byte) ' ');
            r[0] = 0x01;
            byte[] pan = m.pan.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(pan, 0, r, 1, Math.min(19, pan.length));
            byte[] rest = ("=" + m.expiry.substring(0, 4) + "201").getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(rest, 0, r, 20, rest.length);
            System.arraycopy(m.expiry.getBytes(StandardCharsets.US_ASCII), 0, r, 45, 4);
            return r;
        }
        return new byte[]{0};
    }

    /** E105: type, LEN(2 BE), APDU (the auth-id form has more bytes after it); to the powered card. */
    private byte[] apdu(byte[] p) {
        if (p.length < 3) {
            return new byte[]{1};
        }
        int l = ((p[1] & 0xFF) << 8) | (p[2] & 0xFF);
        if (p.length < 3 + l || l == 0) {
            return new byte[]{1};
        }
        byte[] apdu = Arrays.copyOfRange(p, 3, 3 + l);
        byte[] answer;
        Object rf = rfCard;
        if (rfPowered && rf instanceof SrIdCard) {
            answer = ((SrIdCard) rf).answer(apdu);
        } else if (rfPowered && rf instanceof BankCard) {
            answer = ((BankCard) rf).answer(apdu);
        } else if (icPowered && icCard != null) {
            answer = icCard.answer(apdu);
        } else {
            return new byte[]{1};
        }
        byte[] r = new byte[3 + answer.length];
        r[1] = (byte) (answer.length >> 8);
        r[2] = (byte) answer.length;
        System.arraycopy(answer, 0, r, 3, answer.length);
        return r;
    }

    /** Frames without a command code, told apart by their payload. */
    private byte[] noCode(byte[] p) {
        if (p.length == 0) {
            return info();
        }
        if (p.length >= 22 && (p[0] == 0x00 || p[0] == 0x01) && p[1] == 0 && p[2] == 0x02 && p[3] == 0x03) {
            int l = ((p[20] & 0xFF) << 8) | (p[21] & 0xFF);
            if (l % 8 != 0 || p.length < 22 + l) {
                return new byte[]{1};
            }
            byte[] out = crypt(p[0] == 0x00, Arrays.copyOfRange(p, 22, 22 + l));
            byte[] r = new byte[3 + out.length];
            r[1] = (byte) (out.length >> 8);
            r[2] = (byte) out.length;
            System.arraycopy(out, 0, r, 3, out.length);
            return r;
        }
        if (p.length > 5 && p[0] == 0x03 && p[1] == 0x01 && p[2] == 0x02 && p[3] == 0x00) {
            int l = ((p[4] >> 4) & 0xF) * 10 + (p[4] & 0xF);
            if (p.length < 6 + l || p[5 + l] != 0x04 || !Arrays.equals(Arrays.copyOfRange(p, 5, 5 + l), workKey)) {
                return new byte[]{1};
            }
            byte[] key = Arrays.copyOfRange(p, 6 + l, p.length);
            if (key.length != 16) {
                return new byte[]{1};
            }
            workKey = key;
            return new byte[]{0};
        }
        return new byte[]{3};
    }

    private byte[] crypt(boolean encrypt, byte[] data) {
        try {
            byte[] k = new byte[24];
            System.arraycopy(workKey, 0, k, 0, 16);
            System.arraycopy(workKey, 0, k, 16, 8);
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Device information, 184 bytes: type, state, serial (16), firmware, hardware, model (20 each),
     * name (64), battery mV (2), vendor (20), terminal id (16), four flags. */
    private byte[] info() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x01);
        out.write(rfPowered || icPowered ? 1 : 0);
        text(out, serial, 16);
        text(out, firmware, 20);
        text(out, "HW 2.1", 20);
        text(out, model, 20);
        text(out, model + " card device", 64);
        out.write(3950 >> 8);
        out.write(3950 & 0xFF);
        text(out, "stand-in", 20);
        text(out, serial, 16);
        out.write(rfCard != null ? 1 : 0);
        out.write(icCard != null ? 1 : 0);
        out.write(1);
        out.write(1);
        return Arrays.copyOf(out.toByteArray(), infoBytes);
    }

    private static void text(ByteArrayOutputStream out, String s, int n) {
        out.write(Arrays.copyOf(s.getBytes(StandardCharsets.US_ASCII), n), 0, n);
    }
}
