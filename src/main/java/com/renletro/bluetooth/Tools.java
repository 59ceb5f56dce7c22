package com.renletro.bluetooth;

/**
 * Text helper of the card device's cipher blob: the text is passed on as it is.
 */
public abstract class Tools {

    public static String encode(String text) {
        return text;
    }
}
