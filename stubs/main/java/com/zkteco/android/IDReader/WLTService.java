// Stand-in for the vendor WLT photo decoder (a native library): it does not decode the card's
// compressed photo; it fills the output with a plain placeholder picture of the decoded size.
package com.zkteco.android.IDReader;

public class WLTService {
    /** Width and height of the decoded ID card photo. */
    public static final int WIDTH = 102;
    public static final int HEIGHT = 126;
    /** Bytes of the decoded photo: WIDTH x HEIGHT pixels, 3 bytes (B, G, R) each, rows top to bottom. */
    public static final int BMP_SIZE = WIDTH * HEIGHT * 3;

    /** Writes the placeholder photo (solid light blue) into bmp; 1 on success, 0 when wlt or bmp cannot hold a photo. */
    public static int wlt2Bmp(byte[] wlt, byte[] bmp) {
        if (wlt == null || wlt.length == 0 || bmp == null || bmp.length < BMP_SIZE) {
            return 0;
        }
        for (int i = 0; i < BMP_SIZE; i += 3) {
            bmp[i] = (byte) 0xF0;
            bmp[i + 1] = (byte) 0xC8;
            bmp[i + 2] = (byte) 0x8C;
        }
        return 1;
    }
}
