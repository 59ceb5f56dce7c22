/*
 * Builds PrintElement objects from JSON and checks what they hold. QR and barcode content becomes
 * a 1-bit BMP file under AppConstants.signDir, with the element's value set to that path. Text
 * keeps its content along with a font size and an alignment code. ElementRegistry numbers the
 * elements it holds, and missing keys fall back to defaults.
 */
package com.renletro.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.renletro.transaction.AppConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PrintElementTest {

    static PrintElement element(String json) throws Exception {
        return new PrintElement(new JSONObject(json));
    }

    /** width, height and bits per pixel from a BMP's info header */
    static int[] bmpHeader(String path) throws Exception {
        byte[] b = Files.readAllBytes(new File(path).toPath());
        assertEquals('B', b[0]);
        assertEquals('M', b[1]);
        // Little-endian fields of the standard BMP info header: width at bytes 18–19, height at
        // 22–23 and bits per pixel at 28. Only the low 16 bits of width and height are read.
        return new int[]{(b[18] & 0xFF) | (b[19] & 0xFF) << 8, (b[22] & 0xFF) | (b[23] & 0xFF) << 8, b[28]};
    }

    @Test
    public void codesAreWrittenAsOneBitBmpsEachInItsOwnFile() throws Exception {
        // The registry is static, so it is cleared first; add returns the new count, which is 4
        // after the fourth element.
        ElementRegistry.clear();
        PrintElement qr1 = element("{\"content-type\":\"two-dimension\",\"size\":3,\"content\":\"https://a/1\",\"position\":\"center\"}");
        PrintElement qr2 = element("{\"content-type\":\"two-dimension\",\"size\":3,\"content\":\"https://a/2\"}");
        PrintElement bar = element("{\"content-type\":\"one-dimension\",\"size\":2,\"height\":3,\"content\":\"6901234567892\"}");
        PrintElement txt = element("{\"content-type\":\"txt\",\"size\":2,\"content\":\"Total 1.00\",\"position\":\"right\",\"bold\":1}");
        ElementRegistry.add(qr1);
        ElementRegistry.add(qr2);
        ElementRegistry.add(bar);
        assertEquals(4, ElementRegistry.add(txt));

        // Different content gets different files.
        assertNotEquals(qr1.getValue(), qr2.getValue());
        assertTrue(qr1.getValue().startsWith(AppConstants.signDir));
        // "center" maps to alignment 0x06, while a text element without position gets 0x05.
        assertEquals(0x06, qr1.getAlignment());
        int[] h = bmpHeader(qr1.getValue());
        // A size 3 QR is 168 px square, while one without size is 120 px wide.
        assertEquals(168, h[0]);
        assertEquals(168, h[1]);
        assertEquals(1, h[2]);

        assertEquals(3, bar.getTypeCode());
        h = bmpHeader(bar.getValue());
        // A size 2, height 3 barcode is 224×110, while one without height is 70 px tall.
        assertEquals(224, h[0]);
        assertEquals(110, h[1]);
        assertEquals(1, h[2]);

        // get is zero-based: txt was the fourth add, which returned 4, so it sits at index 3 and
        // get(4) is null.
        assertEquals("Total 1.00", ElementRegistry.get(3).getValue());
        // Text size 2 gives font size 24, and no size gives 16.
        assertEquals(24, txt.getFontSize());
        assertEquals(null, ElementRegistry.get(4));
    }

    @Test
    public void missingKeysKeepTheirDefaults() throws Exception {
        PrintElement qr = element("{\"content-type\":\"two-dimension\",\"content\":\"x\"}");
        assertEquals(120, bmpHeader(qr.getValue())[0]);
        PrintElement bar = element("{\"content-type\":\"one-dimension\",\"content\":\"123\"}");
        assertEquals(70, bmpHeader(bar.getValue())[1]);
        PrintElement txt = element("{\"content-type\":\"txt\",\"content\":\"hi\"}");
        assertEquals(16, txt.getFontSize());
        assertEquals(0x05, txt.getAlignment());
        PrintElement bare = element("{\"content\":\"hi\"}");
        // Without content-type the type code is 0 and the value is the raw content.
        assertEquals(0, bare.getTypeCode());
        assertEquals("hi", bare.getValue());
    }
}
