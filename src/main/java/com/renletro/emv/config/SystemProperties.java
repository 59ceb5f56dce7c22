package com.renletro.emv.config;

import com.landicorp.android.eptapi.service.SystemPropertiesManager;

/**
 * Reads a system property; the default is returned when the property is unset.
 */
public abstract class SystemProperties {

    public static String get(String key, String def) {
        return SystemPropertiesManager.getProperty(key, def);
    }
}
