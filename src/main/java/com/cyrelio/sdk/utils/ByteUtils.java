package com.cyrelio.sdk.utils;

import com.renletro.hex.HexUtils;
import com.renletro.idcard.HexUtil;

/**
 * Hex text of byte arrays for the log.
 */
public class ByteUtils {

    /** Space-separated hex of all bytes. */
    public static String formatData(byte[] data) {
        return data == null ? "null" : formatData(data, data.length);
    }

    /** Space-separated hex of at most maxBytes bytes, with "..." when more follow. */
    public static String formatData(byte[] data, int maxBytes) {
        if (data == null) {
            return "null";
        }
        int n = Math.min(data.length, Math.max(0, maxBytes));
        String hex = HexUtil.toHex(data, 1, 0, n).trim();
        return n < data.length ? hex + " ...(" + data.length + ")" : hex;
    }

    public static String byteToHexString(byte[] data) {
        return data == null ? "" : HexUtils.toHex(data);
    }
}
