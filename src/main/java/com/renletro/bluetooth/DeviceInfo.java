package com.renletro.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.renletro.util.IdGenerator;

import com.garsavan.idhelper.ConsantHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Details of the device and app that a read reports to the decoding server.
 */
public class DeviceInfo {
    public static final DeviceInfo INSTANCE = new DeviceInfo();

    public static final String SDK_VERSION = "1.0.0";

    /**
     * The Android id, or else an id made once and kept in the app's preferences.
     */
    public String getDeviceId(Context context) {
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.isEmpty()) {
            return id;
        }
        SharedPreferences pref = context.getSharedPreferences("READER_DEVICE", Context.MODE_PRIVATE);
        id = pref.getString("DEVICE_ID", null);
        if (id == null) {
            id = IdGenerator.nextId();
            pref.edit().putString("DEVICE_ID", id).commit();
        }
        return id;
    }

    public String getDeviceModel(Context context) {
        return Build.MODEL;
    }

    public String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    /** The app's version name, "" if it cannot be had. */
    public String getAppVersion(Context context) {
        try {
            String v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return v == null ? "" : v;
        } catch (Exception e) {
            return "";
        }
    }

    /** The present time as yyyyMMddHHmmss. */
    public String getTimeTag() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /** Volts from a 16-bit big-endian millivolt value at off. */
    public static double parseVoltage(byte[] data, int off) {
        return (((data[off] & 0xFF) << 8) | (data[off + 1] & 0xFF)) / 1000.0;
    }

    /** Notes the result of a read in the SR log. */
    public static void reportResult(int code, ReaderSettings settings) {
        SrLog.info("DeviceInfo", "read result " + code + (settings != null ? ", trace " + settings.getTraceId() : ""));
    }

    /** Each ConsantHelper code with the name of its constant (the first one where codes repeat). */
    public static Map<Integer, String> getErrorMessages() {
        Map<Integer, String> m = new HashMap<>();
        for (Field f : ConsantHelper.class.getFields()) {
            if (f.getType() == int.class && Modifier.isStatic(f.getModifiers())) {
                try {
                    m.putIfAbsent(f.getInt(null), f.getName());
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return m;
    }
}
