package com.renletro.codec;

import com.renletro.util.ByteUtil;

/**
 * The same conversions as util.ByteUtil under the names the card device uses.
 */
public abstract class ByteParser {

    public static byte[] toBytes(int v, boolean bigEndian) {
        return ByteUtil.intToBytes(v, bigEndian);
    }

    public static int toInt(boolean bigEndian, int off, int len, byte[] bytes) {
        return ByteUtil.bytesToInt(bigEndian, off, len, bytes);
    }
}
