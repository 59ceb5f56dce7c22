package com.cyrelio.sdk.utils;

import com.renletro.hex.HexUtils;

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
        StringBuilder sb = new StringBuilder(n * 3 + 8);
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(HexUtils.encodeHex(data, i, 1));
        }
        if (n < data.length) {
            sb.append(" ...(").append(data.length).append(')');
        }
        return sb.toString();
    }

    public static String byteToHexString(byte[] data) {
        return data == null ? "" : HexUtils.toHex(data);
    }
}
