package com.renletro.idcardsrv;

/**
 * The card transport SrReader reads through: the phone's NFC (ReaderStdNfc) or another reader.
 */
public interface INfcCardReader {
    /** Starts looking for a card. */
    void open();

    /** Sends one command to the card; its answer, or null when there is no card. */
    byte[] transfer(byte[] data);

    boolean isConnected();

    /** Lets the current card go. */
    void close();

    boolean isHaveCard();
}
