// Stand-in for a Kaer-style USB OTG reader (VID 0x0483, PID 0x5750; bulk IN 0x81, bulk OUT 0x01)
// with permission granted (host.usb.UsbReader): OUT transfers go to the KaerReader, a reply frame
// comes back cut into 64-byte IN transfers, a pack as one transfer.
package host.kaer;

import android.content.Context;

import host.usb.UsbReader;

public class UsbKaerReader extends UsbReader {
    public static final int VID = 0x0483;
    public static final int PID = 0x5750;

    private UsbKaerReader(Context context, KaerReader reader) {
        super(context, reader, "Kaer", "/dev/bus/usb/001/042", VID, PID, 0x01, "KR20260001", true);
    }

    /** Plugs a simulated reader into the UsbManager of context. */
    public static UsbKaerReader plug(Context context, KaerReader reader) {
        return new UsbKaerReader(context, reader);
    }
}
