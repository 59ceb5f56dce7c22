package com.renletro.util;

import java.util.UUID;

/**
 * Session and trace ids.
 */
public abstract class IdGenerator {

    /** A random id of 32 hex digits. */
    public static String nextId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String generate() {
        return nextId();
    }
}
