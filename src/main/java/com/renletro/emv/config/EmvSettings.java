package com.renletro.emv.config;

/**
 * Settings shared by the scan bridge, the scan activities and the result receiver.
 */
public class EmvSettings {
    public static EmvSettings instance;

    /** Seconds a scan may take; 0 waits without limit. */
    public long timeout;

    public static synchronized EmvSettings getInstance() {
        if (instance == null)
            instance = new EmvSettings();
        return instance;
    }
}
