// Part of the USB device stand-ins: the far end of a simulated USB device's bulk endpoints.
package host.usb;

public interface BulkDevice {
    /** The host wrote len bytes to an OUT endpoint: returns len, or -1 when the device is gone. */
    int bulkOut(byte[] data, int offset, int len);

    /** The host reads from the IN endpoint: fills data, returns the count, or -1 after timeoutMs without data. */
    int bulkIn(byte[] data, int offset, int len, int timeoutMs);
}
