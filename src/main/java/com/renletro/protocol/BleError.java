package com.renletro.protocol;

/**
 * A failure of a BLE operation (connect, notify, write): a code and a text.
 */
public class BleError {
    public static final int CONNECT_FAILED = 101;
    public static final int NO_CHARACTERISTIC = 103;
    public static final int NOTIFY_FAILED = 104;
    public static final int WRITE_FAILED = 105;
    public static final int TIMEOUT = 106;

    public int code;
    public String description;

    public BleError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "BleError{code=" + code + ", description='" + description + "'}";
    }
}
