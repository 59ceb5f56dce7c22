/*
 * Opens a USB OTG card reader and carries the frames of FrameCardReader over bulk transfers.
 * findReader and bulkInterface pick a device whose interface has both a bulk IN and a bulk OUT
 * endpoint. open looks the device up by name, claims that interface, stores the connection and
 * both endpoints, and sets state 3. write and read then use these fields until close releases the
 * interface and sets state 0.
 */
package com.renletro.bluetooth;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/** The USB OTG reader: frames go out on its bulk OUT endpoint and come back on bulk IN. */
public class UsbCardReader extends FrameCardReader {
    /**
     * Used only in open, to get the UsbManager.
     */
    public Context context;
    /**
     * Non-null only between a successful open and close; write and read take a local copy and fail
     * with IOException when it is null.
     */
    public UsbDeviceConnection connection;
    public UsbInterface usbInterface;
    public UsbEndpoint inEndpoint;
    /**
     * Both endpoints come from usbInterface, so IN and OUT belong to the same claimed interface.
     */
    public UsbEndpoint outEndpoint;

    public UsbCardReader(Context context) {
        this.context = context;
    }

    /** The first attached device with an interface that has bulk IN and OUT endpoints, or null. */
    public static UsbDevice findReader(UsbManager manager) {
        // Devices are tried in the iteration order of the manager's device map, so "first" follows
        // that order, not the order of attachment.
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (bulkInterface(device) != null) {
                return device;
            }
        }
        return null;
    }

    static UsbInterface bulkInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            // An interface with only one bulk direction is skipped; both must sit on the same
            // interface.
            if (endpoint(iface, UsbConstants.USB_DIR_IN) != null && endpoint(iface, UsbConstants.USB_DIR_OUT) != null) {
                return iface;
            }
        }
        return null;
    }

    static UsbEndpoint endpoint(UsbInterface iface, int direction) {
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint e = iface.getEndpoint(i);
            // Interrupt and control endpoints are ignored; of several bulk endpoints in one
            // direction, the lowest index wins.
            if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == direction) {
                return e;
            }
        }
        return null;
    }

    /**
     * Opens the device of that name with the reply timeout in ms. -1 no such device, -2 no
     * permission, -3 no bulk interface, -4 open or claim failed.
     */
    @Override
    public synchronized int open(String name, int timeout) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // name is the device map's key; a missing manager, a null name or an unknown name all give
        // -1.
        UsbDevice device = manager == null || name == null ? null : manager.getDeviceList().get(name);
        if (device == null) {
            return -1;
        }
        // Permission is only checked here, never requested, so it must be granted before open is
        // called.
        if (!manager.hasPermission(device)) {
            return -2;
        }
        UsbInterface iface = bulkInterface(device);
        if (iface == null) {
            return -3;
        }
        UsbDeviceConnection conn = manager.openDevice(device);
        if (conn == null) {
            return -4;
        }
        // force = true lets the claim take the interface from a kernel driver; on failure the
        // connection is closed, so nothing stays open.
        if (!conn.claimInterface(iface, true)) {
            conn.close();
            return -4;
        }
        connection = conn;
        usbInterface = iface;
        // The same lookup already succeeded in bulkInterface, so neither endpoint is null here.
        inEndpoint = endpoint(iface, UsbConstants.USB_DIR_IN);
        outEndpoint = endpoint(iface, UsbConstants.USB_DIR_OUT);
        // A timeout of 0 or below keeps the current value, which write uses for every transfer.
        if (timeout > 0) {
            this.timeout = timeout;
        }
        setState(3);
        return 0;
    }

    @Override
    public synchronized void close() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
        // The check keeps a second close from reporting state 0 again.
        if (state != 0) {
            setState(0);
        }
    }

    @Override
    protected void write(byte[] bytes) throws IOException {
        UsbDeviceConnection conn = connection;
        // A negative transfer count means failure; write always uses the open timeout, while read
        // takes its own.
        if (conn == null || conn.bulkTransfer(outEndpoint, bytes, bytes.length, timeout) < 0) {
            throw new IOException("USB write failed");
        }
    }

    @Override
    protected int read(byte[] buf, int ms) throws IOException {
        UsbDeviceConnection conn = connection;
        if (conn == null) {
            throw new IOException("USB reader closed");
        }
        // A negative result (timeout or error) becomes 0, so the caller sees "no bytes yet" in
        // both cases.
        return Math.max(0, conn.bulkTransfer(inEndpoint, buf, buf.length, ms));
    }
}
