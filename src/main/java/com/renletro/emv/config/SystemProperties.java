package com.renletro.emv.config;

import java.lang.reflect.Method;

/**
 * Reads a system property through the hidden android.os.SystemProperties; the default is returned
 * when the property is unset or cannot be read.
 */
public abstract class SystemProperties {

    public static String get(String key, String def) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class, String.class);
            return (String) method.invoke(null, key, def);
        } catch (Exception e) {
            e.printStackTrace();
            return def;
        }
    }
}
