// Stand-in for an SR USB OTG ID card reader (bulk IN 0x82, bulk OUT 0x02; host.usb.UsbReader), with
// or without the user's permission: OUT transfers go to the SrReaderSim, its replies come back as
// 64-byte IN transfers.
package host.sr;

import android.content.Context;

import host.usb.UsbReader;

public class UsbSrReader extends UsbReader {
    private UsbSrReader(Context context, SrReaderSim reader, boolean permission) {
        super(context, reader, "SR", "/dev/bus/usb/001/007", 0x1fc9, 0x2016, 0x02, "SR20260001", permission);
    }

    /** Plugs a simulated SR reader into the UsbManager of context. */
    public static UsbSrReader plug(Context context, SrReaderSim reader, boolean permission) {
        return new UsbSrReader(context, reader, permission);
    }
}
