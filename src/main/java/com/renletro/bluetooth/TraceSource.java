package com.renletro.bluetooth;

import com.renletro.util.IdGenerator;

import java.util.Locale;

/**
 * The trace of the current read: a trace id, a serial number and a UUID stamped on the card.
 */
public class TraceSource {
    public static final TraceSource instance = new TraceSource();

    public String traceId;
    public String uuid;
    public int serial;

    public static TraceSource getInstance() {
        return instance;
    }

    /** Starts a new trace: new trace id and UUID. */
    public synchronized void newTrace() {
        traceId = IdGenerator.nextId();
        uuid = java.util.UUID.randomUUID().toString();
    }

    public void reset() {
        newTrace();
    }

    public synchronized String getTraceId() {
        if (traceId == null) {
            newTrace();
        }
        return traceId;
    }

    public synchronized String getUuid() {
        if (uuid == null) {
            newTrace();
        }
        return uuid;
    }

    /** The time and a running number, e.g. "20260101120000-0001". */
    public synchronized String nextSerial() {
        serial = (serial + 1) % 10000;
        return DeviceInfo.INSTANCE.getTimeTag() + String.format(Locale.US, "-%04d", serial);
    }
}
