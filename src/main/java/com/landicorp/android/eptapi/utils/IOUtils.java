/*
 * Static helper for closing streams without handling their exceptions.
 */
package com.landicorp.android.eptapi.utils;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtils {
    private IOUtils() {
    }

    /**
     * Accepts null and swallows the IOException from close, so it can sit in a finally block
     * without replacing the result or the exception already in flight.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // ignored
        }
    }
}
