/*
 * Converts between byte arrays and uppercase hex text: bytesToHex writes two digits per byte, and
 * hexToBytes turns each pair of characters back into one byte through charToNibble.
 */
package com.renletro.card2;

/**
 * 字节数组与十六进制字符串互转
 */
public abstract  class HexUtil {
    /**
     * Encodes the first len bytes as uppercase hex pairs; {0x0A, 0xFF} gives "0AFF". len must
     * not exceed the array length.
     */
    public static String bytesToHex(byte[] bytes, int len)
    {
        // Bytes are gathered into 16-byte chunks in line and flushed into result with no
        // separator, so the output is one unbroken hex string.
        String result = "";
        String line = "";
        for(int i = 0; i < len; i++)
        {
            String byteHex = Integer.toHexString(bytes[i] & 0xFF);
            if(byteHex.length() == 1)
                byteHex = "0" + byteHex;

            if(i%16 == 0 && line != "")
            {
                result += line;
                line = "";
            }
            line += byteHex.toUpperCase();
        }
        if(line != "")
            result += line;

        return result;
    }
    public static byte charToNibble(char hc)
    {
        String hexStr = "0123456789ABCDEF";
        // Returns the character's position in 0-9A-F, so 'B' gives 11; a lowercase or non-hex
        // character gives -1.
        return (byte)hexStr.indexOf(hc);
    }
    public static byte[] hexToBytes(String hexStr)
    {
        if(hexStr == null || hexStr.equals(""))
            return null;

        // Uppercasing first lets lowercase input decode; an odd trailing character is dropped, so
        // "abc" yields the single byte 0xAB.
        hexStr = hexStr.toUpperCase();
        int len = hexStr.length() / 2;
        char[] chars = hexStr.toCharArray();
        byte[] bytes = new byte[len];
        for(int i = 0; i < len; i++)
        {
            int pos = i * 2;
            bytes[i] = (byte)(charToNibble(chars[pos]) << 4 | charToNibble(chars[pos + 1]));
        }
        return bytes;
    }
}
