package com.landicorp.android.eptapi.utils;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.OneDimensionalCodeWriter;
import com.google.zxing.oned.UPCEWriter;
import com.renletro.barcode.BarcodeWriter;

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
     * A width x height 1-bit BMP with the modules, each codeWidth pixels wide, centred
     * horizontally over the full height.
     */
    private static byte[] toBmp(boolean[] modules, int codeWidth, int width, int height) {
        BitMatrix matrix = new BitMatrix(width, height);
        int left = (width - modules.length * codeWidth) / 2;
        for (int m = 0; m < modules.length; m++) {
            if (modules[m]) {
                matrix.setRegion(left + m * codeWidth, 0, codeWidth, height);
            }
        }
        return BarcodeWriter.toBmp(matrix);
    }
}
