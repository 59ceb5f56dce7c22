/*
 * Turns a card reader's response frame into an IdentityCardZ and hands it to an IdCardListener.
 * parseResponse first decides, from the frame type and the reader settings, whether the frame data
 * is decrypted with CardCipher and with which hex key. It then cuts a 256-byte text block at
 * offset 3 and picks a field parser from the card type marker in that block. The parsed map is
 * copied into the card, followed by the photo bytes and a 16-byte value read after them. A frame
 * of type -11 is instead decrypted to text and passed on without a card. parseCard is a static
 * variant for a buffer whose text block starts at offset 14; it returns the card instead of
 * calling the listener, and it converts the photo to JPEG bytes.
 */
package com.renletro.idcard;

import android.graphics.Bitmap;

import com.renletro.bluetooth.BluetoothSettings;
import com.renletro.bluetooth.DeviceInfo;
import com.renletro.bluetooth.EmptyChecker;
import com.renletro.bluetooth.ReaderSettings;
import com.renletro.bluetooth.SrLog;
import com.renletro.bluetooth.TraceSource;
import com.renletro.protocol.Frame;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.util.ByteUtil;
import com.zkteco.android.IDReader.WLTService;

import java.util.Map;

public class IdCardParser {
    /**
     * Used only for -11 text frames; every other branch creates a new CardCipher.
     */
    public CardCipher mCipher = new CardCipher();
    /**
     * Set by setListener; while it is null, parseResponse results are dropped.
     */
    public IdCardListener mListener;

    public void setListener(IdCardListener listener) {
        mListener = listener;
    }

    public void parseResponse(Frame response, ReaderSettings readerSettings) {
        byte[] resultData;
        boolean isDecoded;
        // Type -12 always uses the hexData key, whatever the secure and hexEncoded settings say,
        // and leaves isDecoded false.
        if (response.getType() == -12) {
            byte[] hexKey = HexUtil.hexToBytes(readerSettings.getHexData());
            resultData = new CardCipher().decrypt(response.getData(), hexKey);
            isDecoded = false;
        } else if (response.getType() == -11) {
            // This frame type carries a plain text result instead of card data
            byte[] hexKey = HexUtil.hexToBytes(readerSettings.getHexData());
            byte[] dataBytes = mCipher.decrypt(response.getData(), hexKey);
            // Decoded with the platform default charset; the listener receives this text together
            // with a null card.
            String dataStr = new String(dataBytes);
            SrLog.debug("IDInfoDataService", dataStr);
            if (mListener != null) {
                mListener.onCardInfo(null, dataStr);
            }
            return;
        } else if (BluetoothSettings.INSTANCE.isSecure() && !EmptyChecker.isEmpty2(readerSettings.getRawHex())) {
            byte[] hexKey = HexUtil.hexToBytes(readerSettings.getRawHex());
            resultData = new CardCipher().decrypt(response.getData(), hexKey);
            isDecoded = false;
        } else if (readerSettings.isHexEncoded() && !EmptyChecker.isEmpty2(readerSettings.getHexData())) {
            byte[] hexKey = HexUtil.hexToBytes(readerSettings.getHexData());
            resultData = new CardCipher().decrypt(response.getData(), hexKey);
            isDecoded = true;
        } else {
            // In every other case the frame data is used as received.
            resultData = response.getData();
            isDecoded = false;
        }

        IdentityCardZ identityCard = new IdentityCardZ();
        // Stamps the card with the shared trace UUID before any parsing.
        identityCard.UUID = TraceSource.getInstance().getUuid();

        // Parsing happens only when hexData is non-empty, even if the data took the unencrypted
        // branch; otherwise no card reaches the listener.
        if (readerSettings.getHexData() != null && !readerSettings.getHexData().equals("")) {
            byte[] textBlock = new byte[256];
            // Copies up to 256 bytes from offset 3, clamping both start and length, so short data
            // leaves the rest of the block zero instead of throwing. For example, 100 bytes of
            // data copy 97 bytes, and 2 bytes copy none.
            System.arraycopy(resultData, Math.min(3, resultData.length), textBlock, 0, Math.min(256, Math.max(0, resultData.length - 3)));

            Map<String, String> resultMap = null;

            // "I", "J" and "Y" each have their own parser; any other marker, null included, uses
            // the default parser.
            String idCardType = IdentityCardZ.extract(textBlock, 248, 2);

            if (idCardType == null || !idCardType.equals("I")) {
                if (idCardType != null && idCardType.equals("J")) {
                    // J cards get fixed type values, access and sign numbers, and a time tag from
                    // DeviceInfo.
                    resultMap = IdCardFactory.parseIdCardJ(textBlock, null);
                    identityCard.originalString = IdCardFactory.toOriginalString(resultData);
                    identityCard.originalBytes = textBlock;
                    identityCard.idType = "J";
                    identityCard.CertType = "J";
                    identityCard.name = resultMap.get("ID_NAME");
                    identityCard.address = resultMap.get("ID_ADDRESS");
                    identityCard.authority = resultMap.get("ID_ASSIGN_ORG");
                    identityCard.PassCardNo = resultMap.get("ID_ACESSNUM");
                    identityCard.PassNu = resultMap.get("ID_SIGNNUM");
                    identityCard.timeTag = DeviceInfo.INSTANCE.getTimeTag();
                } else if (idCardType != null && idCardType.equals("Y")) {
                    resultMap = IdCardFactory.parseIdCardY(textBlock, null);
                    identityCard.originalString = IdCardFactory.toOriginalString(resultData);
                    identityCard.originalBytes = textBlock;
                    identityCard.chineseName = resultMap.get("ID_NAME");
                    // The name joins the English name with its additions and is then trimmed;
                    // englishName copies the result.
                    identityCard.name = resultMap.get("ID_ENGLISH_NAME") + resultMap.get("ID_ENGLISH_NAME_ADDITIONS");
                    identityCard.name = identityCard.name.trim();
                    identityCard.englishName = identityCard.name;
                    identityCard.nationality = resultMap.get("ID_NATION_NAME");
                    identityCard.nationCode = resultMap.get("ID_NATION_CODE");
                    identityCard.idType = resultMap.get("ID_CARD_TYPE");
                    identityCard.idCardRepNum = resultMap.get("ID_UPDATE_TIMES");
                    identityCard.prevForeignIdAssoc = resultMap.get("ID_ADDITIONS");
                    identityCard.cardNo = resultMap.get("ID_NUMBER");
                    // The old number is derived only when both the additions and the card number
                    // are non-empty.
                    if (!EmptyChecker.isEmpty2(identityCard.prevForeignIdAssoc) && !EmptyChecker.isEmpty2(identityCard.cardNo)) {
                        identityCard.oldIdNum = IdCardFactory.calcOldIdNum(identityCard.cardNo, identityCard.prevForeignIdAssoc);
                    }
                    // The ## prefix keeps trim from removing leading spaces, so only trailing
                    // whitespace goes before every ## is removed: " LEE  " becomes " LEE".
                    identityCard.englishNameBackup = ("##" + resultMap.get("ID_ENGLISH_NAME_ADDITIONS")).trim().replace("##", "");
                } else {
                    // The default layout fills address, authority and ethnicity fields.
                    resultMap = IdCardFactory.parseIdCardDefault(textBlock, null);
                    identityCard.originalString = IdCardFactory.toOriginalString(resultData);
                    identityCard.originalBytes = textBlock;
                    identityCard.name = resultMap.get("ID_NAME");
                    identityCard.address = resultMap.get("ID_ADDRESS");
                    identityCard.authority = resultMap.get("ID_ASSIGN_ORG");
                    identityCard.ethnicity = resultMap.get("ID_NATION_NAME");
                    identityCard.nationCode = resultMap.get("ID_NATION_CODE");
                }
            } else {
                resultMap = IdCardFactory.parseIdCardI(textBlock, null);
                identityCard.originalString = IdCardFactory.toOriginalString(resultData);
                identityCard.originalBytes = textBlock;
                identityCard.idType = "I";
                identityCard.chineseName = resultMap.get("ID_CHINESE_NAME");
                identityCard.englishName = resultMap.get("ID_NAME");
                identityCard.authorityCode = resultMap.get("ID_ASSIGN_ORG");
                identityCard.nationality = resultMap.get("ID_NATION_NAME");
                identityCard.nationCode = resultMap.get("ID_NATION_CODE");
                identityCard.issuanceDate = resultMap.get("ID_VALID_FROM");
                identityCard.expiryDate = resultMap.get("ID_VALID_TO");
                identityCard.idCardVersion = resultMap.get("ID_VERSION");
            }

            // The fields below are set for every card type from the same keys, so they replace any
            // value a branch set, such as cardNo for Y cards.
            identityCard.birth = resultMap.get("ID_BIRTHDAY");
            identityCard.birthPrim = identityCard.formatBirth(resultMap.get("ID_BIRTHDAY"));
            identityCard.cardNo = resultMap.get("ID_NUMBER");
            // The period is the start and end joined by a dash: "A" and "B" give "A-B".
            identityCard.period = resultMap.get("ID_VALID_FROM") + "-" + resultMap.get("ID_VALID_TO");
            identityCard.periodPrim = identityCard.formatPeriod(resultMap.get("ID_VALID_FROM"), resultMap.get("ID_VALID_TO"));
            identityCard.gender = resultMap.get("ID_GENDER_NAME");
            identityCard.genderCode = resultMap.get("ID_GENDER_CODE");
            identityCard.periodStart = resultMap.get("ID_VALID_FROM");
            identityCard.periodEnd = resultMap.get("ID_VALID_TO");

            // Avatar length is stored little-endian at offsets 260-261
            int len = 0;
            if (resultData.length >= 262) {
                int b0 = resultData[260] & 0xFF;
                int b1 = resultData[261] & 0xFF;
                // Example: bytes 0x00 and 0x04 give 0 + (4 << 8) = 1024.
                len = b0 + (b1 << 8);
            }
            // Clamps the length to the bytes that follow offset 262: 1000 bytes of data with a
            // stored 1024 give 738, and data shorter than 262 bytes gives 0.
            if (len > resultData.length - 262) {
                len = Math.max(0, resultData.length - 262);
            }

            SrLog.debug("IDInfoDataService", "len: " + len);

            byte[] avatarWlt = new byte[len];
            // The start is clamped as well, so short data copies nothing instead of throwing.
            System.arraycopy(resultData, Math.min(262, resultData.length), avatarWlt, 0, len);
            // The photo bytes are stored as read, without the bitmap and JPEG conversion that
            // parseCard applies.
            identityCard.avatar = avatarWlt;

            // The 16 bytes start 3 bytes past the photo; with len 1024 they span offsets 1289 to
            // 1304, so at least 1305 bytes are needed.
            if (resultData.length >= len + 262 + 3 + 16) {
                byte[] dnBytes = new byte[16];
                System.arraycopy(resultData, len + 262 + 3, dnBytes, 0, 16);
                identityCard.dn = HexUtil.toHexString(dnBytes, 0, 0, 16);
                SrLog.debug(identityCard.dn);
            }

            // The undecrypted frame data is kept next to the parsed card in secure mode or after
            // the hexEncoded branch.
            if (BluetoothSettings.INSTANCE.isSecure() || isDecoded) {
                identityCard.originalStringNotDecode = new String(response.getData());
                identityCard.originalBytesNotDecode = response.getData();
            }

            if (mListener != null) {
                // For card results the raw text argument is null.
                mListener.onCardInfo(identityCard, null);
            }
        } else {
            identityCard.originalStringNotDecode = new String(response.getData());
            identityCard.originalBytesNotDecode = response.getData();
        }
    }

    /**
     * Parses a buffer whose 256-byte text block starts at offset 14, so data must hold at least
     * 270 bytes or arraycopy throws IndexOutOfBoundsException. Returns a new card, sets no UUID
     * and notifies no listener.
     */
    public static IdentityCardZ parseCard(byte[] data) {
        IdentityCardZ identityCard = new IdentityCardZ();

        byte[] textBlock = new byte[256];
        System.arraycopy(data, 14, textBlock, 0, 256);

        Map<String, String> resultMap = null;
        String idCardType = IdentityCardZ.extract(textBlock, 248, 2);

        try {
            // If building the text form fails, the failure is logged, originalString stays unset
            // and parsing goes on.
            identityCard.originalString = ByteUtil.bytesToString(data);
        } catch (Exception ex) {
            SrLog.exception("originalString e", ex);
        }

        if (idCardType != null && idCardType.equals("I")) {
            resultMap = IdCardFactory.parseIdCardI(textBlock, null);
            identityCard.originalBytes = textBlock;
            identityCard.idType = "I";
            identityCard.chineseName = resultMap.get("ID_CHINESE_NAME");
            identityCard.englishName = resultMap.get("ID_NAME");
            identityCard.authorityCode = resultMap.get("ID_ASSIGN_ORG");
            identityCard.nationality = resultMap.get("ID_NATION_NAME");
            identityCard.nationCode = resultMap.get("ID_NATION_CODE");
            identityCard.issuanceDate = resultMap.get("ID_VALID_FROM");
            identityCard.expiryDate = resultMap.get("ID_VALID_TO");
            identityCard.idCardVersion = resultMap.get("ID_VERSION");
        } else if (idCardType != null && idCardType.equals("J")) {
            resultMap = IdCardFactory.parseIdCardJ(textBlock, null);
            identityCard.originalBytes = textBlock;
            identityCard.idType = "J";
            identityCard.CertType = "J";
            identityCard.name = resultMap.get("ID_NAME");
            identityCard.address = resultMap.get("ID_ADDRESS");
            identityCard.authority = resultMap.get("ID_ASSIGN_ORG");
            identityCard.PassCardNo = resultMap.get("ID_ACESSNUM");
            identityCard.PassNu = resultMap.get("ID_SIGNNUM");
            identityCard.timeTag = DeviceInfo.INSTANCE.getTimeTag();
        } else if (idCardType != null && idCardType.equals("Y")) {
            resultMap = IdCardFactory.parseIdCardY(textBlock, null);
            identityCard.originalBytes = textBlock;
            identityCard.chineseName = resultMap.get("ID_NAME");
            identityCard.name = resultMap.get("ID_ENGLISH_NAME") + resultMap.get("ID_ENGLISH_NAME_ADDITIONS");
            identityCard.name = identityCard.name.trim();
            identityCard.englishName = identityCard.name;
            identityCard.nationality = resultMap.get("ID_NATION_NAME");
            identityCard.nationCode = resultMap.get("ID_NATION_CODE");
            identityCard.idType = resultMap.get("ID_CARD_TYPE");
            identityCard.idCardRepNum = resultMap.get("ID_UPDATE_TIMES");
            identityCard.prevForeignIdAssoc = resultMap.get("ID_ADDITIONS");
            identityCard.cardNo = resultMap.get("ID_NUMBER");
            if (!EmptyChecker.isEmpty2(identityCard.prevForeignIdAssoc) && !EmptyChecker.isEmpty2(identityCard.cardNo)) {
                identityCard.oldIdNum = IdCardFactory.calcOldIdNum(identityCard.cardNo, identityCard.prevForeignIdAssoc);
            }

            // Same ## handling as in parseResponse: leading spaces of the additions survive,
            // trailing ones are trimmed.
            identityCard.englishNameBackup = ("##" + resultMap.get("ID_ENGLISH_NAME_ADDITIONS")).trim().replace("##", "");
        } else {
            resultMap = IdCardFactory.parseIdCardDefault(textBlock, null);
            identityCard.originalBytes = textBlock;
            identityCard.name = resultMap.get("ID_NAME");
            identityCard.address = resultMap.get("ID_ADDRESS");
            identityCard.authority = resultMap.get("ID_ASSIGN_ORG");
            identityCard.ethnicity = resultMap.get("ID_NATION_NAME");
            identityCard.nationCode = resultMap.get("ID_NATION_CODE");
        }

        // These shared fields are set after the branch, so they override what a branch set, such
        // as cardNo for Y cards.
        identityCard.cardNo = resultMap.get("ID_NUMBER");
        identityCard.birth = resultMap.get("ID_BIRTHDAY");
        identityCard.birthPrim = identityCard.formatBirth(resultMap.get("ID_BIRTHDAY"));
        identityCard.period = resultMap.get("ID_VALID_FROM") + "-" + resultMap.get("ID_VALID_TO");
        identityCard.periodPrim = identityCard.formatPeriod(resultMap.get("ID_VALID_FROM"), resultMap.get("ID_VALID_TO"));
        identityCard.gender = resultMap.get("ID_GENDER_NAME");
        identityCard.genderCode = resultMap.get("ID_GENDER_CODE");
        identityCard.periodStart = resultMap.get("ID_VALID_FROM");
        identityCard.periodEnd = resultMap.get("ID_VALID_TO");

        // The photo is decoded only for buffers that hold its 1024 bytes from offset 270.
        if (data.length >= 256 + 14 + 1024) {
            byte[] wltData = new byte[1024];
            System.arraycopy(data, 256 + 14, wltData, 0, 1024);

            byte[] bmpData = new byte[38556];

            // wlt2Bmp fills bmpData from the 1024 photo bytes; the result is turned into a Bitmap
            // and then into JPEG bytes, which become the avatar.
            WLTService.wlt2Bmp(wltData, bmpData);

            Bitmap bmp = IdCardFactory.toBmp(bmpData);
            byte[] jpegData = IdCardFactory.toJpeg(bmp);
            identityCard.avatar = jpegData;
        }

        return identityCard;
    }
}
