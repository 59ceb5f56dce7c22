package com.landicorp.android.eptapi.listener;

/**
 * Names of the events the POS device service sends to the listener binder (for logs).
 */
public final class EventCode {
    public static final int FELICA_COMMAND = 2563;
    public static final int DOCK_PAIR = 2849;

    private EventCode() {
    }

    public static String getDescription(int eventId) {
        switch (eventId) {
            case FELICA_COMMAND:
                return "FELICA_COMMAND(" + eventId + ")";
            case DOCK_PAIR:
                return "DOCK_PAIR(" + eventId + ")";
            default:
                return "EVENT(0x" + Integer.toHexString(eventId) + ")";
        }
    }
}
