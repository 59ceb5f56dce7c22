// Stand-in for the Telpo TPS900 platform IC card service (com.common.sdk.iccard.ICCardServiceManager,
// system service "ICCard") that TelpoReader reaches by reflection: set_mode selects the slot.
package com.common.sdk.iccard;

public class ICCardServiceManager {
    public static volatile int cardType = -1;
    public static volatile int mode = -1;

    /** Selects the card slot and its mode; 0 = done. */
    public static int set_mode(int cardType, int mode) {
        ICCardServiceManager.cardType = cardType;
        ICCardServiceManager.mode = mode;
        return 0;
    }
}
