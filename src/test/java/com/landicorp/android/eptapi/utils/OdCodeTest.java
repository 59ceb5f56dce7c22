/*
 * Checks OdCode's barcode-to-BMP conversion by rendering each symbology into a 1-bit BMP, reading
 * the header fields straight from the bytes, then decoding the pixels with ZXing to confirm that
 * the same text comes back. DATA and FORMATS are parallel arrays indexed by the OdCode type value,
 * so entry i must match the type whose constant is i. The other tests cover the one-argument
 * Codabar constructor, file output matching buffer output, and the split between encode failures,
 * which return false, and bad arguments, which throw.
 */
package com.landicorp.android.eptapi.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OdCodeTest {
    /**
     * Each entry must be text its symbology accepts, because the loop expects encoding to succeed
     * and the scanned text to equal the entry exactly.
     */
    private static final String[] DATA = {"ABC-123", "Abc123", "0112345678901231", "5901234123457", "96385074",
            "012345678905", "01234565", "12345678", "A40156B", "CODE93"};
    /**
     * Indexes 1 and 2 both expect CODE_128, so two OdCode types scan as Code 128.
     */
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.CODE_39, BarcodeFormat.CODE_128,
            BarcodeFormat.CODE_128, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.CODE_93};

    @Test
    public void encodesEverySymbologyIntoAOneBitBmpThatScans() throws Exception {
        for (int type = OdCode.ECTYPE_CODE39; type <= OdCode.ECTYPE_CODE93; type++) {
            BytesBuffer out = new BytesBuffer();
            assertTrue(DATA[type], new OdCode(type, DATA[type]).covertToBmpData(2, 400, 50, out));
            byte[] bmp = out.getData();
            assertEquals('B', bmp[0]);
            assertEquals('M', bmp[1]);
            // Bytes 2 to 5 of the file header hold the total file size, so they must equal the
            // buffer length.
            assertEquals(bmp.length, le32(bmp, 2));
            // Byte 28 is the low byte of bits per pixel, and 1 means a monochrome bitmap.
            assertEquals(1, bmp[28]);
            // Width and height must be exactly the 400 by 50 requested, not the symbol's natural
            // size.
            assertEquals(400, le32(bmp, 18));
            assertEquals(50, le32(bmp, 22));
            // scan limits ZXing to the expected format, so output in the wrong symbology fails to
            // decode instead of being read as another format.
            Result r = scan(bmp, FORMATS[type]);
            assertEquals(FORMATS[type], r.getBarcodeFormat());
            assertEquals(DATA[type], r.getText());
        }
    }

    @Test
    public void defaultsToCodabarAndWritesFiles() throws Exception {
        OdCode code = new OdCode("A40156B");
        BytesBuffer natural = new BytesBuffer();
        // The one-argument form still has to give a scannable image, here with whatever default
        // sizing OdCode picks.
        assertTrue(code.covertToBmpData(natural));
        assertEquals("A40156B", scan(natural.getData(), BarcodeFormat.CODABAR).getText());

        BytesBuffer sized = new BytesBuffer();
        assertTrue(code.covertToBmpData(3, 500, 40, sized));
        File f = File.createTempFile("odcode", ".bmp");
        f.deleteOnExit();
        assertTrue(code.covertToBmpFile(f.getPath(), 3, 500, 40));
        // The file write with the same arguments must match the in-memory bytes exactly.
        assertArrayEquals(sized.getData(), Files.readAllBytes(f.toPath()));
        // A path under a regular file cannot be created, and the write reports false instead of
        // throwing.
        assertFalse(code.covertToBmpFile(new File(f, "x.bmp").getPath(), 3, 500, 40));
    }

    @Test
    public void refusesWhatCannotBeEncodedOrDoesNotFit() {
        BytesBuffer out = new BytesBuffer();
        assertFalse(new OdCode(OdCode.ECTYPE_EAN13, "12AB").covertToBmpData(2, 400, 50, out));
        // A 100-pixel width with first argument 8 cannot hold this Code 128 symbol, so conversion
        // returns false.
        assertFalse(new OdCode(OdCode.ECTYPE_CODE128, "ABC123").covertToBmpData(8, 100, 50, out));
        OdCode code = new OdCode(OdCode.ECTYPE_CODE128, "ABC123");
        // An unknown type fails in the constructor, before any conversion.
        assertThrows(IllegalArgumentException.class, () -> new OdCode(10, "1"));
        assertThrows(IllegalArgumentException.class, () -> code.covertToBmpData(9, 400, 50, out));
        assertThrows(IllegalArgumentException.class, () -> code.covertToBmpData(2, 400, 0, out));
        assertThrows(IllegalArgumentException.class, () -> code.covertToBmpFile("", 2, 400, 50));
        assertThrows(NullPointerException.class, () -> code.covertToBmpData(null));
    }

    /**
     * Assembles a little-endian 32-bit int, masking each byte so sign extension cannot spill into
     * higher bits; for example, bytes 0x90 0x01 0x00 0x00 give 144 + 256 = 400.
     */
    private static int le32(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    /** Reads the 1-bit BMP (bottom-up rows, palette 0 black / 1 white) and scans it. */
    private static Result scan(byte[] bmp, BarcodeFormat format) throws Exception {
        int w = le32(bmp, 18);
        int h = le32(bmp, 22);
        int offset = le32(bmp, 10);
        // Rows are padded to 4-byte multiples: for w = 400, (400 + 31) / 32 * 4 = 52 bytes,
        // although the 400 pixels need only 50.
        int stride = (w + 31) / 32 * 4;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Rows are stored bottom-up, so image row y is file row h - 1 - y.
            int row = offset + (h - 1 - y) * stride;
            for (int x = 0; x < w; x++) {
                // The most significant bit is the leftmost pixel, and a set bit is palette index
                // 1.
                boolean white = (bmp[row + (x >> 3)] & (0x80 >> (x & 7))) != 0;
                pixels[y * w + x] = white ? 0xFFFFFFFF : 0xFF000000;
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(format));
        // Keeps Codabar's start and stop characters in the text, so "A40156B" compares equal to
        // DATA.
        hints.put(DecodeHintType.RETURN_CODABAR_START_END, true);
        return new MultiFormatReader().decode(
                new BinaryBitmap(new GlobalHistogramBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
    }
}
