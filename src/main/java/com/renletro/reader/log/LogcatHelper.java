package com.renletro.reader.log;

import android.content.Context;

import com.renletro.bluetooth.ReaderSettings;
import com.renletro.bluetooth.SrLog;

/**
 * Log capture of the reader. Logs go through SrLog; init only notes the device the log belongs to.
 */
public class LogcatHelper {
    public static final LogcatHelper INSTANCE = new LogcatHelper();

    public void init(Context context, ReaderSettings settings) {
        SrLog.debug("LogcatHelper", "device " + settings.getDeviceId() + ", package " + settings.getPackageName());
    }
}
