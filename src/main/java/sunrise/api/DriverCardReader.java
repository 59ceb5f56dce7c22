package sunrise.api;

import android.content.Context;
import android.os.Handler;

import com.renletro.bluetooth.CardReader;
import com.renletro.bluetooth.ReadIdCardDriver;
import com.renletro.bluetooth.ReaderConfig;
import com.renletro.bluetooth.ReaderManager;
import com.renletro.bluetooth.ReaderSettings;
import com.renletro.bluetooth.ReaderStateListener;
import com.renletro.bluetooth.RetryPolicy;
import com.renletro.bluetooth.SrLog;
import com.renletro.card2.SimCardManager;
import com.renletro.protocol.Frame;
import com.renletro.reader.IDecodeIDServerListener;

import java.io.IOException;
import java.util.function.Function;

/**
 * What the OTG and serial-port readers share: ID card reads through ReadIdCardDriver and the
 * decoding server (results to the Handler: what 0 with the card as a JSON string, else what = the
 * error code), and the reader's card slot as a card2.CardReader for SimCardManager. Slot 0 uses the
 * plain SIM commands (0x11/0x12/0x13); a slot above 0 uses the slot commands (0xF1/0xF3/0xF2).
 */
public abstract class DriverCardReader implements com.renletro.card2.CardReader, ReaderStateListener {
    public static final String TAG = "DriverCardReader";
    /** How long one ID card read may take, in ms. */
    public static final int READ_TIMEOUT = 15000;

    public Handler handler;
    public Context context;
    public ReaderSettings settings;
    public ReadIdCardDriver driver;
    public byte slot = 0x00;

    protected DriverCardReader(Handler handler, Context context, CardReader transport) {
        this.handler = handler;
        this.context = context;
        this.settings = new ReaderSettings();
        settings.setPackageName(context.getPackageName());
        // Servers are tried until each has failed twice in a row, or until the reader is closed.
        RetryPolicy policy = new RetryPolicy() {
            @Override
            public boolean tryAgain(int attemptNo) {
                return !driver.closed;
            }
        };
        this.driver = new ReadIdCardDriver(context, null, this, policy, settings, transport);
    }

    public void closedReader() {
        driver.close();
    }

    /** Blocks until the read ends; the result goes to the Handler. */
    public void readIDCardByJson() {
        int code = driver.readWithTimeout(READ_TIMEOUT);
        if (code == 0) {
            handler.obtainMessage(0, driver.getCardId()).sendToTarget();
        } else {
            handler.obtainMessage(code).sendToTarget();
        }
    }

    public void setTheServer(String ip, int port) {
        ReaderManager.getInstance().setSettings(settings);
        ReaderConfig.getInstance().setServer(ip, port);
    }

    public void setDecodeServerListener(IDecodeIDServerListener listener) {
        driver.setServerListener(listener);
    }

    @Override
    public void stateChanged(int state) {
        SrLog.debug(TAG, "state " + state);
    }

    // ---- the card slot ----

    @Override
    public boolean cardPowerOn() {
        try {
            if (slot > 0) {
                driver.checkConnected();
                Frame rsp = driver.reader.transCmd(new Frame().setType((byte) 0xF1).setFlag((byte) 0x00)
                        .setData(new byte[]{slot}).setChecksum((byte) 0xf1));
                if (rsp == null || rsp.getFlag() != 0) {
                    throw new IOException("slot power on failed");
                }
            } else {
                driver.powerOnCard();
            }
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
            if (slot == 0) {
                return driver.transmitCard(apdu);
            }
            driver.checkConnected();
            // The slot byte goes in front of the APDU.
            byte[] buffer = new byte[apdu.length + 1];
            System.arraycopy(apdu, 0, buffer, 1, apdu.length);
            buffer[0] = slot;
            Frame rsp = driver.reader.transCmd(new Frame().setType((byte) 0xF3).setFlag((byte) 0x00).setData(buffer));
            if (rsp == null || rsp.getFlag() != 0 || rsp.getData() == null || rsp.getData().length == 0) {
                throw new IOException("slot APDU failed");
            }
            return rsp.getData();
        } catch (IOException e) {
            SrLog.error(TAG, "transmitCard: " + e.getMessage());
            return null;
        }
    }

    @Override
    public void cardPowerOff() {
        try {
            if (slot > 0) {
                driver.checkConnected();
                driver.reader.transCmd(new Frame().setType((byte) 0xF2).setFlag((byte) 0x00)
                        .setData(new byte[]{slot}).setChecksum((byte) 0xf2));
            } else {
                driver.powerOffCard();
            }
        } catch (IOException e) {
            SrLog.error(TAG, "cardPowerOff: " + e.getMessage());
        }
    }

    // ---- SIM card data (the card is powered on for each call and off after it) ----

    /** What read gets from the card in reader's slot, powered on for it and off after it; fail when it does not power on. */
    public static <T> T withCard(com.renletro.card2.CardReader reader, T fail, Function<SimCardManager, T> read) {
        if (reader == null || !reader.cardPowerOn()) {
            return fail;
        }
        try {
            return read.apply(new SimCardManager(reader));
        } finally {
            reader.cardPowerOff();
        }
    }

    /** The SIM serial number, "-2" when the card does not power on. */
    public String readMobileICCardSN() {
        return withCard(this, "-2", SimCardManager::readMobileCardSn);
    }

    /** The ICCID as stored on the card, "" when it cannot be read. */
    public String readICCID() {
        return withCard(this, "", SimCardManager::readCardIccid);
    }

    /**
     * Copies the 20-character ICCID into iccid; 1 when the IMSI is written or unreadable, 0 for a
     * blank card, -1 when the ICCID cannot be read or the card does not power on.
     */
    public int readSimICCID(byte[] iccid) {
        return readSimICCID(this, iccid);
    }

    /** readSimICCID through any card reader (a POS slot, a SIM tag on the phone's NFC). */
    public static int readSimICCID(com.renletro.card2.CardReader reader, byte[] iccid) {
        return withCard(reader, -1, manager -> {
            try {
                String imsi = manager.queryImsi();
                String number = manager.queryUsimNo();
                if ("-1".equals(number)) {
                    return -1;
                }
                byte[] b = number.getBytes();
                System.arraycopy(b, 0, iccid, 0, Math.min(b.length, iccid.length));
                return "-1".equals(imsi) ? 1 : 0;
            } catch (RuntimeException e) {
                SrLog.exception(TAG, "readSimICCID", e);
                return -1;
            }
        });
    }
}
