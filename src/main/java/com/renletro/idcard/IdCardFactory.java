package com.renletro.idcard;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;
import com.renletro.icardreader.model.IdentityCardZ;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The 256-byte UCS-2LE text block of the card kinds, and the card as a JSON message.
 * Field positions below are in characters (2 bytes each); the kind marker is character 124.
 */
public abstract class IdCardFactory {

    public static final String[] GENDERS = {"未知", "男", "女"};

    /** Ethnic group names by code 01..56. */
    public static final String[] NATIONS = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
            "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水",
            "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯",
            "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
            "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    /** The card as a JSON object text; byte arrays are Base64. */
    public static String toMessage(IdentityCardZ card) {
        return JSON.toJSONString(card);
    }

    public static String create(IdentityCardZ card) {
        return toMessage(card);
    }

    /** A card from a JSON object text. */
    public static IdentityCardZ fromMessage(String message) {
        return JSON.parseObject(message, IdentityCardZ.class);
    }

    public static IdentityCardZ toIdentityCard(String message) {
        return fromMessage(message);
    }

    /** Resident identity card. */
    public static Map<String, String> parseIdCardDefault(byte[] text, Object unused) {
        Map<String, String> m = new HashMap<>();
        field(m, "ID_NAME", text, 0, 15);
        gender(m, text, 15);
        field(m, "ID_NATION_CODE", text, 16, 2);
        m.put("ID_NATION_NAME", nationName(m.get("ID_NATION_CODE")));
        common(m, text, 18);
        return m;
    }

    /** Hong Kong, Macau and Taiwan residence permit ("J"). */
    public static Map<String, String> parseIdCardJ(byte[] text, Object unused) {
        Map<String, String> m = new HashMap<>();
        field(m, "ID_NAME", text, 0, 15);
        gender(m, text, 15);
        common(m, text, 18);
        field(m, "ID_ACESSNUM", text, 110, 9);
        field(m, "ID_SIGNNUM", text, 119, 2);
        field(m, "ID_CARD_TYPE", text, 124, 1);
        return m;
    }

    /** Foreign permanent resident card, 2017 kind ("I"). */
    public static Map<String, String> parseIdCardI(byte[] text, Object unused) {
        Map<String, String> m = new HashMap<>();
        field(m, "ID_NAME", text, 0, 60);
        gender(m, text, 60);
        field(m, "ID_NUMBER", text, 61, 15);
        field(m, "ID_NATION_CODE", text, 76, 3);
        m.put("ID_NATION_NAME", m.get("ID_NATION_CODE"));
        field(m, "ID_CHINESE_NAME", text, 79, 15);
        field(m, "ID_VALID_FROM", text, 94, 8);
        field(m, "ID_VALID_TO", text, 102, 8);
        field(m, "ID_BIRTHDAY", text, 110, 8);
        field(m, "ID_VERSION", text, 118, 2);
        field(m, "ID_ASSIGN_ORG", text, 120, 4);
        field(m, "ID_CARD_TYPE", text, 124, 1);
        return m;
    }

    /** Foreign permanent resident card, 2023 kind ("Y"). */
    public static Map<String, String> parseIdCardY(byte[] text, Object unused) {
        Map<String, String> m = new HashMap<>();
        // The English name runs on into the additions, so its spaces are kept; the additions lose
        // only their trailing padding.
        m.put("ID_ENGLISH_NAME", raw(text, 0, 35));
        gender(m, text, 35);
        field(m, "ID_NUMBER", text, 36, 18);
        field(m, "ID_NATION_CODE", text, 54, 3);
        m.put("ID_NATION_NAME", m.get("ID_NATION_CODE"));
        field(m, "ID_NAME", text, 57, 15);
        field(m, "ID_VALID_FROM", text, 72, 8);
        field(m, "ID_VALID_TO", text, 80, 8);
        field(m, "ID_BIRTHDAY", text, 88, 8);
        m.put("ID_ENGLISH_NAME_ADDITIONS", raw(text, 96, 22).replaceAll("\\s+$", ""));
        field(m, "ID_UPDATE_TIMES", text, 118, 2);
        field(m, "ID_ADDITIONS", text, 120, 4);
        field(m, "ID_CARD_TYPE", text, 124, 1);
        return m;
    }

    /** Birth, address, number, authority and validity, which resident cards and "J" share. */
    private static void common(Map<String, String> m, byte[] text, int at) {
        field(m, "ID_BIRTHDAY", text, at, 8);
        field(m, "ID_ADDRESS", text, at + 8, 35);
        field(m, "ID_NUMBER", text, at + 43, 18);
        field(m, "ID_ASSIGN_ORG", text, at + 61, 15);
        field(m, "ID_VALID_FROM", text, at + 76, 8);
        field(m, "ID_VALID_TO", text, at + 84, 8);
    }

    private static void gender(Map<String, String> m, byte[] text, int at) {
        String code = IdentityCardZ.extract(text, at * 2, 2);
        m.put("ID_GENDER_CODE", code);
        m.put("ID_GENDER_NAME", "1".equals(code) ? GENDERS[1] : "2".equals(code) ? GENDERS[2]
                : "9".equals(code) ? "未说明" : GENDERS[0]);
    }

    private static void field(Map<String, String> m, String key, byte[] text, int at, int chars) {
        m.put(key, IdentityCardZ.extract(text, at * 2, chars * 2));
    }

    private static String raw(byte[] text, int at, int chars) {
        return new String(text, at * 2, chars * 2, StandardCharsets.UTF_16LE).replace('\u0000', ' ');
    }

    private static String nationName(String code) {
        try {
            int n = Integer.parseInt(code);
            if (n >= 1 && n <= NATIONS.length) {
                return NATIONS[n - 1];
            }
            return n == 98 ? "外国血统中国籍人士" : "其他";
        } catch (NumberFormatException e) {
            return code;
        }
    }

    /** The raw card data as hex text. */
    public static String toOriginalString(byte[] data) {
        return HexUtil.toHex(data, 0, 0, data.length);
    }

    /** The association field holds the old number as it is. */
    public static String calcOldIdNum(String cardNo, String assoc) {
        return assoc;
    }

    /** A decoded photo: 102 x 126 pixels of B, G, R bytes, rows top to bottom. */
    public static Bitmap toBmp(byte[] bgr) {
        int w = 102, h = 126;
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            px[i] = 0xFF000000 | (bgr[3 * i + 2] & 0xFF) << 16 | (bgr[3 * i + 1] & 0xFF) << 8 | (bgr[3 * i] & 0xFF);
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    public static byte[] toJpeg(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
