package sunrise.serialport;

import android.content.Context;
import android.os.Handler;

import com.renletro.bluetooth.SerialCardReader;

import sunrise.api.DriverCardReader;

/** The serial-port ID card reader (see DriverCardReader for reads and the card slot). */
public class SRSerialPortCardReader extends DriverCardReader {

    public SRSerialPortCardReader(Handler handler, Context context) {
        super(handler, context, new SerialCardReader());
    }

    /** Opens the reader on that port path and baud rate. */
    public boolean registerReader(String port, int baudRate) {
        return driver.openReader(port, baudRate) == 0;
    }
}
