// Stand-in for the Telpo TPS900 platform IC card service (com.common.sdk.iccard.ICCardServiceManager,
// system service "ICCard") that TelpoReader reaches by reflection: set_mode selects the slot.
package com.common.sdk.iccard;

public class ICCardServiceManager {
    /** Selects the card slot and its mode; 0 = done (the stand-in terminal has the one slot). */
    public static int set_mode(int cardType, int mode) {
        return 0;
    }
}
