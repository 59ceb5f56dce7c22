package com.renletro.codec;

import com.renletro.idcard.HexUtil;

/**
 * The same conversions as idcard.HexUtil under the names the SIM code uses.
 */
public abstract class HexCodec {

    /** "" gives an empty array. */
    public static byte[] hexToBytes(String hex) {
        return HexUtil.hexToBytes(hex);
    }

    /** bytesToHexPart(b, 0, 1, 1) is the hex of b[1]. */
    public static String bytesToHexPart(byte[] bytes, int spaced, int off, int len) {
        return HexUtil.toHex(bytes, spaced, off, len);
    }
}
