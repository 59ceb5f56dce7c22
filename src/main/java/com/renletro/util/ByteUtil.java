package com.renletro.util;

/**
 * Byte order helpers for the frame codecs.
 */
public abstract class ByteUtil {

    /**
     * The 4 bytes of v. The first two bytes hold the low 16 bits in the order asked for, so a
     * caller copying 2 bytes gets the 16-bit value: 0x0102 gives {01,02,00,00} big-endian and
     * {02,01,00,00} little-endian.
     */
    public static byte[] intToBytes(int v, boolean bigEndian) {
        byte[] b = new byte[4];
        if (bigEndian) {
            b[0] = (byte) (v >> 8);
            b[1] = (byte) v;
            b[2] = (byte) (v >> 24);
            b[3] = (byte) (v >> 16);
        } else {
            b[0] = (byte) v;
            b[1] = (byte) (v >> 8);
            b[2] = (byte) (v >> 16);
            b[3] = (byte) (v >> 24);
        }
        return b;
    }

    /**
     * Unsigned value of len (at most 4) bytes from off.
     */
    public static int bytesToInt(boolean bigEndian, int off, int len, byte[] bytes) {
        int v = 0;
        for (int i = 0; i < len; i++) {
            int b = bytes[bigEndian ? off + i : off + len - 1 - i] & 0xFF;
            v = (v << 8) | b;
        }
        return v;
    }

    public static int toInt(boolean bigEndian, int off, int len, byte[] bytes) {
        return bytesToInt(bigEndian, off, len, bytes);
    }

    /**
     * The bytes as text in the platform charset, with trailing NULs dropped.
     */
    public static String bytesToString(byte[] bytes) {
        int end = bytes.length;
        while (end > 0 && bytes[end - 1] == 0) {
            end--;
        }
        return new String(bytes, 0, end);
    }
}
