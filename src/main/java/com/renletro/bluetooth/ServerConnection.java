package com.renletro.bluetooth;

import com.renletro.net.Connection;
import com.renletro.protocol.Frame;
import com.renletro.protocol.JsonFrame;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Client of one decoding server: TCP to host:port, the JSON sign-in, then one frame out and one
 * frame back per exchange. close() ends the session with a goodbye frame; connect() may follow.
 */
public class ServerConnection {
    public static int TIMEOUT_MS = 5000;

    public ReaderStateListener stateListener;
    public ServerInfo server;
    public Connection connection;

    public ServerConnection(ReaderStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setServer(ServerInfo server) {
        this.server = server;
    }

    public void useServer(ServerInfo server) {
        setServer(server);
    }

    public ServerInfo getServer() {
        return server;
    }

    public ServerInfo getCurrentServer() {
        return server;
    }

    /**
     * Connects and signs in: 0, -10012 no server address, -10018 the server cannot be reached,
     * -10009 the sign-in failed on the channel, or the server's refusal code.
     */
    public int connect(ReaderSettings settings) {
        close();
        if (server == null || server.getHost() == null || server.getHost().isEmpty()) {
            return -10012;
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(server.getHost(), server.getPort()), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
        } catch (IOException e) {
            SrLog.error("ServerConnection", server.getHost() + ":" + server.getPort() + " " + e.getMessage());
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return -10018;
        }
        connection = Connection.fromSocket(socket, null, new SamAuthorizer(settings, server));
        int code = connection.dispatch(new JsonFrame());
        if (code != 0) {
            close();
        }
        return code;
    }

    public int authenticate(ReaderSettings settings) {
        return connect(settings);
    }

    public int exchange(ReaderSettings settings) {
        return connect(settings);
    }

    /** Sends one frame and returns the server's reply; null when there is none (EOF, timeout). */
    public Frame send(Frame frame) {
        try {
            connection.send(frame);
            return connection.receive();
        } catch (Exception e) {
            SrLog.error("ServerConnection", "exchange: " + e);
            return null;
        }
    }

    public Frame exchange(Frame frame) {
        return send(frame);
    }

    public void close() {
        if (connection != null) {
            connection.close(true);
            connection = null;
        }
    }
}
