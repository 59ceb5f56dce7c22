// Stand-in for a Kaer-style USB OTG reader (VID 0x0483, PID 0x5750): a UsbDevice with one
// interface (bulk IN 0x81, bulk OUT 0x01, 64-byte packets) added to Robolectric's UsbManager with
// permission granted; OUT transfers go to the KaerReader, whose replies are queued as 64-byte IN
// transfers (a frame is cut into 64-byte pieces, a pack is one transfer).
package host.kaer;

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

public class UsbKaerReader implements BulkDevice {
    public static final int VID = 0x0483;
    public static final int PID = 0x5750;

    public final KaerReader reader;
    public final UsbDevice device;
    private final LinkedBlockingQueue<byte[]> in = new LinkedBlockingQueue<>();

    private UsbKaerReader(KaerReader reader, UsbDevice device) {
        this.reader = reader;
        this.device = device;
    }

    /** Plugs a simulated reader into the UsbManager of context. */
    public static UsbKaerReader plug(Context context, KaerReader reader) {
        UsbInterface iface = new UsbInterface(0, 0, "kaer", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        iface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "kaer", 0x80, 50);
        config.setInterfaces(new UsbInterface[]{iface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/042", VID, PID, 0, 0, 0, "Kaer", "ID reader",
                "1.0", new UsbConfiguration[]{config}, "KR20260001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbKaerReader sim = new UsbKaerReader(reader, device);
        ShadowBulkUsbConnection.DEVICES.put(device.getDeviceName(), sim);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, true);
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
