package com.renletro.bluetooth;

/**
 * Trace notes of a read, written to the SR log.
 */
public abstract class Tracer {

    /** A step of the current read, tagged with its trace id. */
    public static void trace(String msg) {
        SrLog.debug("Trace", TraceSource.getInstance().getTraceId() + " " + msg);
    }

    /** A note outside any read. */
    public static void note(String msg) {
        SrLog.debug("Trace", msg);
    }
}
