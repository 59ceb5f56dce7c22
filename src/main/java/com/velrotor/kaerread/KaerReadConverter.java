/*
 * Turns reader results into fastjson objects for the JS side. An ID card's fields are copied key
 * by key, with its photo re-encoded as Base64 JPEG text. An APDU exchange becomes its status plus
 * the reply bytes actually returned.
 */
package com.velrotor.kaerread;

import android.graphics.Bitmap;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.cyrelio.sdk.IDCardItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class KaerReadConverter {

    /**
     * Each field goes under a key of the same name. A null card gives an empty object rather than
     * null, so callers always have something to send.
     */
    public static JSONObject convertIDCardItem(IDCardItem info) {
        JSONObject retObject = new JSONObject();
        if (info != null) {
            retObject.put("retCode", info.retCode);
            retObject.put("idCardType", info.idCardType);
            retObject.put("partyName", info.partyName);
            retObject.put("gender", info.gender);
            retObject.put("genderCode", info.genderCode);
            retObject.put("nation", info.nation);
            retObject.put("nationCode", info.nationCode);
            retObject.put("bornDay", info.bornDay);
            retObject.put("certAddress", info.certAddress);
            retObject.put("certNumber", info.certNumber);
            retObject.put("certOrg", info.certOrg);
            retObject.put("certVer", info.certVer);
            retObject.put("effDate", info.effDate);
            retObject.put("expDate", info.expDate);
            // picBitmap is the only field that is transformed: a Bitmap cannot cross to JS, so it
            // becomes Base64 text, or null when there is no bitmap or encoding fails.
            retObject.put("picBitmap", convertBitmap(info.picBitmap));
            retObject.put("fingerprint", info.fingerprint);
            retObject.put("picData", info.picData);
            retObject.put("picBase64", info.picBase64);
            retObject.put("englishName", info.englishName);
            retObject.put("passNumber", info.passNumber);
            retObject.put("numberOfIssues", info.numberOfIssues);
            retObject.put("procId", info.procId);
            retObject.put("contentSign", info.contentSign);
            retObject.put("photoSign", info.photoSign);
            retObject.put("timestamp", info.timestamp);
            retObject.put("uuid", info.uuid);
            retObject.put("timeTag", info.timeTag);
            retObject.put("nfcSignature", info.nfcSignature);
            retObject.put("photoSignFields", info.photoSignFields);
            retObject.put("contentSignFields", info.contentSignFields);
        }
        return retObject;
    }

    /**
     * Returns null for a null bitmap or an IOException. The finally block flushes and closes
     * again, which has no effect on a ByteArrayOutputStream.
     */
    public static String convertBitmap(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                // Reading after close still works because closing a ByteArrayOutputStream leaves
                // its buffer intact.
                byte[] bitmapBytes = baos.toByteArray();
                // Base64.DEFAULT breaks lines every 76 characters, so the returned string contains
                // newlines.
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * sendAPDU's answer for JS, which never sees the arrays it passed: the status code and the
     * reply bytes (oFlag[0] of them) that the client wrote into oApdu, none when the code is not 0.
     */
    public static JSONObject convertApduResult(int code, byte[] oApdu, short[] oFlag) {
        JSONObject retObject = new JSONObject();
        retObject.put("code", code);
        // Copies only the valid prefix. Code 0 with oFlag[0] = 5 yields oApdu's first 5 bytes,
        // while code -1 yields an empty array whatever oFlag holds.
        retObject.put("oApdu", Arrays.copyOf(oApdu, code == 0 ? oFlag[0] : 0));
        return retObject;
    }
}
