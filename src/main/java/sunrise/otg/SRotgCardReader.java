package sunrise.otg;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.renletro.bluetooth.UsbCardReader;
import com.renletro.icardreader.tools.ICCardType;

import sunrise.api.DriverCardReader;

/** The USB OTG ID card reader (see DriverCardReader for reads and the card slot). */
public class SRotgCardReader extends DriverCardReader {
    public static final String ACTION_USB_PERMISSION = "sunrise.otg.USB_PERMISSION";

    public SRotgCardReader(Handler handler, Context context) {
        super(handler, context, new UsbCardReader(context));
    }

    /**
     * Opens the first attached USB reader. Without permission it asks for it and returns false;
     * the call succeeds once the user has allowed the device.
     */
    public boolean registerOTGCard() {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = manager == null ? null : UsbCardReader.findReader(manager);
        if (device == null) {
            return false;
        }
        if (!manager.hasPermission(device)) {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
            if (!manager.hasPermission(device)) {
                return false;
            }
        }
        return driver.openReader(device.getDeviceName(), 3000) == 0;
    }

    /** ICC and SIM use slot 0, NFC slot 2 and NFC ID slot 3. */
    public void configICCardType(ICCardType type) {
        switch (type) {
            case ICC_SLOT:
            case SIM_SLOT:
                slot = 0x00;
                break;
            case NFC_SLOT:
                slot = 0x02;
                break;
            case NFC_ID_SLOT:
                slot = 0x03;
                break;
        }
    }
}
