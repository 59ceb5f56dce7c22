/*
 * Models a binary packet and converts it to and from bytes laid out as: head (two bytes by
 * default), a 2-byte length equal to 2 + payload length, a type byte, a flag byte, the payload,
 * and a checksum byte. toBytes and calcChecksum read the payload through getData, and parse stores
 * it through setData, so a subclass can override those two methods to encode the payload
 * differently. toBytes writes the stored checksum as it is, so calcChecksum should run after type,
 * flag and data are final. The connection field is only stored.
 */
package com.renletro.protocol;

import com.renletro.net.Connection;
import com.renletro.util.ByteUtil;

import java.io.IOException;
import java.util.Arrays;

public class Frame{
    /**
	 * 包头
	 */
	public byte[] head;

    public byte[] data;

    public byte checksum;

	public byte type;

	public byte flag;

	public Connection connection;

    public Frame(){
        // special pack head
        this.head = new byte[]{85,(byte)0xAA};
        this.data = new byte[0];
        this.checksum = 0;
    }

	public byte getType() {
		return type;
	}

    public Frame setType(byte type) {
        this.type = type;
        return this;
    }

    public Frame setChecksum(byte checksum) {
        this.checksum = checksum;
        return this;
    }

    public byte[] toBytes() {
        // get data array from derived
        byte[] data = this.getData();
        // build whole array
        int len = this.head.length + 4 + data.length + 1;
        byte[] bytes = new byte[len];
        // write head to bytes
        System.arraycopy(this.head, 0, bytes, 0, this.head.length);
        int index = this.head.length;
        // write length to bytes
        byte[] lenBytes = ByteUtil.intToBytes(2 + data.length, false);
        System.arraycopy(lenBytes, 0, bytes, index, 2);
        index += 2;
        // write type to bytes
        bytes[index] = type;
        ++index;
        bytes[index] = flag;
        ++index;
        // write data to bytes
        System.arraycopy(data, 0, bytes, index, data.length);
        index += data.length;
        // write checksum to bytes
        bytes[index] = this.checksum;
        return bytes;
    }

    public Frame calcChecksum() {
        // xor of type, flag and the data that toBytes sends
        byte[] data = this.getData();
        // The head and length bytes are not included. For example, type 0x01, flag 0x00 and data
        // {0x10, 0x20} give 0x01 ^ 0x00 ^ 0x10 ^ 0x20 = 0x31.
        byte cs = this.type;
        cs ^= this.flag;
        if(data != null) {
            for(byte b : data)
                cs ^= b;
        }
        this.checksum = cs;
        return this;
	}

	public void parse(byte[] bytes) throws IOException{
        this.parse(bytes, 0);
	}

    /**
     * count is clamped to the bytes the buffer holds after startIndex. For a buffer of length 5,
     * start 3 and count 4, the count becomes 2 and bytes 3–4 are copied. If startIndex is past the
     * end, the count goes negative and the current data is left unchanged.
     */
    public Frame setDataRange(int startIndex, int count, byte... buffer){
        if(startIndex + count > buffer.length){
            count = buffer.length - startIndex;
        }
        if(count < 0){
            return this;
        }
        data = new byte[count];
        System.arraycopy(buffer, startIndex, data, 0, count);
        return this;
    }

    public Frame setHead(byte... head) {
		this.head = head;
		return this;
	}

    public Frame setFlag(byte flag) {
        this.flag = flag;
		return this;
    }

    public Frame setData(byte... buffer) {
        return this.setDataRange(0, buffer.length, buffer);
    }

    /**
     * A negative start is treated as 0. The head is always read as 2 bytes, whatever the current
     * head length. Bytes after the checksum are ignored, and the checksum is stored without being
     * compared with calcChecksum.
     */
    public void parse(byte[] bytes, int startIndex) throws IOException{
        if(startIndex < 0){
            startIndex = 0;
        }
        // Seven bytes is the smallest frame: 2 head, 2 length, type, flag and checksum.
        if(bytes == null || bytes.length - startIndex < 7){
            throw new IOException("数据格式不正确，长度应当大于7");
        }
        byte[] head = new byte[2];
        System.arraycopy(bytes, startIndex + 0, head, 0, 2);
        this.setHead(head);
        int len = ByteUtil.bytesToInt(false, startIndex + 2, 2, bytes);
        // The length field must cover at least type and flag, and the remaining bytes must also
        // hold head, length and checksum. With 10 bytes left, len can be at most 5, which leaves a
        // 3-byte payload.
        if(len < 2 || len > bytes.length - startIndex - 5){
            throw new IOException("数据格式不正确，长度字段与数据长度不符");
        }
        startIndex += 4;
        this.type = bytes[startIndex];
        ++startIndex;
        this.flag = bytes[startIndex];
        ++startIndex;
        // Through setData, so a subclass takes the data into its own payload.
        this.setData(Arrays.copyOfRange(bytes, startIndex, startIndex + len - 2));
        startIndex += len - 2;
        this.checksum = bytes[startIndex];
    }

    public Frame setConnection(Connection connection){
        this.connection = connection;
        return this;
    }

    public byte[] getData(){
        return this.data;
    }

    public int getDataLength(){
        return this.data == null ? 0 : this.data.length;
    }

    public byte getFlag() {
        return flag;
    }
}
