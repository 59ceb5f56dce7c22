/*
 * Encodes text with zxing's MultiFormatWriter and saves the resulting BitMatrix as a 1-bit BMP
 * under AppConstants.signDir. writeQrCode and writeBarcode go through encode and then write. toBmp
 * builds the file bytes itself, and IODCode also calls it directly to turn a matrix into an image.
 */
package com.renletro.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.renletro.transaction.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Writes QR codes and CODE128 barcodes as 1-bit BMP files under AppConstants.signDir, the form
 * BmpDecoder reads for the printer.
 */
public abstract class BarcodeWriter {

    public static void writeQrCode(String content, int sizePx, String fileName) throws IOException {
        write(encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx), fileName);
    }

    public static void writeBarcode(String content, int widthPx, int heightPx, String fileName) throws IOException {
        write(encode(content, BarcodeFormat.CODE_128, widthPx, heightPx), fileName);
    }

    public static BitMatrix encode(String content, BarcodeFormat format, int width, int height) throws IOException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // zxing's WriterException and IllegalArgumentException both surface as IOException, so
        // callers handle a single type.
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            return new MultiFormatWriter().encode(content, format, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            throw new IOException("cannot encode " + format + ": " + e.getMessage(), e);
        }
    }

    public static void write(BitMatrix matrix, String fileName) throws IOException {
        File dir = new File(AppConstants.signDir);
        // The mkdirs result is ignored; a directory that cannot be made shows up as the
        // IOException from FileOutputStream.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            out.write(toBmp(matrix));
        }
    }

    /**
     * A bottom-up 1-bit BMP: palette entry 0 black, 1 white, each row padded to 4 bytes; a set
     * module is black.
     */
    public static byte[] toBmp(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Rows are padded to whole 32-bit words: width 100 gives (100 + 31) / 32 * 4 = 16 bytes,
        // 13 of which hold pixels.
        int rowSize = (width + 31) / 32 * 4;
        int imageSize = rowSize * height;
        // A 14-byte file header, a 40-byte info header, then a palette of 2 entries of 4 bytes
        // each.
        int offset = 14 + 40 + 8;
        byte[] bmp = new byte[offset + imageSize];
        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, bmp.length);
        putInt(bmp, 10, offset);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, width);
        putInt(bmp, 22, height);
        bmp[26] = 1; // planes
        bmp[28] = 1; // bits per pixel
        putInt(bmp, 34, imageSize);
        putInt(bmp, 46, 2); // colours used
        // Entry 1 at offset 58 is white; entry 0 at 54 stays zero, which is black, as does every
        // pixel bit not set below.
        putInt(bmp, 58, 0x00FFFFFF); // palette 1 white; palette 0 stays black
        for (int y = 0; y < height; y++) {
            // Matrix row 0 goes to the last stored row, since BMP rows run bottom-up.
            int row = offset + (height - 1 - y) * rowSize;
            for (int x = 0; x < width; x++) {
                // Only unset (white) modules set a bit, most significant bit first: x = 10 sets
                // mask 0x20 in byte 1 of the row.
                if (!matrix.get(x, y))
                    bmp[row + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return bmp;
    }

    /**
     * Little-endian: v = 62 is stored as 3E 00 00 00.
     */
    public static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}
