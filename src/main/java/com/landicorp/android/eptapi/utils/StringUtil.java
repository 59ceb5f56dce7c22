package com.landicorp.android.eptapi.utils;

import java.nio.charset.Charset;

public final class StringUtil {
    private StringUtil() {
    }

    /** The GBK bytes of s, or null for null. */
    public static byte[] getGBK(String s) {
        return s == null ? null : s.getBytes(Charset.forName("GBK"));
    }
}
