package com.renletro.reader.xgdmpos.data;

import com.renletro.card.CardDevice;
import com.renletro.card2.CardReader;

/**
 * The device handle (hDevice) that the native ID reader library (com.garsavan.NfcReader) calls
 * back into: it reaches the card in the mPOS field through CardDevice. auth marks the
 * authentication phase for the native code. As a card2.CardReader it also serves SimCardManager.
 */
public class IDReaderTrans implements CardReader {
    public CardDevice device;
    public boolean auth;

    public IDReaderTrans(CardDevice device) {
        this.device = device;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    /** The ID card search reply of the device (found type, then the card's id), or null. */
    public byte[] cardId() {
        return device.startSearch((byte) 0x02);
    }

    @Override
    public boolean cardPowerOn() {
        return device.powerOnContactless();
    }

    @Override
    public void cardPowerOff() {
        device.powerOffContactless();
    }

    /** The card's answer (data + status word) through the device's secure APDU path, or null. */
    @Override
    public byte[] transmitCard(byte[] apdu) {
        return device.transmitSecure(apdu);
    }
}
