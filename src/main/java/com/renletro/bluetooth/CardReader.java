package com.renletro.bluetooth;

import com.renletro.protocol.Frame;

/**
 * The link to an ID card reader that speaks 55 AA frames (USB, serial port). Each command frame
 * gets one reply frame of the same type, or null when none comes.
 */
public interface CardReader {
    void setStateListener(ReaderStateListener listener);

    /** 3 when the reader is open and ready. */
    int state();

    /** Opens the reader: (device name, timeout ms) over USB, (port path, baud rate) over a serial port. 0 on success. */
    int open(String name, int param);

    void close();

    /** Resets the SAM and closes the card (0x91); the reply is ignored. */
    void closeId();

    Frame transCmd(Frame frame);

    /** SIM power on (0x11); the reply data is the ATR. */
    Frame cardPowerOn();

    /** SIM APDU (0x12); the reply data is the R-APDU. */
    Frame transmitAPDU(Frame frame);
}
