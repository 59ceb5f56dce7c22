// Stand-in for a Kaer-style ID card reader with its own SAM (the device): takes the host's A frames
// (AA AA AA 96 type LEN cmd CHK), answers search / select / read / device info / APDU / I2C / M1 /
// fingerprint-power / finger-module / lost-pack commands, and sends the card record either as one
// frame or, in pack mode, as 57-byte C packs (D packs on request). B frames (BB BB BB 96 69 LEN
// APDU CHK, relayed from a decoding server) pass their APDU to the card and carry its answer back
// in a B frame (6F 00 without a card). Bytes before a frame prefix (the wake-up bytes) are skipped.
package host.kaer;

import host.FrameDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KaerReader implements FrameDevice {
    static final byte[] A_PRE = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96};
    static final byte[] B_PRE = {(byte) 0xBB, (byte) 0xBB, (byte) 0xBB, (byte) 0x96, 0x69};
    static final byte[] C_PRE = {(byte) 0xCC, (byte) 0xCC, (byte) 0xCC, (byte) 0x96, 0x69};
    static final byte[] D_PRE = {(byte) 0xDD, (byte) 0xDD, (byte) 0xDD, (byte) 0x96, 0x69};
    static final int PACK_PAYLOAD = 57;

    /** The card on the reader; null when there is none. */
    public volatile KaerCard card;
    /** Send the record as C packs instead of one frame (USB readers of the pack kind). */
    public volatile boolean packMode;
    /** Pack indexes left out of the next record sent in pack mode (each dropped once). */
    public final Set<Integer> dropPacks = new HashSet<>();
    /** Send the next reply with a broken prefix (a line fault). */
    public volatile boolean garbleNextReply;
    public String deviceType = "KT8000";
    public String deviceName = "KT8000-V5.9";
    public String deviceId = "KR20260001";

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final byte[] eeprom = new byte[256];
    private boolean found;
    private boolean selected;
    private byte[] lastRecordFrame;

    public KaerReader(KaerCard card) {
        this.card = card;
    }

    /** Takes bytes the host wrote; returns the reply messages (frames or packs) in order. */
    public synchronized List<byte[]> receive(byte[] data, int offset, int len) {
        pending.write(data, offset, len);
        List<byte[]> replies = new ArrayList<>();
        byte[] buf = pending.toByteArray();
        int p = 0;
        while (true) {
            int start = indexOf(buf, A_PRE, p);
            int startB = indexOf(buf, B_PRE, p);
            boolean relay = startB >= 0 && (start < 0 || startB < start);
            start = relay ? startB : start;
            if (start < 0) {
                p = Math.max(p, buf.length - (A_PRE.length - 1));
                break;
            }
            if (buf.length - start < 7) {
                p = start;
                break;
            }
            int frameLen = ((buf[start + 5] & 0xFF) << 8) | (buf[start + 6] & 0xFF);
            if (buf.length - start < 7 + frameLen) {
                p = start;
                break;
            }
            byte type = buf[start + 4];
            byte[] body = Arrays.copyOfRange(buf, start + 7, start + 7 + frameLen);
            p = start + 7 + frameLen;
            if (relay) {
                if (frameLen >= 1 && xor(buf, start + 5, 2 + frameLen - 1) == body[frameLen - 1]) {
                    KaerCard card = this.card;
                    byte[] apdu = Arrays.copyOf(body, frameLen - 1);
                    replies.add(frame(B_PRE, card == null ? new byte[]{0x6F, 0x00} : card.transceive(apdu)));
                }
                continue;
            }
            if (frameLen < 1 || xor(buf, start + 5, 2 + frameLen - 1) != body[frameLen - 1]) {
                replies.add(frame(type, status(0x10)));
            } else {
                answer(type, Arrays.copyOf(body, frameLen - 1), replies);
            }
        }
        pending.reset();
        pending.write(buf, Math.max(0, p), buf.length - Math.max(0, p));
        if (garbleNextReply && !replies.isEmpty()) {
            garbleNextReply = false;
            replies.get(0)[0] = 0x55;
        }
        return replies;
    }

    private void answer(byte type, byte[] cmd, List<byte[]> replies) {
        int c = cmd.length >= 2 ? ((cmd[0] & 0xFF) << 8) | (cmd[1] & 0xFF) : -1;
        KaerCard card = this.card;
        if (type == 0x40) {
            replies.add(frame(type, i2c(c, cmd)));
            return;
        }
        if (type == 0x60) {
            replies.add(frame(type, card == null ? status(0x80) : concat(status(0x90), Arrays.copyOf(card.serial, 16))));
            return;
        }
        if (type == 0x50) {
            replies.add(frame(type, status(card == null ? 0x80 : 0x90)));
            return;
        }
        switch (c) {
            case 0x2001:
                found = card != null;
                selected = false;
                replies.add(frame(type, concat(status(found ? 0x9F : 0x80), new byte[4])));
                break;
            case 0x2002:
                selected = found && card != null;
                replies.add(frame(type, selected ? concat(status(0x90), Arrays.copyOf(card.serial, 8)) : status(0x81)));
                break;
            case 0x3001:
                if (!selected || card == null) {
                    replies.add(frame(type, status(0x41)));
                } else {
                    sendRecord(card, replies);
                }
                found = false;
                selected = false;
                break;
            case 0x3021:
                if (lastRecordFrame != null && cmd.length >= 3) {
                    replies.add(pack(D_PRE, lastRecordFrame, cmd[2] & 0xFF));
                }
                break;
            case 0x12FF:
                replies.add(frame(type, concat(status(0x90),
                        (deviceType + ";" + deviceName + ";" + deviceId).getBytes(StandardCharsets.US_ASCII))));
                break;
            case 0x3C01:
                replies.add(frame(type, card == null ? status(0x80)
                        : concat(status(0x90), card.transceive(Arrays.copyOfRange(cmd, 2, cmd.length)))));
                break;
            case 0x0B01:
            case 0x0A03:
                replies.add(frame(type, new byte[]{cmd[0], cmd[1], (byte) (cmd.length == 3 && cmd[2] <= 1 ? 0x90 : 0x91)}));
                break;
            default:
                replies.add(frame(type, status(0x21)));
                break;
        }
    }

    private void sendRecord(KaerCard card, List<byte[]> replies) {
        byte[] record = frame((byte) 0x69, concat(status(0x90), card.recordFile()));
        if (!packMode) {
            replies.add(record);
            return;
        }
        lastRecordFrame = record;
        int total = (record.length + PACK_PAYLOAD - 1) / PACK_PAYLOAD;
        for (int i = 1; i <= total; i++) {
            if (!dropPacks.remove(i)) {
                replies.add(pack(C_PRE, record, i));
            }
        }
    }

    /** I2C crypt memory: 0C 01 n reads n bytes, 0C 02 data writes data from address 0. */
    private byte[] i2c(int c, byte[] cmd) {
        if (c == 0x0C01 && cmd.length == 3) {
            return concat(status(0x90), Arrays.copyOf(eeprom, cmd[2] & 0xFF));
        }
        if (c == 0x0C02) {
            int n = Math.min(eeprom.length, cmd.length - 2);
            System.arraycopy(cmd, 2, eeprom, 0, n);
            return status(0x90);
        }
        return status(0x21);
    }

    private static byte[] status(int sw3) {
        return new byte[]{0x00, 0x00, (byte) sw3};
    }

    /** A reply frame: A_pre, type, LEN (body + CHK), body, CHK (XOR of LEN and body). */
    static byte[] frame(byte type, byte[] body) {
        byte[] prefix = Arrays.copyOf(A_PRE, 5);
        prefix[4] = type;
        return frame(prefix, body);
    }

    /** A frame with a 5-byte prefix: prefix, LEN (body + CHK), body, CHK (XOR of LEN and body). */
    static byte[] frame(byte[] prefix, byte[] body) {
        int len = body.length + 1;
        byte[] f = new byte[7 + len];
        System.arraycopy(prefix, 0, f, 0, 5);
        f[5] = (byte) (len >> 8);
        f[6] = (byte) len;
        System.arraycopy(body, 0, f, 7, body.length);
        f[f.length - 1] = xor(f, 5, 2 + body.length);
        return f;
    }

    /** Pack i (1-based) of a record frame: prefix, total, index, 57 bytes (the last one zero-padded). */
    static byte[] pack(byte[] prefix, byte[] record, int index) {
        int total = (record.length + PACK_PAYLOAD - 1) / PACK_PAYLOAD;
        byte[] p = new byte[64];
        System.arraycopy(prefix, 0, p, 0, 5);
        p[5] = (byte) total;
        p[6] = (byte) index;
        int from = (index - 1) * PACK_PAYLOAD;
        if (index >= 1 && from < record.length) {
            System.arraycopy(record, from, p, 7, Math.min(PACK_PAYLOAD, record.length - from));
        }
        return p;
    }

    /** XOR of len bytes from from. */
    static byte xor(byte[] b, int from, int len) {
        byte x = 0;
        for (int i = from; i < from + len; i++) {
            x ^= b[i];
        }
        return x;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] b, byte[] sub, int from) {
        outer:
        for (int i = Math.max(0, from); i + sub.length <= b.length; i++) {
            for (int j = 0; j < sub.length; j++) {
                if (b[i + j] != sub[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
