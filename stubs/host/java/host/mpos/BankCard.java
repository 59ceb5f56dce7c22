// Stand-in for a bank card (EMV contact/contactless chip, or its magnetic stripe) at the mPOS device:
// it answers SELECT of the payment system environment (1PAY.SYS.DDF01), READ RECORD of the directory (the AID), SELECT
// of its application and READ RECORD of its track data (tags 57, 5A PAN, 5F24 expiry), all built
// from its own fields; other commands get 6D00.
package host.mpos;

import com.renletro.idcard.HexUtil;

import java.nio.charset.StandardCharsets;

public class BankCard {
    public final String pan;
    /** YYMMDD */
    public final String expiry;
    public final String aid;

    public BankCard(String pan, String expiry, String aid) {
        this.pan = pan;
        this.expiry = expiry;
        this.aid = aid;
    }

    public static BankCard sample() {
        return new BankCard("6222021234567890", "301231", "A000000333010101");
    }

    /** The PAN packed as BCD, an odd length padded with F. */
    String panBcd() {
        return pan.length() % 2 == 0 ? pan : pan + "F";
    }

    /** The card's answer (data + status word) to one command. */
    public synchronized byte[] answer(byte[] apdu) {
        String c = HexUtil.toHex(apdu, 0, 0, apdu.length);
        String pse = HexUtil.toHex("1PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII), 0, 0, 14);
        String r;
        if (c.equals("00A404000E" + pse) || c.equals("00A404000E" + pse + "00")) {
            r = tlv("6F", tlv("84", pse) + tlv("A5", tlv("88", "01")));
        } else if (c.equals("00B2010C00")) {
            r = tlv("70", tlv("61", tlv("4F", aid) + tlv("50", HexUtil.toHex("DEBIT".getBytes(StandardCharsets.US_ASCII), 0, 0, 5))));
        } else if (c.startsWith("00A40400") && c.length() >= 10 && c.substring(10).startsWith(aid)) {
            r = tlv("6F", tlv("84", aid) + tlv("A5", tlv("50", "4445424954")));
        } else if (c.equals("00B2011400")) {
            String track2 = panBcd().replace("F", "") + "D" + expiry.substring(0, 4) + "2010000000000";
            if (track2.length() % 2 != 0) {
                track2 += "F";
            }
            r = tlv("70", tlv("57", track2) + tlv("5A", panBcd()) + tlv("5F24", expiry));
        } else {
            return new byte[]{0x6D, 0x00};
        }
        return HexUtil.hexToBytes(r + "9000");
    }

    static String tlv(String tag, String valueHex) {
        int n = valueHex.length() / 2;
        return tag + (n > 0x7F ? "81" : "") + String.format("%02X", n) + valueHex;
    }
}
