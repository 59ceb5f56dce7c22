package com.renletro.idcard;

/**
 * The same conversions as HexUtil under the names the NFC reader uses.
 */
public abstract class Hex2BinUtil {

    public static String bytesToHex(byte[] bytes, int spaced, int off, int len) {
        return HexUtil.toHex(bytes, spaced, off, len);
    }

    public static byte[] hexToBytes(String hex) {
        return HexUtil.hexToBytes(hex);
    }
}
