package com.renletro.command;

import com.renletro.protocol.Frame;
import com.renletro.protocol.JsonFrame;

/**
 * Creates the frame object for a frame type read from the decoding server.
 */
public abstract class CommandFactory {

    /** Type of the JSON sign-in frames (request and reply). */
    public static final byte JSON_AUTH = 0x30;

    /** A JsonFrame for the JSON types, else a plain Frame. */
    public static Frame create(byte type) {
        Frame f = type == JSON_AUTH ? new JsonFrame() : new Frame();
        return f.setType(type);
    }
}
