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
            if (!isoDep.isConnected()) {
                isoDep.connect();
            }
            return true;
        } catch (IOException | RuntimeException e) {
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
            return null;
        }
    }

    /** As the POS readers' readIccid: 1 IMSI written, 0 blank card, -1 no ICCID; the ICCID goes to iccid. */
    public int readIccid(byte[] iccid) {
        if (!cardPowerOn()) {
            return -1;
        }
        try {
            SimCardManager manager = new SimCardManager(this);
            String imsi = manager.queryImsi();
            String usimNo = manager.queryUsimNo();
            if ("-1".equals(usimNo)) {
                return -1;
            }
            byte[] b = usimNo.getBytes();
            System.arraycopy(b, 0, iccid, 0, b.length);
            return "-1".equals(imsi) ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            cardPowerOff();
        }
    }

    /** The card's SN, "-2" when the card cannot be reached. */
    public String readMobileCardSn() {
        if (!cardPowerOn()) {
            return "-2";
        }
        String sn = new SimCardManager(this).readMobileCardSn();
        cardPowerOff();
        return sn;
    }
}
