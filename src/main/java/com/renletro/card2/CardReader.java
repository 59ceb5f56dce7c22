package com.renletro.card2;

/**
 * Card reader
 */
public interface CardReader {

    /** Initialize the connection and power on the card.
     * @return true if initialization success, otherwise return false
     */
    public boolean cardPowerOn();

    /** Release the connection with the card.
     */
    public void cardPowerOff();


    /** Exchanges apdu with the card.
     * @param apdu apdu to transmit to the card
     * @return response apdu from the card
     */
    public byte[] transmitCard(byte[] apdu);
}
