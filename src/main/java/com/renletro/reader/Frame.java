/*
 * Holds the fields of one reader frame and serialises them to bytes. ReaderSession.parseFrame
 * fills a Frame through the chained setters, and send writes what encode returns. Mode picks one
 * of two layouts: mode 0 carries a data field between status and payload, mode 1 does not, and any
 * other mode encodes to null. checksum encodes the frame again and runs CrcUtil over the bytes
 * between header and trailer.
 */
package com.renletro.reader;

import com.renletro.bluetooth.SrLog;
import com.renletro.util.ByteUtil;

public class Frame {
	public byte[] header = new byte[] { 4, 4, 4 };
	public byte[] payload = new byte[0];
	public byte type = 0x00;
	public byte mode = 0x00;
	public byte[] address = new byte[] { 0x02, 0x00 };
	public byte status = 0x02;
	public byte tail = 0x03;
	/**
	 * Only encoded in mode 0, where it must be set; the allocation reserves exactly two bytes for
	 * it.
	 */
	public byte[] data;
	public byte[] trailer = { 0x00, 0x00 };
	public ReaderSession session;

	// Layout: header, type, address, 2-byte length, mode, status,
	// [data when mode 0], payload, tail, trailer
	public byte[] encode() {
		byte[] allBytes = null;
		try {
			byte[] payload = getPayload();
			if (mode == 0x00) {
				// Size is header, type and address, then 6 (2 length, mode, status, 2 data), then
				// payload, then 3 (tail and 2 trailer); with the default 3-byte header, 2-byte
				// address and a 4-byte payload that is 19 bytes.
				allBytes = new byte[header.length + 1 + address.length + 6 + payload.length + 3];
				System.arraycopy(header, 0, allBytes, 0, header.length);
				allBytes[header.length] = type;
				System.arraycopy(address, 0, allBytes, header.length + 1,
						address.length);
				// The length field counts mode, status, data and payload, so it is 4 plus the
				// payload length; only the first two bytes of intToBytes' result are copied, at
				// offsets 6-7 with the default header and address.
				System.arraycopy(
						ByteUtil.intToBytes(4 + payload.length, true),
						0,
						allBytes,
						header.length + 1 + address.length, 2);
				allBytes[header.length + 1 + address.length + 1 + 1] = mode;
				allBytes[header.length + 1 + address.length + 1 + 1 + 1] = status;
				// A failure here, such as data being null or longer than two bytes, is caught
				// below and logged, and encode returns null.
				System.arraycopy(data, 0, allBytes, header.length + 1
						+ address.length + 4, data.length);
				System.arraycopy(payload, 0, allBytes, header.length + 1
						+ address.length + 4 + data.length, payload.length);
				allBytes[header.length + 1 + address.length + 4 + data.length
						+ payload.length] = tail;
				System.arraycopy(trailer, 0, allBytes, header.length + 1
						+ address.length + 4 + data.length + payload.length + 1,
						trailer.length);
			} else if (mode == 0x01) {
				// Without data the length field is 2 plus the payload length; a 4-byte payload
				// gives 17 bytes, with the payload at 10-13, the tail at 14 and the trailer at
				// 15-16.
				allBytes = new byte[header.length + 1 + address.length + 4 + payload.length + 3];
				System.arraycopy(header, 0, allBytes, 0, header.length);
				allBytes[header.length] = type;
				System.arraycopy(address, 0, allBytes, header.length + 1,
						address.length);
				System.arraycopy(
						ByteUtil.intToBytes(2 + payload.length, true),
						0,
						allBytes,
						header.length + 1 + address.length, 2);
				allBytes[header.length + 1 + address.length + 1 + 1] = mode;
				allBytes[header.length + 1 + address.length + 1 + 1 + 1] = status;
				System.arraycopy(payload, 0, allBytes, header.length + 1
						+ address.length + 5 - 1, payload.length);
				allBytes[header.length + 1 + address.length + 5 - 1
						+ payload.length] = tail;
				System.arraycopy(trailer, 0, allBytes, header.length + 1
						+ address.length + 5 - 1 + payload.length + 1,
						trailer.length);
			}
		} catch (Exception e) {
			SrLog.exception("all bytes err", e);
		}
		return allBytes;
	}

	public byte[] checksum() {
		byte[] crc = null;
		try {
			byte[] allBytes = encode();
			// Takes every byte after a 3-byte header and before a 2-byte trailer, i.e. type
			// through tail; in the 17-byte mode 1 example that is bytes 3-14. The trailer is not
			// updated here, and a null encode result makes this return null.
			byte[] bytes = new byte[allBytes.length - 5];
			System.arraycopy(allBytes, 3, bytes, 0, bytes.length);
			crc = CrcUtil.calcCrc(bytes, 0, bytes.length);
		} catch (Exception e) {
			SrLog.exception("calcCrc err", e);
		}
		return crc;
	}

	public Frame setPayload(byte... payload) {
		return setPayloadRange(0, payload.length, payload);
	}

	/**
	 * Unlike setPayload, this and the other array setters keep the caller's array itself.
	 */
	public Frame setHeader(byte... header) {
		this.header = header;
		return this;
	}

	public Frame setData(byte... data) {
		this.data = data;
		return this;
	}

	public Frame setTrailer(byte... trailer) {
		this.trailer = trailer;
		return this;
	}

	public byte[] getPayload() {
		return payload;
	}

	public byte getMode() {
		return mode;
	}

	public Frame setPayloadRange(int offset, int count, byte... payload) {
		// Count is clamped to what remains: offset 5, count 3 and a 6-byte array give one byte. An
		// offset past the end makes count negative and leaves the payload unchanged.
		if (offset + count > payload.length) {
			count = payload.length - offset;
		}
		if (count < 0) {
			return this;
		}
		// The range is copied, so later changes to the caller's array do not reach the frame.
		this.payload = new byte[count];
		System.arraycopy(payload, offset, this.payload, 0, count);
		return this;
	}

	public Frame setType(byte type) {
		this.type = type;
		return this;
	}

	public Frame setStatus(byte status) {
		this.status = status;
		return this;
	}

	public Frame setMode(byte mode) {
		this.mode = mode;
		return this;
	}

	public Frame setTail(byte tail) {
		this.tail = tail;
		return this;
	}

	public Frame setSession(ReaderSession session) {
		this.session = session;
		return this;
	}

	public Frame setAddress(byte... address) {
		this.address = address;
		return this;
	}
}
