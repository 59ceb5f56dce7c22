/*
 * Carries one scanned Bluetooth device together with the RSSI, raw scan record and timestamp given
 * at construction, and moves it across Parcel boundaries. writeToParcel and the Parcel constructor
 * mirror each other, and CREATOR rebuilds instances through that constructor.
 */
package com.renletro.device2;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class BtDevice implements Parcelable {
    /**
     * bluetooth device
     */
    public BluetoothDevice device;
    /**
     * rssi
     */
    public int rssi;
    public byte[] scanRecord;
    public long timestamp;

    public BtDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        this.timestamp = timestamp;
    }

    public BtDevice(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        // createByteArray yields null when a null scanRecord was written.
        scanRecord = in.createByteArray();
        rssi = in.readInt();
        timestamp = in.readLong();
    }

    public static final Creator<BtDevice> CREATOR = new Creator<BtDevice>() {
        @Override
        public BtDevice createFromParcel(Parcel in) {
            return new BtDevice(in);
        }

        @Override
        public BtDevice[] newArray(int size) {
            return new BtDevice[size];
        }
    };

    /**
     * 获取bluetooth device
     *
     * @return BluetoothDevice
     */
    public BluetoothDevice getDevice() {
        return this.device;
    }

    /**
     * The name and address are joined with no separator. A device without a name gives "null"
     * followed by the address, and a missing device gives an empty string.
     */
    public String getDisplayName() {
        if (device != null) {
            return device.getName() + device.getAddress();
        }
        return "";
    }

    /**
     * Returns null, not an empty string, when no device is set, and getDeviceName does the same.
     */
    public String getAddress() {
        return device == null ? null : device.getAddress();
    }

    public String getDeviceName() {
        return device == null ? null : device.getName();
    }

    @Override
    public int describeContents() {
        // 0 means the parcelled content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match the Parcel constructor: device, scanRecord, rssi, timestamp.
        // Changing one side alone corrupts every unparcelled BtDevice.
        dest.writeParcelable(device, flags);
        dest.writeByteArray(scanRecord);
        dest.writeInt(rssi);
        dest.writeLong(timestamp);
    }
}
