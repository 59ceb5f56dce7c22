package com.cyrelio.sdk;

/**
 * What the reader reports about itself: its type, its name/version text and its id (MAC or serial).
 */
public class DeviceInfo {
    public String deviceType;
    public String data;
    public byte[] id;
}
