package com.landicorp.android.eptapi.utils;

import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.OneDimensionalCodeWriter;
import com.google.zxing.oned.UPCEWriter;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Encodes 1-D barcodes (the {@link OdCode} ECTYPE_* symbologies) into 1-bit BMP images. The result
 * codes: 0 success, 1 the content cannot be encoded, 2 the code does not fit the expected width,
 * 3 the file cannot be written.
 */
class IODCode {
    static final int ERROR_ENCODE = 1;
    static final int ERROR_TOO_WIDE = 2;
    static final int ERROR_IO = 3;

    /** Module width and height of {@link #create1DCode}, and its quiet zone in modules. */
    private static final int DEFAULT_CODE_WIDTH = 2;
    private static final int DEFAULT_HEIGHT = 80;
    private static final int QUIET_ZONE = 10;

    /** zxing's Code 128 writer reads this character as FNC1 (UCC/EAN-128 starts with it). */
    private static final char FNC1 = '\u00f1';

    IODCode() {
    }

    int create1DCodeWithExpectedWHBuff(BytesBuffer out, int ecType, int codeWidth, int expectedWidth,
            int expectedHeight, String data) {
        boolean[] modules = encode(ecType, data);
        if (modules == null) {
            return ERROR_ENCODE;
        }
        if (modules.length * codeWidth > expectedWidth) {
            return ERROR_TOO_WIDE;
        }
        out.setData(toBmp(modules, codeWidth, expectedWidth, expectedHeight));
        return 0;
    }

    int create1DCodeWithExpectedWHFile(String path, int ecType, int codeWidth, int expectedWidth,
            int expectedHeight, String data) {
        BytesBuffer buffer = new BytesBuffer();
        int result = create1DCodeWithExpectedWHBuff(buffer, ecType, codeWidth, expectedWidth, expectedHeight, data);
        if (result != 0) {
            return result;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            fos.write(buffer.getData());
            return 0;
        } catch (IOException e) {
            return ERROR_IO;
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    int create1DCode(String data, int ecType, BytesBuffer out) {
        boolean[] modules = encode(ecType, data);
        if (modules == null) {
            return ERROR_ENCODE;
        }
        int width = (modules.length + 2 * QUIET_ZONE) * DEFAULT_CODE_WIDTH;
        out.setData(toBmp(modules, DEFAULT_CODE_WIDTH, width, DEFAULT_HEIGHT));
        return 0;
    }

    /** The bars of data in the symbology (true = black module), or null if it cannot be encoded. */
    private static boolean[] encode(int ecType, String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        OneDimensionalCodeWriter writer;
        String contents = data;
        switch (ecType) {
            case OdCode.ECTYPE_CODE39: writer = new Code39Writer(); break;
            case OdCode.ECTYPE_CODE128: writer = new Code128Writer(); break;
            case OdCode.ECTYPE_UCC_EAN128: writer = new Code128Writer(); contents = FNC1 + data; break;
            case OdCode.ECTYPE_EAN13: writer = new EAN13Writer(); break;
            case OdCode.ECTYPE_EAN8: writer = new EAN8Writer(); break;
            case OdCode.ECTYPE_UPC_A: writer = new EAN13Writer(); contents = "0" + data; break; // UPC-A is EAN-13 with a leading 0
            case OdCode.ECTYPE_UPC_E: writer = new UPCEWriter(); break;
            case OdCode.ECTYPE_INTER_LEAVED25: writer = new ITFWriter(); break;
            case OdCode.ECTYPE_CODABAR: writer = new CodaBarWriter(); break;
            case OdCode.ECTYPE_CODE93: writer = new Code93Writer(); break;
            default: return null;
        }
        try {
            return writer.encode(contents);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A width x height 1-bit BMP (palette 0 = black, 1 = white) with the modules, each codeWidth
     * pixels wide, centred horizontally over the full height.
     */
    private static byte[] toBmp(boolean[] modules, int codeWidth, int width, int height) {
        int stride = (width + 31) / 32 * 4;
        byte[] row = new byte[stride];
        int left = (width - modules.length * codeWidth) / 2;
        for (int x = 0; x < width; x++) {
            int m = x - left;
            boolean black = m >= 0 && m / codeWidth < modules.length && modules[m / codeWidth];
            if (!black) {
                row[x >> 3] |= (byte) (0x80 >> (x & 7));
            }
        }
        int offset = 14 + 40 + 8;
        int imageSize = stride * height;
        ByteArrayOutputStream out = new ByteArrayOutputStream(offset + imageSize);
        out.write('B');
        out.write('M');
        le32(out, offset + imageSize);
        le32(out, 0);
        le32(out, offset);
        le32(out, 40);
        le32(out, width);
        le32(out, height);
        le16(out, 1);
        le16(out, 1);
        le32(out, 0);
        le32(out, imageSize);
        le32(out, 2835);
        le32(out, 2835);
        le32(out, 2);
        le32(out, 2);
        le32(out, 0x000000);
        le32(out, 0xFFFFFF);
        for (int y = 0; y < height; y++) {
            out.write(row, 0, stride);
        }
        return out.toByteArray();
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v);
        le16(out, v >>> 16);
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >>> 8) & 0xFF);
    }
}
