/*
 * Formats bytes as uppercase hexadecimal. encodeHex and toHex give two digits per byte, intToBytes
 * and formatAddress turn an int into four big-endian bytes and eight digits, and hexDump builds a
 * multi-row dump from both.
 */
package com.renletro.hex;

public abstract class HexUtils {
    public static final char DIGITS[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * dump
     */
    public static String hexDump(byte[] datas, int offset, int length) {
        // Each row holds an 8-digit offset, up to 16 " XX" groups and a text column.
        StringBuilder sb = new StringBuilder("\n0x");
        byte[] rowBytes = new byte[16];
        int numOfHexes = 0;
        sb.append(formatAddress(offset));
        int i = offset;
        // j is the absolute index into datas, so row addresses follow the array position: offset
        // 16 with length 20 prints rows 0x00000010 and 0x00000020.
        while (i < offset + length) {
            // 偏移量
            int j = i;
            // A full row is flushed only when a 17th byte arrives, so the final row, even a full
            // one, is finished after the loop.
            if (numOfHexes == 16) {
                sb.append(" ");
                for (int k = 0; k < 16; k++) {
                    byte data = rowBytes[k];
                    // Only bytes 33 to 125 print as characters, while space, 126, control bytes
                    // and negative bytes show as a dot.
                    if ((data > 32) && (data < 126)) {
                        sb.append(new String(rowBytes, k, 1));
                    } else {
                        sb.append(".");
                    }
                }
                sb.append("\n0x");
                sb.append(formatAddress(j));
                numOfHexes = 0;
            }
            int m = datas[j];
            sb.append(" ");
            sb.append(DIGITS[(0xF & m >>> 4)]);
            sb.append(DIGITS[(m & 0xF)]);
            rowBytes[numOfHexes] = ((byte) m);
            numOfHexes++;
            i = j + 1;
        }

        // The last row's text column, full or not. Pads the missing three-character groups plus
        // one separator, so 10 bytes leave 6*3+1 = 19 spaces and a full row 1.
        int spaces = (16 - numOfHexes) * 3 + 1;
        // With length 0 the single row holds just its address followed by 49 spaces.
        for (int m = 0; m < spaces; m++) {
            sb.append(" ");
        }
        for (int n = 0; n < numOfHexes; n++) {
            byte data = rowBytes[n];
            if ((data > 32) && (data < 126)) {
                sb.append(new String(rowBytes, n, 1));
            } else {
                sb.append(".");
            }
        }
        return sb.toString();
    }

    public static String formatAddress(int address) {
        byte[] bytes = intToBytes(address);
        return toHex(bytes);
    }

    /**
     * Big-endian order: 256 gives 00 00 01 00, which formatAddress prints as 00000100.
     */
    public static byte[] intToBytes(int value) {
        byte[] ret = new byte[4];
        ret[3] = ((byte) (value & 0xFF));
        ret[2] = ((byte) (value >> 8 & 0xFF));
        ret[1] = ((byte) (value >> 16 & 0xFF));
        ret[0] = ((byte) (value >> 24 & 0xFF));
        return ret;
    }

    public static String encodeHex(byte[] data, int offset, int length) {
        int j = 0;
        char[] out = new char[2 * length];
        for (int i = offset; i < offset + length; i++) {
            // v is sign-extended, but each mask keeps one nibble, so byte -1 gives FF.
            int v = data[i];
            out[j++] = DIGITS[((0xF0 & v) >>> 4)];
            out[j++] = DIGITS[(v & 0xF)];
        }
        return new String(out);
    }

    public static String toHex(byte[] data) {
        return encodeHex(data, 0, data.length);
    }

}
