/*
 * Wraps a reader connection's socket or data streams and moves Frames across it. send encodes a
 * frame and writes it, while read pulls one frame off the input field by field and fills a Frame.
 * Reading follows wire order (header, type, address, length, mode, status, optional data, payload,
 * tail, trailer) and uses the length field to size the payload. Any Throwable from reading leaves
 * parseFrame unchecked through sneakyThrow, and close ends the connection and clears all three
 * connection fields.
 */
package com.renletro.reader;

import com.renletro.bluetooth.SrLog;
import com.renletro.idcard.HexUtil;
import com.renletro.util.ByteUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class ReaderSession {

	public Socket socket;
	public DataInputStream input;
	public DataOutputStream output;
	public Map attributes = new HashMap<String, Object>();

	public void close() {
		try {
			// Closing the socket is relied on to cover its streams, so the streams are closed
			// directly only when no socket is set; the fields are cleared even if closing fails.
			if (socket != null) {
				socket.close();
			} else {
				InputStream in = input;
				if (in != null) {
					in.close();
				}
				OutputStream out = output;
				if (out != null) {
					out.close();
				}
			}
		} catch (Exception e) {
			SrLog.debug("ReaderSession", "close err");
		}
		input = null;
		output = null;
		socket = null;
	}

	public static ReaderSession create(DataInputStream input,
			DataOutputStream output) {
		final ReaderSession session = new ReaderSession();
		session.input = input;
		session.output = output;
		return session;
	}

	public Frame read(Frame frame) {
		return readFrame(frame, input, this);
	}

	public static Frame readFrame(Frame frame, DataInputStream input,
			ReaderSession session) {
		return parseFrame(frame, input, session, false);
	}

	public static Frame parseFrame(Frame frame, DataInputStream input,
			ReaderSession session, boolean fromString) {
		try {
			if (input == null) {
				throw new IOException("无法获取输入流");
			}
			int readBytes = 0;
			try {
				// readBytes becomes 3 only after every header byte has arrived, so a timeout at
				// any later read rethrows the SocketTimeoutException itself.
				byte[] headerBytes = new byte[3];
				input.readFully(headerBytes);
				readBytes += headerBytes.length;
				byte typeByte = input.readByte();
				byte[] addressBytes = new byte[2];
				input.readFully(addressBytes);
				byte[] packageSizeBytes = new byte[2];
				input.readFully(packageSizeBytes);
				int packageSize = ByteUtil
						.bytesToInt(true, 0, 2, packageSizeBytes);
				byte modeByte = input.readByte();
				byte statusByte = input.readByte();
				byte[] dataBytes = null;
				// Reverses encode's length rule: mode 0 counts 4 bytes besides the payload and
				// mode 1 counts 2, so a length of 8 gives a 4-byte payload in mode 0 and a 6-byte
				// one in mode 1; other modes read the full length as payload.
				if (modeByte == 0x00) {
					dataBytes = new byte[2];
					input.readFully(dataBytes);
					packageSize -= 6 - 2;
				} else if (modeByte == 0x01) {
					packageSize -= 6 - 4;
				}
				byte[] payloadBytes = new byte[packageSize];
				input.readFully(payloadBytes);
				byte tailByte = input.readByte();
				byte[] crcBytes = new byte[2];
				input.readFully(crcBytes);

				if (frame == null) {
					frame = new Frame().setSession(session);
				} else {
					frame.setSession(session);
				}
				// For a mode other than 0 or 1 the bytes are still consumed, but only the session
				// is set on the returned frame.
				if (modeByte == 0x00) {
					frame.setHeader(headerBytes).setType(typeByte)
							.setAddress(addressBytes).setMode(modeByte)
							.setStatus(statusByte).setData(dataBytes)
							.setPayload(payloadBytes).setTail(tailByte)
							.setTrailer(crcBytes);
				} else if (modeByte == 0x01) {
					frame.setHeader(headerBytes).setType(typeByte)
							.setAddress(addressBytes).setMode(modeByte)
							.setStatus(statusByte).setPayload(payloadBytes)
							.setTail(tailByte).setTrailer(crcBytes);
				}
				return frame;
			} catch (SocketTimeoutException e) {
				// a timeout before the header arrived surfaces as a NullPointerException
				if (readBytes == 0) {
					throw null;
				}
				throw e;
			}
		} catch (Throwable t) {
			// Lets checked exceptions, such as an EOFException from readFully, reach the caller
			// without a throws clause.
			throw ReaderSession.<RuntimeException>sneakyThrow(t);
		}
	}

	public static void writeFrame(ReaderSession session, Frame resp,
			DataOutputStream output) throws IOException {
		// A frame whose encode returns null, for instance one with an unknown mode, makes this
		// fail with a NullPointerException before anything is written.
		byte[] bytes = resp.encode();
		output.write(bytes, 0, bytes.length);
		output.flush();
	}

	public void send(Frame frame) throws IOException {
		if (output == null) {
			throw new IOException("无法获取输出流");
		}
		if (frame == null) {
			throw new IOException("服务端获取输出异常");
		}
		// The frame is encoded once for this log line and again inside writeFrame.
		SrLog.debug("ReaderSession",
				"sent to reader:"
						+ HexUtil.toHex(frame.encode(), 0, 0,
								frame.encode().length));
		writeFrame(this, frame, output);
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
