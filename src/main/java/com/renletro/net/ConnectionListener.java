package com.renletro.net;

/**
 * Notified when a connection is created.
 */
public interface ConnectionListener {
    /**
     * Called once the connection has been set up.
     *
     * @param connection the new connection
     */
    void onConnected(Connection connection);
}
