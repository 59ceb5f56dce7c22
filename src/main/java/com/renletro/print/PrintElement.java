/*
 * Builds one printable item from a JSON object and turns its fields into numeric codes and sizes.
 * Each key is read in its own try block, so a missing or mistyped key only prints a stack trace
 * and leaves the field default. For barcode and QR types, the constructor turns the size level
 * into pixels, writes a bitmap file under AppConstants.signDir and keeps that path in url. The
 * getters then give the type code, alignment code, font size and the value to print, which is the
 * content for text and the url for image types.
 */
package com.renletro.print;

import com.renletro.barcode.BarcodeWriter;
import com.renletro.log2.Logger2;
import com.renletro.transaction.AppConstants;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintElement {

    // Numbers the code images, so that each QR code and barcode has its own file.
    public static int fileCount;
    /**
     * Only the value 1 counts as italic; see isItalic.
     */
    public int italic;
    // Defaults for missing keys: no type, level 1, left aligned.
    public String contentType = "";
    public int bold;
    /**
     * After construction this holds a pixel size for barcode and QR elements, not the level from
     * the JSON.
     */
    public Integer size = 1;
    public String position = "";
    public String content;
    public String url;
    public int height;
    public int offset;

    public boolean isBold() {
        return bold == 1;
    }

    public String getValue() {
        // An unknown or missing type falls through to content.
        if (contentType.equals("txt")) {
            return content;
        } else if (contentType.equals("jpg")) {
            return url;
        } else if (contentType.equals("one-dimension")) {
            return url;
        } else if (contentType.equals("two-dimension")) {
            return url;
        }
        return content;
    }

    public int getTypeCode() {
        if (contentType.equals("txt")) {
            return 0x01;
        } else if (contentType.equals("jpg")) {
            return 0x02;
        } else if (contentType.equals("one-dimension")) {
            return 0x03;
        } else if (contentType.equals("two-dimension")) {
            return 0x04;
        }
        return 0;
    }

    /**
     * Each QR element gets its own file, ewm1.bmp, ewm2.bmp, ...; the path under signDir is
     * returned even if writing throws, since the error is only printed.
     */
    public String createQrCode(String content, int qrSize) {
        // The counter is shared with createBarcode and is incremented before use, so files are
        // numbered from 1 and the names interleave, for example ewm1.bmp, then ywm2.bmp.
        String name = "ewm" + (++fileCount) + ".bmp";
        String qrUrl = AppConstants.signDir + name;
        try {
            BarcodeWriter.writeQrCode(content, qrSize, name);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return qrUrl;
    }

    public String createJpg(String content) {
        // Every jpg element gets the same fixed path, whatever its content.
        return AppConstants.signDir + "jpg.bmp";
    }

    /**
     * Each barcode gets its own file, ywm1.bmp, ...; the path is returned even if writing throws.
     */
    public String createBarcode(String content, int width, int height) {
        String name = "ywm" + (++fileCount) + ".bmp";
        String barcodeUrl = AppConstants.signDir + name;
        try {
            BarcodeWriter.writeBarcode(content, width, height, name);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return barcodeUrl;
    }

    public PrintElement(JSONObject item) {
        try {
            // If this key is missing, contentType stays "", so no file is made and getTypeCode
            // returns 0.
            contentType = item.getString("content-type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            size = item.getInt("size");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            content = item.getString("content");
            Logger2.logInfo(getClass(),"获取的content为 = " + content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            position = item.getString("position");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            offset = item.getInt("offset");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            bold = item.getInt("bold");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            italic = item.getInt("italic");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            height = item.getInt("height");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        url = "";
        // The type chosen here decides whether a bitmap is made; a text element keeps url as "".
        if (contentType.equals("jpg")) {
            url = createJpg(content);
        } else if (contentType.equals("one-dimension")) {
            // For a barcode, size is replaced by its width in pixels and height by a pixel height;
            // for example, size 2 gives 224 and height 3 gives 110.
            size = getBarcodeWidth(size);
            // Here the JSON height value is used as a level from 1 to 3, not as pixels.
            height = getBarcodeHeight(height);
            Logger2.logInfo(getClass(),"一维码长度为:" + size);
            Logger2.logInfo(getClass(),"一维码高度为:" + height);
            url = createBarcode(content, size, height);
        } else if (contentType.equals("two-dimension")) {
            // For example, level 5 gives 216, since each level adds 24 to the 120 of level 1.
            size = getQrSize(size);
            url = createQrCode(content, size);
        }
        Logger2.logInfo(getClass(),"content_type:" + contentType);
        Logger2.logInfo(getClass(),"size:" + size);
        Logger2.logInfo(getClass(),"content:" + content);
        Logger2.logInfo(getClass(),"position:" + position);
        Logger2.logInfo(getClass(),"offset:" + offset);
        Logger2.logInfo(getClass(),"bold:" + bold);
        Logger2.logInfo(getClass(),"height:" + height);
        Logger2.logInfo(getClass(),"url:" + url);
    }

    /**
     * Any level outside 1 to 3, including a missing height of 0, gives the level-1 height of 70.
     */
    public int getBarcodeHeight(int size) {
        switch (size) {
            case 1:
                return 70;
            case 2:
                return 90;
            case 3:
                return 110;
        }
        return 70;
    }

    /**
     * Width grows in steps of 112 per level; any other value falls back to 112.
     */
    public int getBarcodeWidth(int size) {
        switch (size) {
            case 1:
                return 112;
            case 2:
                return 112 * 2;
            case 3:
                return 112 * 3;
        }
        return 112;
    }

    /**
     * Levels 1 to 8 map to 120 up to 288 pixels; anything else, including 0, maps to 120.
     */
    public int getQrSize(int size) {
        switch (size) {
            case 1:
                return 120;
            case 2:
                return 144;
            case 3:
                return 168;
            case 4:
                return 192;
            case 5:
                return 216;
            case 6:
                return 240;
            case 7:
                return 264;
            case 8:
                return 288;
        }
        return 120;
    }

    public boolean isItalic() {
        return italic == 1;
    }

    public int getAlignment() {
        // Matching is done on the end of the string, so a value such as "align-right" gives 0x07;
        // if nothing matches, the result is 0x05.
        if (position.endsWith("left")) {
            return 0x05;
        } else if (position.endsWith("center")) {
            return 0x06;
        } else if (position.endsWith("right")) {
            return 0x07;
        }
        return 0x05;
    }

    public int getFontSize() {
        // Only text maps its level to a point size, 1 to 16, 2 to 24 and 3 to 36. Other text
        // levels, and every non-text type, return size as it is, which for barcodes is already the
        // pixel width.
        if (contentType.equals("txt")) {
            if (size == 1) {
                return 16;
            } else if (size == 2) {
                return 24;
            } else if (size == 3) {
                return 36;
            }
        }
        return size;
    }
}
