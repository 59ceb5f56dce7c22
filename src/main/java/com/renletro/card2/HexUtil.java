package com.renletro.card2;

/**
 * 字节数组与十六进制字符串互转
 */
public abstract  class HexUtil {
    /**
     * Encodes the first szAA bytes as uppercase hex pairs; {0x0A, 0xFF} gives "0AFF". szAA must
     * not exceed the array length.
     */
    public static String bytesToHex(byte[] bArray, int szAA)
    {
        String result = "";
        String szAAAA = "";
        for(int i = 0; i < szAA; i++)
        {
            String szAAA = Integer.toHexString(bArray[i] & 0xFF);
            if(szAAA.length() == 1)
                szAAA = "0" + szAAA;

            if(i%16 == 0 && szAAAA != "")
            {
                result += szAAAA;
                szAAAA = "";
            }
            szAAAA += szAAA.toUpperCase();
        }
        if(szAAAA != "")
            result += szAAAA;

        return result;
    }
    public static byte charToNibble(char hc)
    {
        String hexStr = "0123456789ABCDEF";
        // Uppercase only; any other character gives -1.
        return (byte)hexStr.indexOf(hc);
    }
    public static byte[] hexToBytes(String hexStr)
    {
        // Null or empty gives null.
        if(hexStr == null || hexStr.equals(""))
            return null;

        hexStr = hexStr.toUpperCase();
        // An odd trailing character is dropped; "0aF" gives {0x0A}.
        int len = hexStr.length() / 2;
        char[] chars = hexStr.toCharArray();
        byte[] bArray = new byte[len];
        for(int i = 0; i < len; i++)
        {
            int pos = i * 2;
            bArray[i] = (byte)(charToNibble(chars[pos]) << 4 | charToNibble(chars[pos + 1]));
        }
        return bArray;
    }

    /** The same as hexToBytes. */
    public static byte[] hexToHex(String hexStr)
    {
        return hexToBytes(hexStr);
    }
}
