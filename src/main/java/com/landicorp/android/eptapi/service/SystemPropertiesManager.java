/*
 * Static wrapper over android.os.SystemProperties: getProperty passes key and default def straight
 * to SystemProperties.get.
 */
package com.landicorp.android.eptapi.service;

import android.os.SystemProperties;

/** Reads system properties. */
public final class SystemPropertiesManager {
    private SystemPropertiesManager() {
    }

    public static String getProperty(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
