/*
 * Reads and writes length-prefixed binary frames over a socket, or over a pair of data streams
 * given directly. A Connection is built from a socket, or empty and then filled with streams by
 * wrap. It gets a session id, keeps its streams and peer address, and then notifies the optional
 * listener. readPacketWithFlag parses one frame and fills a frame object, which is either supplied
 * by the caller or created by CommandFactory from the type byte. send serializes a frame through
 * writePacket. dispatch forwards JSON frames to the request handler. close can send a goodbye
 * frame first, then releases the streams and nulls them.
 */
package com.renletro.net;

import com.renletro.bluetooth.SrLog;
import com.renletro.command.CommandFactory;
import com.renletro.protocol.Frame;
import com.renletro.protocol.JsonFrame;
import com.renletro.util.ByteUtil;
import com.renletro.util.IdGenerator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class Connection {
    public Socket socket;
    public DataInputStream input;
    public DataOutputStream output;
    public String remoteHost;
    public int remotePort;
    /**
     * Set in every constructor path, including the no-argument one, which delegates to the
     * three-argument constructor.
     */
    public String sessionId;
    public Map attributes = new HashMap<>();
    /**
     * When null, dispatch does not call anything and returns 0.
     */
    public RequestHandler requestHandler;

    public Connection() {
        this(null, null, null);
    }

    public int dispatch(JsonFrame frame) {
        return requestHandler == null ? 0
                : requestHandler.handle(this, frame);
    }

    public Connection(Socket socket, ConnectionListener listener, RequestHandler requestHandler) {
        this.sessionId = IdGenerator.nextId();
        this.socket = socket;
        if (socket != null) {
            try {
                input = new DataInputStream(socket.getInputStream());
                output = new DataOutputStream(socket.getOutputStream());
            } catch (IOException e) {
                // If getting either stream fails, the error is only logged, and input or output
                // stays null; a later send or receive then throws IOException.
                SrLog.error("", e.getMessage());
            }
            // This runs even after a stream failure, so the peer address is still recorded.
            remoteHost = socket.getInetAddress().getHostAddress();
            remotePort = socket.getPort();
        }
        this.requestHandler = requestHandler;
        // The listener is called last, so onConnected sees the session id, streams and handler
        // already set.
        if (listener != null) {
            listener.onConnected(this);
        }
    }

    /**
     * A graceful close first tries to send a frame of type 0xFF; any IOException from that send is
     * swallowed so that closing still happens.
     */
    public void close(boolean graceful) {
        try {
            if (graceful) {
                // 发送Goodbye包
                send(new Frame().setType((byte) 0xFF));
            }
        } catch (IOException e) // 某些时候，连接可能已经被对端关闭
        {}
        finally {
            try {
                // With no socket, as after wrap, the streams are closed directly; closing a socket
                // also closes its own streams.
                if (socket == null) {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } else {
                    socket.close();
                }
            } catch (IOException e1) {}
            // Nulling the fields makes a later send or receive throw IOException instead of using
            // a closed stream; a second close does nothing.
            input = null;
            output = null;
            socket = null;
        }
    }

    public static Connection wrap(DataInputStream input, DataOutputStream output) {
        // The no-argument constructor gives a session id and no handler; the caller's streams are
        // attached afterwards.
        Connection connection = new Connection();
        connection.input = input;
        connection.output = output;
        return connection;
    }

    public static Connection fromSocket(Socket socket, ConnectionListener listener,
            RequestHandler requestHandler) {
        return new Connection(socket, listener, requestHandler);
    }

    public Frame receive() throws IOException {
        return receiveInto(null);
    }

    public Frame receiveInto(Frame frame) throws IOException {
        return readPacket(frame, input, this);
    }

    public static Frame readPacket(Frame frame, DataInputStream from, Connection peer) throws IOException {
        return readPacketWithFlag(frame, from, peer, false);
    }

    /**
     * Wire layout: 2 head bytes (skipped when dataOnly), a 2-byte length, a type byte, a flag
     * byte, length-2 data bytes, then one checksum byte. For example, length 10 reads 8 data
     * bytes, which is 15 bytes in all with the head.
     */
    public static Frame readPacketWithFlag(Frame frame, DataInputStream from, Connection peer, boolean dataOnly)
            throws IOException {
        if (from == null) {
            throw new IOException("无法获取输入流");
        }
        byte[] headerBytes = new byte[2];
        // Counts only fields that were read completely, so a timeout part-way through the first
        // field still leaves it at 0.
        int bytesRead = 0;
        try {
            if (!dataOnly) {
                from.readFully(headerBytes);
                bytesRead += 2;
            }

            byte[] lengthBytes = new byte[2];
            from.readFully(lengthBytes);
            bytesRead += 2;
            // The length counts the type and flag bytes plus the data, but not the checksum, so it
            // must be at least 2.
            int length = ByteUtil.toInt(false, 0, 2, lengthBytes);
            if (length < 2 || length > 0xFFFF) {
                throw new IOException("数据包长度无效: " + length);
            }
            byte frameType = from.readByte();
            bytesRead++;
            byte flag = from.readByte();
            bytesRead++;
            Frame innerFrame = frame;
            // With no frame supplied, CommandFactory picks the frame object from the type byte; a
            // supplied frame is reused and bound to this peer.
            if (innerFrame == null) {
                innerFrame = CommandFactory.create(frameType).setConnection(peer);
            } else {
                innerFrame.setConnection(peer);
            }
            byte[] frameData = new byte[length-2];
            from.readFully(frameData);
            bytesRead += length - 2;
            byte checksum = from.readByte();
            bytesRead++;
            // The type read from the wire replaces any type the supplied frame already had.
            innerFrame.setType(frameType).setFlag(flag).setChecksum(checksum).setData(frameData);
            if (!dataOnly) {
                innerFrame.setHead(headerBytes);
            }
            return innerFrame;
        } catch (SocketTimeoutException e) {
            // a timeout before any complete field was read is reported as a NullPointerException
            if (bytesRead == 0) {
                throw new NullPointerException();
            }
            throw e;
        }
    }

    public static void writePacket(Connection connection, Frame frame, DataOutputStream to)
            throws IOException {
        byte[] result = frame.toBytes();
        // The whole serialized frame is written and then flushed, so it leaves any buffer at once.
        to.write(result, 0, result.length);
        to.flush();
    }

    public void send(Frame response) throws IOException {
        // The stream is read into a local once, so the null check and the write use the same
        // stream.
        DataOutputStream out = output;
        if (out == null) {
            throw new IOException("无法获取输出流");
        }
        if (response == null) {
            throw new IOException("服务端获取输出异常");
        }
        writePacket(this, response, out);
    }
}
