/*
 * Shared paths under external storage and single-bit flag values.
 */
package com.renletro.transaction;

import android.os.Environment;

public abstract class AppConstants
{
    /**
     * Paths are computed once when the class loads, and fontsDir relies on storageRoot ending with
     * a slash.
     */
    public static final String storageRoot = Environment.getExternalStorageDirectory().getPath() + "/";
    public static final String fontsDir = storageRoot + "fonts/";
    public static final String signDir = Environment.getExternalStorageDirectory().getPath() + "/com.android.cuppos_aidl/sign/sign/";
    
    public static String currentDir = "";
    
    /**
     * Each flagBitN equals 1 << N, giving 1, 2, 4 up to 64, so flags can be OR-ed; the fields are
     * not final and can be reassigned.
     */
    public static int flagNone = 0;
    public static int flagBit0 = 1;
    public static int flagBit1 = 1 << 1;
    public static int flagBit2 = 1 << 2;
    public static int flagBit3 = 1 << 3;
    public static int flagBit4 = 1 << 4;
    public static int flagBit5 = 1 << 5;
    public static int flagBit6 = 1 << 6;
}
