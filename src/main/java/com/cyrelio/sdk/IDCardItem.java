package com.cyrelio.sdk;

import android.graphics.Bitmap;

import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;
import com.renletro.idcard.IdCardFactory;
import com.zkteco.android.IDReader.WLTService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The result of an ID card read. retCode 0 means the record was parsed; any other value is the
 * error or reader status code and leaves the fields null.
 */
public class IDCardItem {
    /** Size of the text block of a record (UCS-2, little-endian). */
    public static final int TEXT_LENGTH = 256;

    public int retCode;
    public String idCardType;
    public String partyName;
    public String gender;
    public String genderCode;
    public String nation;
    public String nationCode;
    public String bornDay;
    public String certAddress;
    public String certNumber;
    public String certOrg;
    public String certVer;
    public String effDate;
    public String expDate;
    public String englishName;
    public String passNumber;
    public String numberOfIssues;
    public String procId;
    public String contentSign;
    public String photoSign;
    public String timestamp;
    public String uuid;
    public String timeTag;
    public String nfcSignature;
    public String photoSignFields;
    public String contentSignFields;
    public String picBase64;
    public Bitmap picBitmap;
    public byte[] fingerprint;
    public byte[] picData;

    public IDCardItem(int retCode) {
        this.retCode = retCode;
    }

    /**
     * Parses the body of a read reply: SW1 SW2 SW3, text length (2, big-endian), photo length
     * (2, big-endian), text, photo, checksum. Bytes after the photo (checksum, padding) are ignored.
     * A status other than 0x90 becomes retCode; a body too short for its lengths gives 3.
     */
    public IDCardItem(byte[] body) {
        if (body == null || body.length < 3) {
            retCode = CardCode.BAD_RECORD;
            return;
        }
        if (body[2] != (byte) 0x90) {
            retCode = body[2] & 0xFF;
            return;
        }
        if (body.length < 7) {
            retCode = CardCode.BAD_RECORD;
            return;
        }
        int textLen = ((body[3] & 0xFF) << 8) | (body[4] & 0xFF);
        int photoLen = ((body[5] & 0xFF) << 8) | (body[6] & 0xFF);
        if (textLen < TEXT_LENGTH || body.length < 7 + textLen + photoLen) {
            LogUtils.w("IDCardItem record too short: " + body.length + ", text " + textLen + ", photo " + photoLen);
            retCode = CardCode.BAD_RECORD;
            return;
        }
        parseText(Arrays.copyOfRange(body, 7, 7 + TEXT_LENGTH));
        if (photoLen > 0) {
            picData = Arrays.copyOfRange(body, 7 + textLen, 7 + textLen + photoLen);
            picBitmap = decodePhoto(picData);
        }
        retCode = 0;
    }

    private void parseText(byte[] text) {
        String type = field(text, 248, 2);
        idCardType = type;
        if ("I".equals(type)) {
            englishName = field(text, 0, 120);
            setGender(field(text, 120, 2));
            certNumber = field(text, 122, 30);
            nationCode = field(text, 152, 6);
            nation = nationCode;
            partyName = field(text, 158, 30);
            effDate = field(text, 188, 16);
            expDate = field(text, 204, 16);
            bornDay = field(text, 220, 16);
            certVer = field(text, 236, 4);
            certOrg = field(text, 240, 8);
            return;
        }
        partyName = field(text, 0, 30);
        setGender(field(text, 30, 2));
        bornDay = field(text, 36, 16);
        certAddress = field(text, 52, 70);
        certNumber = field(text, 122, 36);
        certOrg = field(text, 158, 30);
        effDate = field(text, 188, 16);
        expDate = field(text, 204, 16);
        if ("J".equals(type)) {
            passNumber = field(text, 220, 18);
            numberOfIssues = field(text, 238, 4);
        } else {
            nationCode = field(text, 32, 4);
            nation = nationName(nationCode);
        }
    }

    private void setGender(String code) {
        genderCode = code;
        switch (code) {
            case "1":
                gender = "男";
                break;
            case "2":
                gender = "女";
                break;
            case "9":
                gender = "未说明";
                break;
            default:
                gender = "未知";
                break;
        }
    }

    /** The nation name of a two-digit code, or the code itself when it is not in the table. */
    static String nationName(String code) {
        try {
            int n = Integer.parseInt(code);
            if (n >= 1 && n <= IdCardFactory.NATIONS.length) {
                return IdCardFactory.NATIONS[n - 1];
            }
            if (n == 97) {
                return "其他";
            }
            if (n == 98) {
                return "外国血统中国籍人士";
            }
        } catch (NumberFormatException e) {
            LogUtils.w("nation code " + code);
        }
        return code;
    }

    private static String field(byte[] text, int offset, int len) {
        return new String(text, offset, len, StandardCharsets.UTF_16LE).replace('\0', ' ').trim();
    }

    /** Decodes the WLT photo into a 102x126 bitmap; null when the decoder refuses it. */
    private static Bitmap decodePhoto(byte[] wlt) {
        byte[] bgr = new byte[WLTService.BMP_SIZE];
        try {
            if (WLTService.wlt2Bmp(wlt, bgr) != 1) {
                return null;
            }
        } catch (Throwable e) {
            LogUtils.e("wlt2Bmp " + e.getMessage());
            return null;
        }
        return IdCardFactory.toBmp(bgr);
    }
}
