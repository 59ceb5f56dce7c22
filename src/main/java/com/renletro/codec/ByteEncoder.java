package com.renletro.codec;

import com.renletro.idcard.HexUtil;

/**
 * Text form of the card device's cipher blob: its bytes as uppercase hex.
 */
public abstract class ByteEncoder {

    public static String encode(byte[] bytes) {
        return HexUtil.toHex(bytes, 0, 0, bytes.length);
    }
}
