/*
 * Drives a SIM card over an NFC IsoDep tag. Power on connects the tag, transmit sends an APDU and
 * returns the card's reply, and power off closes the tag, with each failure turned into a return
 * value instead of an exception.
 */
package com.renletro.card2;

import android.nfc.tech.IsoDep;

import java.io.IOException;

/**
 * A SIM card on the phone's NFC (an IsoDep tag): power on = connect, transmit = transceive,
 * power off = close.
 */
public class IsoDepCardReader implements CardReader {
    public IsoDep isoDep;

    public IsoDepCardReader(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    @Override
    public boolean cardPowerOn() {
        try {
            // Connecting only when not connected makes a second power on harmless.
            if (!isoDep.isConnected()) {
                isoDep.connect();
            }
            return true;
        } catch (IOException | RuntimeException e) {
            // A lost tag or a refused connect gives false.
            return false;
        }
    }

    @Override
    public void cardPowerOff() {
        try {
            isoDep.close();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] transmitCard(byte[] apdu) {
        try {
            return isoDep.transceive(apdu);
        } catch (IOException | RuntimeException e) {
            // null tells the caller that there is no reply, for example when the tag has left the
            // field.
            return null;
        }
    }
}
