/*
 * Tests BmpDecoder on QR-code BMP files that PrintElement produces. It checks pixels in the
 * decoder's column-band layout, checks that header faults give null pixel data, and checks that a
 * longer info header decodes the same. decode copies the file and overwrites single bytes at given
 * offsets before parsing, so each fault case differs from a valid file by only those bytes.
 */
package com.renletro.bitmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.renletro.print.PrintElement;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class BmpDecoderTest {

    /**
     * Each byte holds 8 vertical pixels of one column, at index (y / 8) * width + x and bit y % 8.
     * For example, (9, 110) is bit 6 of byte 13 * 120 + 9 = 1569. Per the assertions, 1 is black
     * and 0 is white.
     */
    static int pixel(BmpDecoder d, int x, int y) {
        return (d.getPixelData()[(y / 8) * d.getWidth() + x] >> (y % 8)) & 1;
    }

    @Test
    public void readsBackAPrintedQrCodeAsColumnBands() throws Exception {
        PrintElement qr = new PrintElement(new JSONObject("{\"content-type\":\"two-dimension\",\"size\":1,\"content\":\"x\"}"));
        BmpDecoder d = BmpDecoder.fromFile(qr.getValue());
        assertEquals(120, d.getWidth());
        assertEquals(120, d.getHeight());
        assertNotNull(d.getPixelData());
        // 21 modules at 5 px from (7,7): white padding, then the finder patterns' black ring, white
        // ring and black centre in the top-left corner, and their rings at the other two corners.
        assertEquals(0, pixel(d, 0, 0));
        assertEquals(0, pixel(d, 6, 119));
        assertEquals(1, pixel(d, 9, 9));
        assertEquals(0, pixel(d, 14, 14));
        assertEquals(1, pixel(d, 24, 24));
        assertEquals(1, pixel(d, 110, 9));
        assertEquals(1, pixel(d, 9, 110));
    }

    @Test
    public void headerErrorsLeaveNoPixels() throws Exception {
        PrintElement qr = new PrintElement(new JSONObject("{\"content-type\":\"two-dimension\",\"size\":1,\"content\":\"y\"}"));
        byte[] good = Files.readAllBytes(Paths.get(qr.getValue()));
        assertNull(decode(good, 0, 'X'));        // not "BM"
        assertNull(decode(good, 28, 24));        // 24 bits per pixel
        assertNull(decode(good, 28, 0));         // 0 bits per pixel
        assertNull(decode(good, 30, 1));         // compressed
        // Zeroing bytes 18 and 19 clears the width only because 120 fits in those two low bytes.
        assertNull(decode(good, 18, 0, 19, 0));  // width 0
        // The unpatched copy decodes, so each null above comes from its patched bytes alone.
        assertNotNull(decode(good));
    }

    @Test
    public void aLongerInfoHeaderGivesTheSamePicture() throws Exception {
        PrintElement qr = new PrintElement(new JSONObject("{\"content-type\":\"two-dimension\",\"size\":1,\"content\":\"z\"}"));
        byte[] bmp = Files.readAllBytes(Paths.get(qr.getValue()));
        // The same file with a 124-byte (V5) info header, as image tools write it.
        byte[] v5 = new byte[bmp.length + 84];
        // The first 54 bytes are the 14-byte file header and the 40-byte info header. Everything
        // after them moves to 138 = 14 + 124, so the decoder must find the data after the declared
        // header size, not at a fixed offset.
        System.arraycopy(bmp, 0, v5, 0, 54);
        System.arraycopy(bmp, 54, v5, 138, bmp.length - 54);
        // Patching only the low byte of the data offset assumes that byte plus 84 stays below 256.
        v5[10] += 84;
        v5[14] = 124;
        assertArrayEquals(decode(bmp), decode(v5));
    }

    static byte[] decode(byte[] bmp, int... offsetValue) {
        byte[] b = bmp.clone();
        // Arguments come in offset, value pairs.
        for (int i = 0; i < offsetValue.length; i += 2) {
            b[offsetValue[i]] = (byte) offsetValue[i + 1];
        }
        return BmpDecoder.fromStream(new ByteArrayInputStream(b)).getPixelData();
    }
}
