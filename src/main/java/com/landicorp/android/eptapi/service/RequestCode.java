/*
 * Integer codes of the requests sent to the POS device service, with a lookup of their names for
 * log and error messages such as the refusal text MasterController builds. The names live in a
 * SparseArray filled once by the static initialiser, and codes missing from it get a generic
 * label.
 */
package com.landicorp.android.eptapi.service;

import android.util.SparseArray;

/** Request codes of the POS device service. */
public final class RequestCode {
    public static final int BEEP = 3329;
    public static final int DIGLED_DISPLAY = 3587;
    public static final int DIGLED_DISPLAY_SEG = 3588;
    public static final int DIGLED_CLEAR_LINE = 3589;
    public static final int DIGLED_SET_LIGHT = 3590;
    public static final int DIGLED_GET_LIGHT = 3591;
    public static final int DIGLED_QUERY = 3592;
    public static final int FELICA_OPEN = 4353;
    public static final int FELICA_CLOSE = 4354;
    public static final int FELICA_COMMAND = 4359;
    public static final int FELICA_COMMAND_ASYNC = 4360;
    public static final int FELICA_PARAM = 4361;
    public static final int FISCAL_OPEN = 4609;
    public static final int FISCAL_CLOSE = 4610;
    public static final int FISCAL_READ = 4611;
    public static final int FISCAL_WRITE = 4612;
    public static final int FISCAL_WRITE_READ = 4613;
    public static final int FISCAL_POWER = 4616;
    public static final int FISCAL_POWER_STATE = 4617;
    /**
     * Written in hex unlike the others; it is 5120 in decimal, so getDescription prints
     * DOCKER(5120).
     */
    public static final int DOCKER = 0x1400;

    /**
     * Keyed by request code; only the static block below writes to it, and it runs before any
     * method of the class can.
     */
    private static final SparseArray<String> NAMES = new SparseArray<String>();

    static {
        NAMES.put(BEEP, "BEEP");
        NAMES.put(DIGLED_DISPLAY, "DIGLED_DISPLAY");
        NAMES.put(DIGLED_DISPLAY_SEG, "DIGLED_DISPLAY_SEG");
        NAMES.put(DIGLED_CLEAR_LINE, "DIGLED_CLEAR_LINE");
        NAMES.put(DIGLED_SET_LIGHT, "DIGLED_SET_LIGHT");
        NAMES.put(DIGLED_GET_LIGHT, "DIGLED_GET_LIGHT");
        NAMES.put(DIGLED_QUERY, "DIGLED_QUERY");
        NAMES.put(FELICA_OPEN, "FELICA_OPEN");
        NAMES.put(FELICA_CLOSE, "FELICA_CLOSE");
        NAMES.put(FELICA_COMMAND, "FELICA_COMMAND");
        NAMES.put(FELICA_COMMAND_ASYNC, "FELICA_COMMAND_ASYNC");
        NAMES.put(FELICA_PARAM, "FELICA_PARAM");
        NAMES.put(FISCAL_OPEN, "FISCAL_OPEN");
        NAMES.put(FISCAL_CLOSE, "FISCAL_CLOSE");
        NAMES.put(FISCAL_READ, "FISCAL_READ");
        NAMES.put(FISCAL_WRITE, "FISCAL_WRITE");
        NAMES.put(FISCAL_WRITE_READ, "FISCAL_WRITE_READ");
        NAMES.put(FISCAL_POWER, "FISCAL_POWER");
        NAMES.put(FISCAL_POWER_STATE, "FISCAL_POWER_STATE");
        NAMES.put(DOCKER, "DOCKER");
    }

    private RequestCode() {
    }

    /**
     * Examples: 4353 gives FELICA_OPEN(4353), and an unknown code 7 gives REQUEST(7); the number
     * is always printed in decimal.
     */
    public static String getDescription(int code) {
        String name = NAMES.get(code);
        return (name != null ? name : "REQUEST") + "(" + code + ")";
    }
}
