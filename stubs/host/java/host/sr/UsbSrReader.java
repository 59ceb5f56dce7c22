// Stand-in for an SR USB OTG ID card reader: a UsbDevice with one vendor-class interface (bulk IN
// 0x82, bulk OUT 0x02, 64-byte packets) added to Robolectric's UsbManager, with or without the
// user's permission. OUT transfers go to the SrReaderSim; its replies come back as 64-byte IN
// transfers (through host.usb.ShadowBulkUsbConnection).
package host.sr;

import android.content.Context;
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

import host.usb.BulkDevice;
import host.usb.ShadowBulkUsbConnection;

public class UsbSrReader implements BulkDevice {
    public final SrReaderSim reader;
    public final UsbDevice device;
    private final LinkedBlockingQueue<byte[]> in = new LinkedBlockingQueue<>();

    private UsbSrReader(SrReaderSim reader, UsbDevice device) {
        this.reader = reader;
        this.device = device;
    }

    /** Plugs a simulated SR reader into the UsbManager of context. */
    public static UsbSrReader plug(Context context, SrReaderSim reader, boolean permission) {
        UsbInterface iface = new UsbInterface(0, 0, "sr", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        iface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "sr", 0x80, 50);
        config.setInterfaces(new UsbInterface[]{iface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/007", 0x1fc9, 0x2016, 0, 0, 0, "SR", "ID reader",
                "1.0", new UsbConfiguration[]{config}, "SR20260001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbSrReader sim = new UsbSrReader(reader, device);
        ShadowBulkUsbConnection.DEVICES.put(device.getDeviceName(), sim);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, permission);
        return sim;
    }

    public void unplug(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(manager).removeUsbDevice(device);
        ShadowBulkUsbConnection.DEVICES.remove(device.getDeviceName(), this);
    }

    @Override
    public void bulkOut(byte[] data, int offset, int len) {
        for (byte[] reply : reader.receive(data, offset, len)) {
            for (int i = 0; i < reply.length; i += 64) {
                in.add(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 64)));
            }
        }
    }

    @Override
    public int bulkIn(byte[] data, int offset, int len, int timeoutMs) {
        byte[] chunk;
        try {
            chunk = in.poll(timeoutMs <= 0 ? Long.MAX_VALUE : timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        if (chunk == null) {
            return -1;
        }
        int n = Math.min(len, chunk.length);
        System.arraycopy(chunk, 0, data, offset, n);
        return n;
    }
}
