// Part of the Kaer reader stand-in: the ID card placed on the simulated reader, kept as its
// fields and written out as the card's 256-byte UCS-2 text block and its 1024-byte WLT photo; it
// answers APDUs (through a reader, or over NFC) with its record file readable by READ BINARY.
package host.kaer;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public class KaerCard {
    /** Card type marker at byte 248: ' ' resident, 'I' foreign permanent residence, 'J' HK/Macau/Taiwan permit. */
    public char type = ' ';
    public String name = "";
    public String englishName = "";
    public String genderCode = "1";
    public String nationCode = "";
    public String nationality = "";
    public String birth = "";
    public String address = "";
    public String number = "";
    public String authority = "";
    public String validFrom = "";
    public String validTo = "";
    public String passNumber = "";
    public String issueCount = "";
    public String version = "";
    public String authorityCode = "";
    /** The card's 4-byte serial (also its M1 UID). */
    public byte[] serial = {0x11, 0x22, 0x33, 0x44};

    private final SecureRandom random = new SecureRandom();

    public static KaerCard resident() {
        KaerCard c = new KaerCard();
        c.name = "张三";
        c.genderCode = "1";
        c.nationCode = "01";
        c.birth = "19900101";
        c.address = "北京市东城区示例路1号";
        c.number = "11010119900101123X";
        c.authority = "北京市公安局东城分局";
        c.validFrom = "20200101";
        c.validTo = "20400101";
        return c;
    }

    public static KaerCard foreign() {
        KaerCard c = new KaerCard();
        c.type = 'I';
        c.englishName = "SMITH, JOHN";
        c.name = "史密斯";
        c.genderCode = "1";
        c.number = "USA110099011800";
        c.nationality = "USA";
        c.validFrom = "20200101";
        c.validTo = "20300101";
        c.birth = "19880118";
        c.version = "01";
        c.authorityCode = "1100";
        return c;
    }

    public static KaerCard hkmo() {
        KaerCard c = new KaerCard();
        c.type = 'J';
        c.name = "李四";
        c.genderCode = "2";
        c.birth = "19950505";
        c.address = "广东省深圳市福田区示例街2号";
        c.number = "810000199505050028";
        c.authority = "深圳市公安局";
        c.validFrom = "20210101";
        c.validTo = "20260101";
        c.passNumber = "H12345678";
        c.issueCount = "01";
        return c;
    }

    public static KaerCard named(String kind) {
        switch (kind) {
            case "resident":
                return resident();
            case "foreign":
            case "I":
                return foreign();
            case "hkmo":
            case "J":
                return hkmo();
            case "none":
                return null;
            default:
                throw new IllegalArgumentException("card: resident, foreign, hkmo or none");
        }
    }

    /** The 256-byte text block, space-padded UTF-16LE. */
    public byte[] text() {
        byte[] t = new byte[256];
        put(t, 0, 256, "");
        if (type == 'I') {
            put(t, 0, 120, englishName);
            put(t, 120, 2, genderCode);
            put(t, 122, 30, number);
            put(t, 152, 6, nationality);
            put(t, 158, 30, name);
            put(t, 188, 16, validFrom);
            put(t, 204, 16, validTo);
            put(t, 220, 16, birth);
            put(t, 236, 4, version);
            put(t, 240, 8, authorityCode);
        } else {
            put(t, 0, 30, name);
            put(t, 30, 2, genderCode);
            put(t, 32, 4, nationCode);
            put(t, 36, 16, birth);
            put(t, 52, 70, address);
            put(t, 122, 36, number);
            put(t, 158, 30, authority);
            put(t, 188, 16, validFrom);
            put(t, 204, 16, validTo);
            if (type == 'J') {
                put(t, 220, 18, passNumber);
                put(t, 238, 4, issueCount);
            }
        }
        put(t, 248, 2, String.valueOf(type));
        return t;
    }

    /** 1024 bytes standing for the card's WLT-compressed photo, derived from the card number. */
    public byte[] photo() {
        byte[] p = new byte[1024];
        int h = number.hashCode();
        for (int i = 0; i < p.length; i++) {
            h = h * 1103515245 + 12345;
            p[i] = (byte) (h >>> 16);
        }
        return p;
    }

    /** The record file: text length (2, big-endian), photo length (2, big-endian), text, photo. */
    public byte[] recordFile() {
        byte[] text = text();
        byte[] photo = photo();
        byte[] f = new byte[4 + text.length + photo.length];
        f[0] = (byte) (text.length >> 8);
        f[1] = (byte) text.length;
        f[2] = (byte) (photo.length >> 8);
        f[3] = (byte) photo.length;
        System.arraycopy(text, 0, f, 4, text.length);
        System.arraycopy(photo, 0, f, 4 + text.length, photo.length);
        return f;
    }

    /**
     * A small ISO 7816 card: SELECT (any file: the record file), READ BINARY of the record file
     * (00 B0 offset(2) Le), GET CHALLENGE; anything else is "instruction not supported".
     */
    public byte[] transceive(byte[] apdu) {
        if (apdu.length >= 4 && apdu[0] == 0x00 && apdu[1] == (byte) 0xA4) {
            return new byte[]{(byte) 0x90, 0x00};
        }
        if (apdu.length == 5 && apdu[0] == 0x00 && apdu[1] == (byte) 0xB0) {
            byte[] file = recordFile();
            int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
            int le = apdu[4] == 0 ? 256 : apdu[4] & 0xFF;
            if (offset >= file.length) {
                return new byte[]{0x6B, 0x00};
            }
            byte[] r = Arrays.copyOfRange(file, offset, Math.min(file.length, offset + le) + 2);
            r[r.length - 2] = (byte) 0x90;
            r[r.length - 1] = 0x00;
            return r;
        }
        if (apdu.length == 5 && apdu[0] == 0x00 && apdu[1] == (byte) 0x84) {
            byte[] r = new byte[(apdu[4] & 0xFF) + 2];
            random.nextBytes(r);
            r[r.length - 2] = (byte) 0x90;
            r[r.length - 1] = 0x00;
            return r;
        }
        return new byte[]{0x6D, 0x00};
    }

    private static void put(byte[] t, int offset, int len, String s) {
        for (int i = 0; i + 1 < len; i += 2) {
            t[offset + i] = 0x20;
            t[offset + i + 1] = 0;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(b, 0, t, offset, Math.min(len, b.length));
    }
}
