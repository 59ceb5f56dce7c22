package com.renletro.icardreader.model;

import java.io.UnsupportedEncodingException;

/**
 * One ID card as read: the text fields of the card kinds (resident "", foreign permanent resident
 * "I"/"Y", Hong Kong/Macau/Taiwan residence permit "J"), the photo and the raw data.
 */
public class IdentityCardZ {
    public String UUID;
    public String name;
    public String gender;
    public String genderCode;
    public String ethnicity;
    public String nationality;
    public String nationCode;
    public String birth;
    public String birthPrim;
    public String address;
    public String cardNo;
    public String authority;
    public String authorityCode;
    public String period;
    public String periodPrim;
    public String periodStart;
    public String periodEnd;
    public String issuanceDate;
    public String expiryDate;
    public String idType;
    public String CertType;
    public String PassCardNo;
    public String PassNu;
    public String timeTag;
    public String chineseName;
    public String englishName;
    public String englishNameBackup;
    public String idCardRepNum;
    public String prevForeignIdAssoc;
    public String oldIdNum;
    public String idCardVersion;
    public String dn;
    public byte[] avatar;
    public byte[] originalBytes;
    public byte[] originalBytesNotDecode;
    public String originalString;
    public String originalStringNotDecode;
    public int resCode;

    /** "19900101" gives "1990年01月01日"; other text is returned as it is. */
    public String formatBirth(String yyyymmdd) {
        if (yyyymmdd == null || !yyyymmdd.matches("\\d{8}")) {
            return yyyymmdd;
        }
        return yyyymmdd.substring(0, 4) + "年" + yyyymmdd.substring(4, 6) + "月" + yyyymmdd.substring(6, 8) + "日";
    }

    /** "20200101", "20300101" give "2020.01.01-2030.01.01"; a non-date end (长期) stays as it is. */
    public String formatPeriod(String from, String to) {
        return dotted(from) + "-" + dotted(to);
    }

    private static String dotted(String d) {
        if (d == null || !d.matches("\\d{8}")) {
            return d;
        }
        return d.substring(0, 4) + "." + d.substring(4, 6) + "." + d.substring(6, 8);
    }

    /**
     * len bytes of UCS-2LE text from off, trimmed of spaces and NULs; null if the bytes cannot be
     * read.
     */
    public static String extract(byte[] text, int off, int len) {
        if (text == null || off < 0 || off + len > text.length) {
            return null;
        }
        try {
            return new String(text, off, len, "UTF-16LE").replace('\u0000', ' ').trim();
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
