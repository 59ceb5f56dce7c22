package sunrise.bluetooth;

import android.content.Context;
import android.os.Handler;

import com.renletro.bluetooth.BluetoothReaderDriver;
import com.renletro.bluetooth.ReaderManager;
import com.renletro.bluetooth.ReaderSettings;
import com.renletro.bluetooth.ReaderStateListener;
import com.renletro.bluetooth.RetryPolicy;
import com.renletro.bluetooth.SrLog;
import com.renletro.card2.CardReader;
import com.renletro.card2.SimCardManager;

import java.io.IOException;

import sunrise.api.DriverCardReader;

/**
 * A Bluetooth reader (classic SPP or BLE, as the device reports itself) through
 * BluetoothReaderDriver: ID card reads through the decoding server, results to the Handler (what 0
 * with the card as a JSON string, else what = the error code), and the reader's SIM slot as a
 * card2.CardReader for SimCardManager. The settings are the process-wide ones of ReaderManager, so
 * the servers set through ReaderConfig.setServer are used.
 */
public class SRBluetoothCardReader implements CardReader, ReaderStateListener {
    public static final String TAG = "SRBluetoothCardReader";
    /** How long one ID card read may take, in ms. */
    public static final int READ_TIMEOUT = 15000;

    public Handler handler;
    public Context context;
    public ReaderSettings settings;
    public BluetoothReaderDriver driver;

    public SRBluetoothCardReader(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
        this.settings = ReaderManager.getInstance(context).getSettings();
        settings.setPackageName(context.getPackageName());
        // Servers are tried until each has failed twice in a row, or until the reader is closed.
        RetryPolicy policy = new RetryPolicy() {
            @Override
            public boolean tryAgain(int attemptNo) {
                return !driver.closed;
            }
        };
        this.driver = new BluetoothReaderDriver(context, null, this, policy, settings);
    }

    /** Connects the reader of that Bluetooth address. */
    public boolean registerBlueCard(String mac) {
        return driver.openReader(mac) == 0;
    }

    public void unRegisterBlueCard() {
        driver.closeReader();
    }

    /** Blocks until the read ends; the result goes to the Handler. */
    public void readIDCardByJson() {
        int code = driver.readIdCardWithTimeout(READ_TIMEOUT);
        if (code == 0) {
            handler.obtainMessage(0, driver.getIdNumber()).sendToTarget();
        } else {
            handler.obtainMessage(code).sendToTarget();
        }
    }

    @Override
    public void stateChanged(int state) {
        SrLog.debug(TAG, "state " + state);
    }

    // ---- the SIM slot ----

    @Override
    public boolean cardPowerOn() {
        try {
            driver.powerOnSim();
            return true;
        } catch (IOException e) {
            SrLog.error(TAG, "cardPowerOn: " + e.getMessage());
            return false;
        }
    }

    /** The card's answer with its status word, or null when the reader gives none. */
    @Override
    public byte[] transmitCard(byte[] apdu) {
        try {
            return driver.transmitCard(apdu);
        } catch (IOException e) {
            SrLog.error(TAG, "transmitCard: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void cardPowerOff() {
        try {
            driver.powerOff();
        } catch (IOException e) {
            SrLog.error(TAG, "cardPowerOff: " + e.getMessage());
        }
    }

    /** The SIM serial number, "-2" when the card does not power on. */
    public String readMobileICCardSN() {
        return DriverCardReader.withCard(this, "-2", SimCardManager::readMobileCardSn);
    }

    /** The ICCID, "" when it cannot be read or the card does not power on. */
    public String readICCID() {
        return DriverCardReader.withCard(this, "", SimCardManager::readCardIccid);
    }
}
