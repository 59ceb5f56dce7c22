// Stand-in for the USB host stack's bulk transfers (a Robolectric shadow of UsbDeviceConnection):
// Robolectric's own shadow ignores the endpoint direction, so this one hands OUT transfers to the
// simulated device registered under the connection's device name and takes IN transfers from it.
// Devices that nobody registered keep Robolectric's behaviour.
package host.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(UsbDeviceConnection.class)
public class ShadowBulkUsbConnection extends ShadowUsbDeviceConnection {
    /** Simulated devices by UsbDevice.getDeviceName(). */
    public static final Map<String, BulkDevice> DEVICES = new ConcurrentHashMap<>();

    @RealObject
    private UsbDeviceConnection realConnection;
    /** The device this connection reached first: a device plugged in later at its name is another. */
    private BulkDevice device;

    private BulkDevice device() {
        UsbDevice d = ReflectionHelpers.getField(realConnection, "mDevice");
        if (device == null && d != null) {
            device = DEVICES.get(d.getDeviceName());
        }
        return device;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        BulkDevice device = device();
        if (device == null) {
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
        if (endpoint == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return device.bulkIn(buffer, offset, length, timeout);
        }
        return device.bulkOut(buffer, offset, length);
    }
}
