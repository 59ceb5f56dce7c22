// Stand-in for a SIM card (GSM 11.11 "white card" with an STK applet and, optionally, a bank
// application): its file system and its answers to APDUs, for any reader that puts it in a slot
// (POS slots, the phone's NFC, USB/serial/Bluetooth readers). Plain API: atr() powers on/resets,
// transmit(apdu) gives data + status word.
//
// Files (FID): MF 3F00 { EF ICCID 2FE2 (10 bytes, BCD nibble-swapped), EF SN 2F02 (10 bytes),
// DF TELECOM 7F10 { EF MSISDN 6F40 (record 28 bytes), EF SMSP 6F42 (record 40 bytes) },
// DF GSM 7F20 { EF IMSI 6F07 (9 bytes) }, vendor DF 7FF0 { EF IMSI 6F07 (9 bytes) } }.
// CLA A0: SELECT (9Fxx, then GET RESPONSE), READ/UPDATE BINARY, READ/UPDATE RECORD, the white
// card's IMSI write A0F4 (ri + IMSI for 7F20 + IMSI for 7FF0; refused with 6985 once an IMSI is
// written), STK TERMINAL PROFILE / FETCH / TERMINAL RESPONSE / ENVELOPE. CLA 00: SELECT by FID or
// by name (PSE, the bank application), READ BINARY, READ RECORD of the bank records.
// An SMS-PP download envelope (D1) makes the applet answer 91xx with a SEND SHORT MESSAGE that
// carries the card's IMSI and ICCID as stored.
package host.sim;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static host.Host.hex;

public class SimCard {
    static final byte[] PSE = "1PAY.SYS.DDF01".getBytes();
    static final byte[] BANK_AID = hex("A000000333010101");

    /** A file: a DF (children) or an EF (transparent data, or records of recordLength). */
    public static class Node {
        public final int fid;
        public final Node parent;
        public final Map<Integer, Node> children = new LinkedHashMap<>();
        public byte[] data;
        public int recordLength;

        Node(int fid, Node parent) {
            this.fid = fid;
            this.parent = parent;
            if (parent != null) {
                parent.children.put(fid, this);
            }
        }

        boolean isDf() {
            return data == null;
        }
    }

    public final Node mf = new Node(0x3F00, null);
    /** The bank application's PAN and expiry (YYMMDD); null PAN = no bank application. */
    public String pan;
    public String expiry;
    /** ri written with the IMSI (4 bytes), null until then. */
    public byte[] ri;
    public int commands;

    private Node current = mf;
    private byte[] response = new byte[0];
    private byte[] pending;
    private int emvApp; // 0 none, 1 PSE, 2 bank application

    /**
     * A card with the given ICCID (20 digits), IMSI (15 digits, null = blank white card), MSISDN and
     * SMS centre (11 digits each, null = not written).
     */
    public SimCard(String iccid, String imsi, String msisdn, String smsc) {
        transparent(mf, 0x2FE2, swap(iccid));
        transparent(mf, 0x2F02, sn(iccid));
        Node telecom = new Node(0x7F10, mf);
        record(telecom, 0x6F40, 28, msisdn == null ? ff(28) : hex(repeat("FF", 14) + "089168" + swap(msisdn + "F") + repeat("FF", 5)));
        record(telecom, 0x6F42, 40, smsc == null ? ff(40) : hex(repeat("FF", 12) + "FD" + repeat("FF", 12) + "089168" + swap(smsc + "F") + repeat("FF", 6)));
        Node gsm = new Node(0x7F20, mf);
        Node vendor = new Node(0x7FF0, mf);
        transparent(gsm, 0x6F07, imsi == null ? ff(9) : hex(swap("809" + imsi)));
        transparent(vendor, 0x6F07, imsi == null ? ff(9) : hex(swap("809" + imsi)));
    }

    public static SimCard sample() {
        SimCard c = new SimCard("89860012345678901234", "460001234567890", "13800000000", "13800100500");
        c.pan = "6212345678901234567";
        c.expiry = "301231";
        return c;
    }

    /** A white card: ICCID only, nothing written yet. */
    public static SimCard blank() {
        return new SimCard("89860098765432109876", null, null, null);
    }

    /** Powers on or resets: selection, pending STK command and application are dropped. */
    public synchronized byte[] atr() {
        current = mf;
        response = new byte[0];
        pending = null;
        emvApp = 0;
        return hex("3B9F95801FC78031E073FE211B63E5000083");
    }

    /** The card's answer to one APDU: data + status word. */
    public synchronized byte[] transmit(byte[] apdu) {
        commands++;
        if (apdu == null || apdu.length < 4) {
            return sw(0x6700);
        }
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        int p3 = apdu.length > 4 ? apdu[4] & 0xFF : 0;
        byte[] body = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, apdu.length) : new byte[0];
        if (cla == 0xA0) {
            switch (ins) {
                case 0xA4:
                    return body.length == 2 ? select(fid(body), true) : sw(0x6700);
                case 0xC0:
                    return p3 <= response.length ? ok(Arrays.copyOf(response, p3)) : sw(0x6700 | response.length);
                case 0xB0:
                    return readBinary((p1 << 8) | p2, p3 == 0 ? 256 : p3);
                case 0xD6:
                    return updateBinary((p1 << 8) | p2, body);
                case 0xB2:
                    return readRecord(p1, p2, p3);
                case 0xDC:
                    return updateRecord(p1, p2, p3, body);
                case 0xF4:
                    return writeImsi(p3, body);
                case 0x10:
                    return terminalProfile();
                case 0x12:
                    return fetch(p3);
                case 0x14:
                    pending = null;
                    return sw(0x9000);
                case 0xC2:
                    return envelope(body);
                default:
                    return sw(0x6D00);
            }
        }
        if (cla == 0x00) {
            switch (ins) {
                case 0xA4:
                    if (p1 == 0x04) {
                        return selectByName(body);
                    }
                    if (body.length != 2) {
                        return sw(0x6700);
                    }
                    byte[] r = select(fid(body), false);
                    return r.length == 2 && (r[0] & 0xFF) == 0x61 && p2 == 0x0C ? sw(0x9000) : r;
                case 0xB0:
                    return readBinary((p1 << 8) | p2, p3 == 0 ? 256 : p3);
                case 0xB2:
                    return emvRecord(p1, p2 >> 3);
                default:
                    return sw(0x6D00);
            }
        }
        return sw(0x6E00);
    }

    // ---- the file system ----

    private byte[] select(int fid, boolean gsm) {
        Node n = find(fid);
        if (n == null) {
            return sw(gsm ? 0x9404 : 0x6A82);
        }
        current = n;
        emvApp = 0;
        response = n.isDf() ? dfResponse(n) : efResponse(n);
        return sw((gsm ? 0x9F00 : 0x6100) | response.length);
    }

    /** The MF, a DF under the MF, a file of the current DF, or a file beside the current EF. */
    private Node find(int fid) {
        if (fid == 0x3F00) {
            return mf;
        }
        Node df = current.isDf() ? current : current.parent;
        if (df.children.containsKey(fid)) {
            return df.children.get(fid);
        }
        if (df.parent != null && df.parent.children.containsKey(fid)) {
            return df.parent.children.get(fid);
        }
        return mf.children.get(fid);
    }

    private byte[] dfResponse(Node n) {
        int efs = 0, dfs = 0;
        for (Node c : n.children.values()) {
            if (c.isDf()) {
                dfs++;
            } else {
                efs++;
            }
        }
        return new byte[]{0, 0, 0x10, 0x00, (byte) (n.fid >> 8), (byte) n.fid, (byte) (n == mf ? 1 : 2), 0, 0, 0, 0, 0,
                9, 0x13, (byte) dfs, (byte) efs, 4, 0, (byte) 0x83, (byte) 0x8A, (byte) 0x83, (byte) 0x8A};
    }

    private byte[] efResponse(Node n) {
        int size = n.data.length;
        return new byte[]{0, 0, (byte) (size >> 8), (byte) size, (byte) (n.fid >> 8), (byte) n.fid, 4, 0,
                0x11, (byte) 0xF4, 0x44, 1, 2, (byte) (n.recordLength > 0 ? 1 : 0), (byte) n.recordLength};
    }

    private byte[] readBinary(int off, int len) {
        if (current.isDf()) {
            return sw(0x9400);
        }
        if (current.recordLength > 0) {
            return sw(0x9408);
        }
        if (off + len > current.data.length) {
            return sw(0x6B00);
        }
        return ok(Arrays.copyOfRange(current.data, off, off + len));
    }

    private byte[] updateBinary(int off, byte[] body) {
        if (current.isDf()) {
            return sw(0x9400);
        }
        if (current.recordLength > 0) {
            return sw(0x9408);
        }
        if (off + body.length > current.data.length) {
            return sw(0x6B00);
        }
        System.arraycopy(body, 0, current.data, off, body.length);
        return sw(0x9000);
    }

    private byte[] readRecord(int rec, int mode, int len) {
        byte[] error = recordError(rec, mode, len, len);
        if (error != null) {
            return error;
        }
        int off = (rec - 1) * len;
        return ok(Arrays.copyOfRange(current.data, off, off + len));
    }

    private byte[] updateRecord(int rec, int mode, int len, byte[] body) {
        byte[] error = recordError(rec, mode, len, body.length);
        if (error != null) {
            return error;
        }
        System.arraycopy(body, 0, current.data, (rec - 1) * len, len);
        return sw(0x9000);
    }

    /** The status word a record access to the current file gets, null when it may go ahead. */
    private byte[] recordError(int rec, int mode, int len, int bodyLength) {
        if (current.isDf()) {
            return sw(0x9400);
        }
        if (current.recordLength == 0) {
            return sw(0x9408);
        }
        if (mode != 4 || rec < 1 || rec * current.recordLength > current.data.length) {
            return sw(0x9402);
        }
        return len != current.recordLength || bodyLength != len ? sw(0x6700 | current.recordLength) : null;
    }

    /** The white card's IMSI write: [ri(4)] + IMSI for 7F20 + IMSI for 7FF0, only while no IMSI is written. */
    private byte[] writeImsi(int p3, byte[] body) {
        if ((p3 != 0x12 && p3 != 0x16) || body.length != p3) {
            return sw(0x6700);
        }
        Node gsm = mf.children.get(0x7F20).children.get(0x6F07);
        Node vendor = mf.children.get(0x7FF0).children.get(0x6F07);
        if (!Arrays.equals(gsm.data, ff(9)) || !Arrays.equals(vendor.data, ff(9))) {
            return sw(0x6985);
        }
        int at = p3 - 18;
        ri = at > 0 ? Arrays.copyOf(body, at) : null;
        gsm.data = Arrays.copyOfRange(body, at, at + 9);
        vendor.data = Arrays.copyOfRange(body, at + 9, at + 18);
        return sw(0x9000);
    }

    // ---- STK ----

    private byte[] terminalProfile() {
        // SET UP MENU with one item, "SIM".
        return proactive(hex("810301250082028182850353494D8F0401534D53"));
    }

    private byte[] fetch(int len) {
        if (pending == null) {
            return sw(0x6F00);
        }
        if (len != pending.length) {
            return sw(0x6700 | pending.length);
        }
        byte[] c = pending;
        pending = null;
        return ok(c);
    }

    private byte[] envelope(byte[] body) {
        if (body.length == 0 || (body[0] & 0xFF) != 0xD1) {
            return sw(0x9000);
        }
        // SMS-PP download: the applet answers with a SEND SHORT MESSAGE carrying IMSI and ICCID.
        ByteArrayOutputStream tpdu = new ByteArrayOutputStream();
        tpdu.write(0x01);
        byte[] imsi = mf.children.get(0x7F20).children.get(0x6F07).data;
        byte[] iccid = mf.children.get(0x2FE2).data;
        tpdu.write(imsi, 0, imsi.length);
        tpdu.write(iccid, 0, iccid.length);
        byte[] t = tpdu.toByteArray();
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        c.write(hex("8103011300820281838B"), 0, 10);
        c.write(t.length);
        c.write(t, 0, t.length);
        return proactive(c.toByteArray());
    }

    private byte[] proactive(byte[] tlvs) {
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        c.write(0xD0);
        c.write(tlvs.length);
        c.write(tlvs, 0, tlvs.length);
        pending = c.toByteArray();
        return sw(0x9100 | pending.length);
    }

    // ---- the bank application (EMV, CLA 00) ----

    private byte[] selectByName(byte[] name) {
        if (pan != null && Arrays.equals(name, PSE)) {
            emvApp = 1;
            return ok(tlv(0x6F, concat(tlv(0x84, PSE), tlv(0xA5, tlv(0xBF0C, tlv(0x61, tlv(0x4F, BANK_AID)))))));
        }
        if (pan != null && emvApp > 0 && Arrays.equals(name, BANK_AID)) {
            emvApp = 2;
            return ok(tlv(0x6F, concat(tlv(0x84, BANK_AID), tlv(0xA5, tlv(0x50, "UnionPay".getBytes())))));
        }
        return sw(0x6A82);
    }

    private byte[] emvRecord(int rec, int sfi) {
        if (emvApp == 1 && sfi == 1 && rec == 1) {
            return ok(tlv(0x70, tlv(0x61, concat(tlv(0x4F, BANK_AID), tlv(0x50, "UnionPay".getBytes())))));
        }
        if (emvApp == 2 && sfi == 2 && rec == 1) {
            String p = pan.length() % 2 == 0 ? pan : pan + "F";
            return ok(tlv(0x70, concat(tlv(0x5A, hex(p)), tlv(0x5F24, hex(expiry)), tlv(0x5F34, new byte[]{1}))));
        }
        return sw(emvApp == 0 ? 0x6985 : 0x6A83);
    }

    // ---- helpers ----

    /** The contents of a file by path, e.g. file(0x7F20, 0x6F07); null if missing. */
    public synchronized byte[] file(int... path) {
        Node n = mf;
        for (int fid : path) {
            n = n == null ? null : n.children.get(fid);
        }
        return n == null ? null : n.data.clone();
    }

    /** The card's values as a reader decodes them (IMSI/MSISDN/SMSC "" when not written). */
    public synchronized String describe() {
        String imsi = swap(toHex(file(0x7F20, 0x6F07)));
        String msisdn = swap(toHex(file(0x7F10, 0x6F40)).substring(34, 46));
        String smsc = swap(toHex(file(0x7F10, 0x6F42)).substring(56, 68));
        return "ICCID " + swap(toHex(file(0x2FE2))) + ", IMSI " + (imsi.startsWith("F") ? "" : imsi.substring(3))
                + ", MSISDN " + msisdn.replace("F", "") + ", SMSC " + smsc.replace("F", "")
                + (ri == null ? "" : ", ri " + toHex(ri)) + (pan == null ? "" : ", bank card " + pan);
    }

    private static void transparent(Node df, int fid, byte[] data) {
        new Node(fid, df).data = data;
    }

    private static void transparent(Node df, int fid, String hexData) {
        transparent(df, fid, hex(hexData));
    }

    private static void record(Node df, int fid, int len, byte[] data) {
        Node n = new Node(fid, df);
        n.data = data;
        n.recordLength = len;
    }

    /** The SN file (hex): an issuer pair A0B1, then ICCID digits 5 to 20. */
    private static String sn(String iccid) {
        return "A0B1" + iccid.substring(4, 20);
    }

    static int fid(byte[] b) {
        return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
    }

    static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            o.write(tag >> 8);
        }
        o.write(tag);
        o.write(value.length);
        o.write(value, 0, value.length);
        return o.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            o.write(p, 0, p.length);
        }
        return o.toByteArray();
    }

    static byte[] ok(byte[] data) {
        return concat(data, sw(0x9000));
    }

    static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    static byte[] ff(int n) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) 0xFF);
        return b;
    }

    static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(s);
        }
        return b.toString();
    }

    /** Swaps the two characters of each pair: "8986" <-> "9868". */
    public static String swap(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i + 1 < s.length(); i += 2) {
            b.append(s.charAt(i + 1)).append(s.charAt(i));
        }
        return b.toString();
    }

    public static String toHex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }
}
