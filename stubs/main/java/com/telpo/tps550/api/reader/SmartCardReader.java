// Stand-in for the Telpo TPS SDK's IC card reader (com.telpo.tps550.api.reader.SmartCardReader), only
// the members TpsCardReader calls. The terminal's IC card slot is the Slot set in `slot`
// (the host's stand-in puts one there); with no slot open() fails.
package com.telpo.tps550.api.reader;

import android.content.Context;

public class SmartCardReader {
    /** The terminal's card slot: the card in it powers on (ATR, null when empty) and answers APDUs. */
    public interface Slot {
        byte[] powerOn();

        void powerOff();

        byte[] transmit(byte[] apdu);
    }

    public static volatile Slot slot;

    private boolean opened;

    public SmartCardReader(Context context) {
    }

    public synchronized boolean open() {
        opened = slot != null;
        return opened;
    }

    public synchronized boolean iccPowerOn() {
        Slot s = slot;
        return opened && s != null && s.powerOn() != null;
    }

    public synchronized void iccPowerOff() {
        Slot s = slot;
        if (s != null) {
            s.powerOff();
        }
    }

    /** The card's answer (data + status word), null when there is no card. */
    public synchronized byte[] transmit(byte[] apdu) {
        Slot s = slot;
        return opened && s != null ? s.transmit(apdu) : null;
    }

    public synchronized void close() {
        opened = false;
    }
}
