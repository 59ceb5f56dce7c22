package com.renletro.net;

import com.renletro.protocol.JsonFrame;

/**
 * Connection.dispatch returns 0 without calling a handler when none is set.
 */
public interface RequestHandler {
    /**
     * Handles a frame received on a connection.
     *
     * @param connection connection which received the frame
     * @param frame received frame
     * @return result code
     */
    int handle(Connection connection, JsonFrame frame);
}
