// Stand-in for a second-generation ID card on the phone's NFC (an NfcB tag): the tag's id,
// application data and protocol info, and its answers to the card commands that the SR decoding
// server stand-in sends through the reader (GET CHALLENGE 0084000008 and READ BINARY 00B0 of its
// 256-byte text block and 1024-byte photo). The tag reaches the app as Android delivers it: a Tag
// whose tag service (INfcTag, the NFC system service's binder) carries NfcB.transceive to this card.
package host.sr;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public class SrIdCard {
    /** Text block (256 bytes, UCS-2LE) followed by the photo (1024 bytes). */
    public final byte[] file = new byte[256 + 1024];
    public final byte[] id;
    /** False once the card is taken off the reader: every command then fails as a lost tag. */
    public volatile boolean present = true;
    public int commands;

    public SrIdCard(byte[] id) {
        this.id = id;
        for (int i = 0; i < 1024; i++) {
            file[256 + i] = (byte) (i * 7 + 3);
        }
    }

    /** A resident ID card with the given fields. */
    public static SrIdCard resident(String name, String gender, String nation, String birth, String address,
                                    String number, String authority, String from, String to) {
        SrIdCard c = new SrIdCard(new byte[]{0x5A, 0x11, 0x22, 0x33});
        c.put(0, 15, name).put(15, 1, gender).put(16, 2, nation).put(18, 8, birth).put(26, 35, address)
                .put(61, 18, number).put(79, 15, authority).put(94, 8, from).put(102, 8, to);
        return c;
    }

    public static SrIdCard sample() {
        return resident("张三", "1", "01", "19900101", "北京市东城区示例路1号", "110101199001010011",
                "北京市公安局东城分局", "20200101", "20400101");
    }

    /** Writes text into the text block at character position at, padded with spaces to chars. */
    public SrIdCard put(int at, int chars, String text) {
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < chars) {
            sb.append(' ');
        }
        byte[] b = sb.substring(0, chars).getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(b, 0, file, at * 2, b.length);
        return this;
    }

    /** The card's answer to one command (data + status word). */
    public synchronized byte[] answer(byte[] apdu) {
        commands++;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (apdu.length == 5 && apdu[0] == 0 && apdu[1] == (byte) 0x84) {
            byte[] challenge = new byte[apdu[4] & 0xFF];
            new SecureRandom().nextBytes(challenge);
            out.write(challenge, 0, challenge.length);
        } else if (apdu.length == 5 && apdu[0] == 0 && apdu[1] == (byte) 0xB0) {
            int off = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
            int len = apdu[4] == 0 ? 256 : apdu[4] & 0xFF;
            if (off + len > file.length) {
                return new byte[]{0x6B, 0x00};
            }
            out.write(file, off, len);
        } else {
            return new byte[]{0x6D, 0x00};
        }
        out.write(0x90);
        out.write(0x00);
        return out.toByteArray();
    }

    /** The NfcB tag of this card, as reader mode hands it to the app. */
    public Tag tag() {
        Bundle extras = new Bundle();
        extras.putByteArray(NfcB.EXTRA_APPDATA, new byte[]{0x00, 0x00, 0x00, 0x00});
        extras.putByteArray(NfcB.EXTRA_PROTINFO, new byte[]{0x00, 0x71, 0x71});
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "transceive":
                            return present ? new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer((byte[]) args[1]))
                                    : new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
                        case "isTagUpToDate":
                        case "isPresent":
                            return present;
                        case "getTechList":
                            return new int[]{TagTechnology.NFC_B};
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "SrIdCard tag service";
                        default:
                            Class<?> t = m.getReturnType();
                            return t == boolean.class ? Boolean.FALSE : t == int.class ? 0 : null;
                    }
                });
        Tag tag = new Tag(Arrays.copyOf(id, id.length), new int[]{TagTechnology.NFC_B}, new Bundle[]{extras}, 1, 1L, service);
        tag.setConnectedTechnology(TagTechnology.NFC_B);
        return tag;
    }
}
