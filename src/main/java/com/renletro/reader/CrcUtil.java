package com.renletro.reader;

/**
 * CRC of the mPOS link frames (reader.Frame, over TYPE..TAIL). The CRC chosen is CRC-16/CCITT-FALSE:
 * polynomial 0x1021, initial value 0xFFFF, no reflection, no final XOR ("123456789" gives 0x29B1),
 * written big-endian.
 */
public abstract class CrcUtil {

    public static byte[] calcCrc(byte[] bytes, int off, int len) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }
}
