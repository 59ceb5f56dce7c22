/*
 * Maps a device name to a Device by substring match, giving KT8000 for null, empty or unmatched
 * names. It also maps a Device back to its display name, with a fallback string for any other
 * value.
 */
package com.cyrelio.sdk.bt;

import android.text.TextUtils;

public class DeviceType {

    public static Device getDeviceType(String name) {
        Device device = Device.KT8000;
        if (!TextUtils.isEmpty(name)) {
            if (name.contains("KT8000") || name.contains("KT8001") || name.contains("KT8006")) {
                device = Device.KT8000;
            } else if (name.contains("KT8003") || name.contains("KT8016") || name.contains("KT8010")) {
                device = Device.KT8003;
            }
        }
        return device;
    }

    public static String getDeviceTypeName(Device deviceType) {
        String deviceName = "未知设备";
        switch (deviceType) {
            case KT8000:
                deviceName = "KT8000";
                break;
            case KT8003:
                deviceName = "KT8003";
                break;
        }
        return deviceName;
    }
}
