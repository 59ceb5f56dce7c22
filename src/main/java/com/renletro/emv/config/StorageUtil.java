package com.renletro.emv.config;

import android.os.Environment;

import java.io.File;

public abstract class StorageUtil {

    /**
     * The crash-log folder on external storage, created when missing.
     */
    public static File getLogDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "basewinsdk/log");
        dir.mkdirs();
        return dir;
    }
}
