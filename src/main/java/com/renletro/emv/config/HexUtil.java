package com.renletro.emv.config;

import com.renletro.hex.HexUtils;

/**
 * Hex text for logs; the same job as {@link HexUtils#encodeHex}, which does it.
 */
public abstract class HexUtil {

    public static String toHexString(byte[] b, int off, int len) {
        return HexUtils.encodeHex(b, off, len);
    }
}
