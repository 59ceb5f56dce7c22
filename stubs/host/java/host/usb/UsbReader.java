// Stand-in for a USB OTG reader (the device): a UsbDevice with one vendor-class interface (bulk IN,
// bulk OUT, 64-byte packets) added to Robolectric's UsbManager, with or without the user's
// permission. OUT transfers go to the reader's frame logic; its replies are queued as IN transfers
// of at most 64 bytes (through host.usb.ShadowBulkUsbConnection).
package host.usb;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import host.FrameDevice;

public class UsbReader implements BulkDevice {
    public final UsbDevice device;
    private final FrameDevice reader;
    private final LinkedBlockingQueue<byte[]> in = new LinkedBlockingQueue<>();
    private volatile boolean unplugged;

    /** Plugs a simulated reader (bulk endpoints 0x80|endpoint and endpoint) into the UsbManager of context. */
    protected UsbReader(Context context, FrameDevice reader, String name, String path, int vid, int pid, int endpoint,
                        String serial, boolean permission) {
        this.reader = reader;
        UsbInterface iface = new UsbInterface(0, 0, name.toLowerCase(), UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        iface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x80 | endpoint, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(endpoint, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, name.toLowerCase(), 0x80, 50);
        config.setInterfaces(new UsbInterface[]{iface});
        device = new UsbDevice.Builder(path, vid, pid, 0, 0, 0, name, "ID reader",
                "1.0", new UsbConfiguration[]{config}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        ShadowBulkUsbConnection.DEVICES.put(device.getDeviceName(), this);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, permission);
    }

    /** Unplugs the reader: its open connections' transfers fail, and the detach broadcast goes out. */
    public void unplug(Context context) {
        unplugged = true;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(manager).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    @Override
    public int bulkOut(byte[] data, int offset, int len) {
        if (unplugged) {
            return -1;
        }
        for (byte[] reply : reader.receive(data, offset, len)) {
            for (int i = 0; i < reply.length; i += 64) {
                in.add(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 64)));
            }
        }
        return len;
    }

    @Override
    public int bulkIn(byte[] data, int offset, int len, int timeoutMs) {
        byte[] chunk;
        try {
            chunk = unplugged ? null : in.poll(timeoutMs <= 0 ? Long.MAX_VALUE : timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        if (chunk == null || unplugged) {
            return -1;
        }
        int n = Math.min(len, chunk.length);
        System.arraycopy(chunk, 0, data, offset, n);
        return n;
    }
}
