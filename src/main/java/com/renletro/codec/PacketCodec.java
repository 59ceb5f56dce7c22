package com.renletro.codec;

/**
 * Envelope of the legacy socket transport (SocketMessage): 02 | LE(n + 2) | n frame bytes | 03.
 * mode is kept for the callers; every mode uses this envelope.
 */
public abstract class PacketCodec {

    /** Wraps inLen bytes of in into out; outLen[0] gets the packed size. 0 ok, -1 out too small. */
    public static int pack(byte[] in, short inLen, byte[] out, short[] outLen, int mode) {
        if (out.length < inLen + 4) {
            return -1;
        }
        out[0] = 0x02;
        out[1] = (byte) (inLen + 2);
        out[2] = (byte) ((inLen + 2) >> 8);
        System.arraycopy(in, 0, out, 3, inLen);
        out[inLen + 3] = 0x03;
        outLen[0] = (short) (inLen + 4);
        return 0;
    }

    /** Takes the frame bytes out of a packed envelope. 0 ok, -1 not an envelope, -2 out too small. */
    public static int unpack(byte[] in, short inLen, byte[] out, short[] outLen, int mode) {
        if (inLen < 4 || in[0] != 0x02 || in[inLen - 1] != 0x03) {
            outLen[0] = 0;
            return -1;
        }
        int n = ((in[1] & 0xFF) | ((in[2] & 0xFF) << 8)) - 2;
        if (n < 0 || n > inLen - 4 || n > out.length) {
            outLen[0] = 0;
            return -2;
        }
        System.arraycopy(in, 3, out, 0, n);
        outLen[0] = (short) n;
        return 0;
    }
}
