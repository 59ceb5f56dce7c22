/*
 * Drives a SIM card through a CardReader by sending hex APDU strings one at a time via sendApdu,
 * which every card routine here calls and which turns a transport exception or null reply into an
 * empty string. Reads select a path from the master file 3F00 down to a file, then read binary or
 * record data and slice the hex answer, often undoing nibble order with swapPairs. Writes either
 * run a caller-supplied command script or build update and envelope commands, and several then
 * read the same files back to compare. The card keeps the current selection between calls, so most
 * read and verify routines start their selection again from 3F00, and results come back as numeric
 * code strings or ints.
 */
package com.renletro.card2;

import com.renletro.bluetooth.EmptyChecker;
import com.renletro.bluetooth.SrLog;
import com.renletro.bluetooth.Tracer;
import com.renletro.codec.HexCodec;
import com.renletro.util.ByteUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimCardManager {
  /**
   * Log tag passed as the first argument to the SrLog.debug, info and error calls in this class.
   */
  public static final String TAG = "e";
  /**
   * Transport every APDU goes through; queryPhoneNumberInternal and readMobileCardSn also power
   * the card off or on through it.
   */
  public CardReader cardReader ;
  public SimCardManager(CardReader cardReader)
  {
	  this.cardReader = cardReader;
  }

  // 相邻两个字符两两交换（半字节序转换）
  public static String swapPairs(String str) {
    String swapped = "";
    // Each even index takes the following character and each odd index the preceding one, so
    // "8901" becomes "9810"; the input must have even length, since for an odd length the last
    // charAt(i + 1) throws StringIndexOutOfBoundsException.
    for (int i = 0; i < str.length(); i++) {
      swapped = swapped + (i % 2 == 0 ? str.charAt(i + 1) : str.charAt(i - 1));
    }
    return swapped;
  }

  /**
   * Splits a hex BER-TLV string into a List of String[]{tag, length, value} in input order,
   * keeping every entry including repeated tags; for example "5A021234" yields one entry {"5A",
   * "02", "1234"}. An empty string yields an empty list, while a null or odd-length string, a
   * non-hex field or a field running past the end is rethrown as RuntimeException.
   */
  public static List parseTlvList(String tlv) {
    SrLog.info(tlv);
    if (tlv == null || tlv.length() % 2 != 0) {
      SrLog.info("Invalid tlv, null or odd length");
      throw new RuntimeException("Invalid tlv, null or odd length");
    }
    List result = new ArrayList();

    int i = 0;
    while (i < tlv.length()) {
      try {
        // T
        String tag = tlv.substring(i, i += 2);
        // A first tag byte whose low five bits are all set marks a two-byte tag: 0x5F & 0x1F ==
        // 0x1F, so "5F2403..." reads tag "5F24"; at most one extra byte is ever taken.
        if ((Integer.parseInt(tag, 16) & 0x1F) == 0x1F) {
          tag += tlv.substring(i, i += 2);
        }
        // L
        String length = tlv.substring(i, i += 2);
        int lengthInt = Integer.parseInt(length, 16);
        // A length byte above 0x80 gives the count of following bytes that hold the length, so
        // "8190" means one more byte, 0x90 = 144 bytes of value; the stored length string then
        // holds those bytes, not the 8x byte.
        if (lengthInt > 0x80) {
          length = tlv.substring(i, i += (lengthInt - 0x80) * 2);
          lengthInt = Integer.parseInt(length, 16);
        }
        // V
        String value = tlv.substring(i, i += lengthInt * 2);
        SrLog.info("tag:" + tag + " len:" + length + " value:" + value);
        result.add(new String[]{tag, length, value});
      } catch (NumberFormatException e) {
        SrLog.debug(e.getMessage());
        throw new RuntimeException("Error parsing number", e);
      } catch (IndexOutOfBoundsException e) {
        SrLog.debug(e.getMessage());
        throw new RuntimeException("Error processing field", e);
      }
    }
    return result;
  }

  /**
   * Same walk as parseTlvList, but keeps only tag to value in a HashMap, so a repeated tag keeps
   * its last value and input order is lost; readBankCardNum uses it on a constructed value to look
   * tags up by name.
   */
  public static Map parseTlvMap(String tlv) {
    SrLog.info(tlv);
    if (tlv == null || tlv.length() % 2 != 0) {
      throw new RuntimeException("Invalid tlv, null or odd length");
    }
    Map result = new HashMap();

    int i = 0;
    while (i < tlv.length()) {
      try {
        // T
        String tag = tlv.substring(i, i += 2);
        if ((Integer.parseInt(tag, 16) & 0x1F) == 0x1F) {
          tag += tlv.substring(i, i += 2);
        }
        // L
        String length = tlv.substring(i, i += 2);
        int lengthInt = Integer.parseInt(length, 16);
        if (lengthInt > 0x80) {
          length = tlv.substring(i, i += (lengthInt - 0x80) * 2);
          lengthInt = Integer.parseInt(length, 16);
        }
        // V
        String value = tlv.substring(i, i += lengthInt * 2);
        SrLog.info("tag:" + tag + " len:" + length + " value:" + value);
        result.put(tag, value);
      } catch (NumberFormatException e) {
        SrLog.debug(e.getMessage());
        throw new RuntimeException("Error parsing number", e);
      } catch (IndexOutOfBoundsException e) {
        SrLog.debug(e.getMessage());
        throw new RuntimeException("Error processing field", e);
      }
    }
    return result;
  }

  /**
   * Uppercases the hex command, converts it to bytes and sends it through cardReader, returning
   * the reply as hex with the two status bytes at its end, e.g. data followed by "9000". A
   * transport exception or a null reply yields "", so callers test length or prefix of the answer.
   */
  public final String sendApdu(String apdu) {
    apdu = apdu.toUpperCase();
    SrLog.debug("apdu:" + apdu);
    byte[] apduBytes = HexUtil.hexToBytes(apdu);
    byte[] result;
    try {
      result = cardReader.transmitCard(apduBytes);
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
    if (result == null) {
      return "";
    }
    String answer = HexUtil.bytesToHex(result, result.length);
    SrLog.info("result:" + answer);
    return answer;
  }

  /**
   * 校验写入的imsi
   */
  public boolean verifyImsi(String encodedImsi) {
    // Checks the 9-byte content of EF 6F07 against encodedImsi twice, first under DF 7F20 and then
    // under DF 7FF0, and returns true only when both reads end in 9000 and match ignoring case;
    // writeImsi calls it with the nibble-swapped IMSI it just wrote. Each SELECT must answer with
    // a 9F status, the GSM reply that says response data is ready.
    SrLog.debug("doIMSI");
    Tracer.trace("doIMSI");
    SrLog.debug(TAG, "开始校验imsi");
    //校验卡号，第一步：
    String mfAnswer = sendApdu("A0A40000023F00").toUpperCase();
    if (!mfAnswer.startsWith("9F")) {
      SrLog.error(TAG, "校验imsi第一步失败");
      return false;
    }
    //校验卡号，第二步：
    String selectAnswer = sendApdu("A0A40000027F20").toUpperCase();
    if (!selectAnswer.startsWith("9F")) {
      SrLog.error(TAG, "校验imsi第二步失败");
      return false;
    }
    //校验卡号，第三步：
    selectAnswer = sendApdu("A0A40000026F07").toUpperCase();
    if (!selectAnswer.startsWith("9F")) {
      SrLog.error(TAG, "校验imsi第三步失败");
      return false;
    }
    //校验卡号，第四步：
    String readAnswer = sendApdu("A0B0000009");
    // A 9-byte read answers with 18 hex data characters plus the 4-character status word, 22 in
    // all; any other length, including "" from a failed send, fails this step.
    if (readAnswer.length() != 22) {
      SrLog.error(TAG, "校验imsi第四步失败");
      return false;
    }
    String readData = readAnswer.substring(0, 18);
    //获取校验状态码
    String statusWord = readAnswer.substring(18, 22);

    if (!"9000".equalsIgnoreCase(statusWord)) {
      SrLog.error(TAG, "校验imsi第五步失败");
      return false;
    }

    if (!encodedImsi.equalsIgnoreCase(readData)) {
      SrLog.error(TAG, "校验imsi第六步失败");
      return false;
    }
    //校验卡号，第七步：
    mfAnswer = sendApdu("A0A40000023F00").toUpperCase();
    if (!mfAnswer.startsWith("9F")) {
      SrLog.error(TAG, "校验imsi第七步失败");
      return false;
    }
    //校验卡号，第八步：
    selectAnswer = sendApdu("A0A40000027FF0").toUpperCase();
    if (!selectAnswer.startsWith("9F")) {
      SrLog.error(TAG, "校验imsi第八步失败");
      return false;
    }
    //校验卡号，第九步：
    selectAnswer = sendApdu("A0A40000026F07").toUpperCase();
    if (!selectAnswer.startsWith("9F")) {
      SrLog.error(TAG, "校验imsi第九步失败");
      return false;
    }
    //校验卡号，第十步：
    readAnswer = sendApdu("A0B0000009");
    if (readAnswer.length() != 22) {
      SrLog.error(TAG, "校验imsi第十步失败");
      return false;
    }
    readData = readAnswer.substring(0, 18);
    //获取校验状态码
    statusWord = readAnswer.substring(18, 22);
    if (!"9000".equalsIgnoreCase(statusWord)) {
      SrLog.error(TAG, "校验imsi第十一步失败");
      return false;
    }
    if (!encodedImsi.equalsIgnoreCase(readData)) {
      SrLog.error(TAG, "校验imsi第十二步失败");
      return false;
    }
    return true;
  }

  /**
   * updateCommand is the 90-character record update command: 5 header bytes (10 characters) and
   * 40 data bytes (80 characters). Its data must equal record 1 read back (0x28 = 40 bytes).
   */
  public boolean verifyMsgNumber(String updateCommand) {
    // Selects MF, DF 7F10 and EF 6F42 and reads record 1 with READ RECORD in absolute mode (P2 04)
    // for 0x28 = 40 bytes, then compares it with the data part of updateCommand; writeMsgNumber
    // passes the last command of its script here.
    SrLog.debug(TAG, "doMSGNumber");
    Tracer.trace("doMSGNumber");
    //校验短信中心号码，第一步：
    String mfAnswer = sendApdu("A0A40000023F00").toUpperCase();
    if (!mfAnswer.startsWith("9F")) {
      SrLog.error(TAG, "校验1失败");
      return false;
    }
    //校验短信中心号码，第二步：
    String selectAnswer = sendApdu("A0A40000027F10").toUpperCase();
    if (!selectAnswer.startsWith("9F")) {
      SrLog.error(TAG, "校验2失败");
      return false;
    }
    //校验短信中心号码，第三步：
    selectAnswer = sendApdu("A0A40000026F42").toUpperCase();
    if (!selectAnswer.startsWith("9F")) {
      SrLog.error(TAG, "校验3失败");
      return false;
    }
    //校验短信中心号码，第四步：
    String readAnswer = sendApdu("A0B2010428");
    if (updateCommand == null || updateCommand.length() != 90) {
      SrLog.error(TAG, "写卡指令格式错误");
      return false;
    }
    String writtenData = updateCommand.substring(10, 90).toUpperCase();
    // 40 bytes give 80 hex characters plus the 4-character status word, so the answer must be
    // exactly 84 characters.
    if (readAnswer.length() != 84) {
      SrLog.error(TAG, "写卡结果长度不对");
      return false;
    }

    String readData = readAnswer.substring(0, 80).toUpperCase();
    //获取校验状态码
    String statusWord = readAnswer.substring(80, 84);
    if (!"9000".equalsIgnoreCase(statusWord)) {
      SrLog.error(TAG, "写卡结果为失败");
      return false;
    }
    if (writtenData.equalsIgnoreCase(readData)) {
      return true;
    }
    SrLog.error(TAG, "写卡结果校验不一致");
    return false;
  }

  /**
   * Reads a card number and expiry through four class-00 commands and returns them as
   * "<5A>=<5F24>" with every F removed, or "" if any reply is empty or lacks a trailing 9000. The
   * third command is completed at run time from the second reply, so the steps must run in this
   * order.
   */
  public String readBankCardNum() {
    SrLog.debug("readBankCardNum");
    String[] apduArray = {
            "00A404000E315041592E5359532E4444463031",
            "00B2010C00",
            "00A40400",
            "00B2011400"
    };
    String result = "";
    // result keeps only the reply of the last command sent; the TLV parsing after the loop works
    // on that reply alone.
    for (int i = 0; i < 4; i++) {
      result = sendApdu(apduArray[i]);
      if (result != null && !result.equals("")) {
        //最后2个字节是否为9000,如果不是则返回空串
        if (!result.substring(result.length() - 4, result.length()).equals("9000")) {
          result = "";
          break;
        }
        //第2条指令返回值内的数据拼接到第3条指令上
        if (i == 1) {
          // The byte at index 5 of the reply (hex characters 10 and 11) is read as a length n, and
          // the substring from character 10 up to 12 + 2n takes that length byte plus the n bytes
          // after it; e.g. n = 7 gives characters 10 to 26, 8 bytes. Appended to "00A40400" it
          // forms a select by name with that byte as Lc.
          String data = result.substring(10, 12 + (ByteUtil.bytesToInt(true, 0, 1, new byte[]{HexCodec.hexToBytes(result)[5]}) * 2));
          apduArray[i + 1] = apduArray[i + 1] + data;
        }
      } else {
        result = "";
        break;
      }
    }
    // More than 20 characters means the last reply carried data beyond its status; the status is
    // stripped, the first TLV entry's value is parsed again as TLV, and tags 5A and 5F24 are read
    // from it. A missing tag appears as the text "null", and replace drops every F in the joined
    // string, so "1234F" and "2512" give "1234=2512".
    if (result.length() > 20) {
      List l = parseTlvList(result.substring(0, result.length() - 4));
      Map m = parseTlvMap(((String[]) l.get(0))[2]);
      result = (m.get("5A") + "=" + m.get("5F24")).replace("F", "");
    }
    return result;
  }

  /**
   * Selects MF then EF 2F99 and reads 10 bytes, ignoring the select replies; only the final reply
   * is used. A reply of at least 24 characters is cut to its 20 data characters, and anything
   * shorter, including "" or a bare status word, is returned unchanged.
   */
  public String readCardSpecialFile() {
    SrLog.debug("readCard2F99");
    String result = "";
    String[] apduArray = {
            "A0A40000023F00",
            "A0A40000022F99",
            "A0B000000A"
    };
    for (int i = 0; i < 3; i++) {
      result = sendApdu(apduArray[i]);
    }
    if (result.length() >= 24) {
      return result.substring(0, 20);
    }
    return result;
  }

  /**
   * Reads the 10 bytes of EF 2FE2 and returns them nibble-swapped as 20 characters, so stored
   * "0123..." reads as "1032..."; a reply shorter than 24 characters, or one EmptyChecker.isEmpty2
   * reports empty, comes back unchanged.
   */
  public String readCardIccid() {
    SrLog.debug("readCardICCID");
    String[] apduArray = {
            "A0A40000023F00",
            "A0A40000022FE2",
            "A0B000000A"
    };
    String apduFinalResult = "";
    for (int i = 0; i < 3; i++) {
      apduFinalResult = sendApdu(apduArray[i]);
    }
    if (!EmptyChecker.isEmpty2(apduFinalResult)) {
      if (apduFinalResult.length() >= 24) {
        apduFinalResult = swapPairs(apduFinalResult.substring(0, 20));
      }
    }
    return apduFinalResult;
  }

  /**
   * Reads the 9 bytes of EF 6F07 under DF 7F20 and returns 15 characters decoded from them. An
   * empty reply gives "", while a non-empty reply shorter than 18 characters gives fifteen zeros,
   * so callers can tell a failed send from a short read.
   */
  public String readCardImsi() {
    SrLog.debug("readCardIMSI");
    String imsi = "";
    String[] apduArray = {
            "A0A40000023F00",
            "A0A40000027F20",
            "A0A40000026F07",
            "A0B0000009"
    };
    String answer = "";
    for (int i = 0; i < 4; i++) {
      answer = sendApdu(apduArray[i]);
    }

    if (answer != null && !answer.equals("")) {
      if (answer.length() < 18) {
        imsi = "000000000000000";
      } else {
        imsi = swapPairs(answer.substring(0, 18));
        // After the pair swap of the 18 data characters, characters 3 to 17 are kept, so 15 of the
        // 18 remain.
        imsi = imsi.substring(3, 18);
      }
    }
    return imsi;

  }

  /**
   * Reads record 1 (40 bytes) of EF 6F42 under DF 7F10 and returns 11 digits decoded from it; an
   * empty reply gives "" and a reply under 78 characters is returned raw, so callers must check
   * the length of what they get.
   */
  public String readCardMsgNumber() {
    SrLog.debug("readCardMSGNumber");
    Tracer.trace("readCardMSGNumber");
    String number = "";
    String[] apduArray = {
            "A0A40000023F00",
            "A0A40000027F10",
            "A0A40000026F42",
            "A0B2010428"
    };
    String answer = "";
    for (int i = 0; i < 4; i++) {
      answer = sendApdu(apduArray[i]);
    }
    if (answer == null || answer.equals("")) {
      return number;
    }
    if (answer.length() < 78) {
      return answer;
    }
    // Characters 56 to 78 are bytes 28 to 38 of the record, 11 bytes; after swapping each pair the
    // first 11 of the 22 characters are kept as the number.
    String numberData = answer.substring(56, 78);
    number = swapPairs(numberData);
    number = number.substring(0, 11);
    return number;
  }

  /**
   * Sends a fixed TERMINAL PROFILE (INS 10), FETCH (INS 12) and TERMINAL RESPONSE (INS 14), then a
   * fixed ENVELOPE (INS C2); if the envelope answers 91XX the pending XX bytes are fetched.
   * Returns the reply from character 28 up to the status word, "-4" for an empty reply and "-1"
   * when it has 28 characters or fewer.
   */
  public String readMobileCardAllInfo() {
    SrLog.debug("readMobileCardAllInfo");
    Tracer.trace("readMobileCardAllInfo");
    sendApdu("A010000013FFFFFFFF7F1F00DFFF00001FE2851000030900");
    sendApdu("A012000028");
    sendApdu("A01400000C810301250002028281030100");
    String answer = sendApdu("A0C2000038D13602028381060891683108100005F00B266008A1018016937FF6212181909121231502700000100D00000000B000F10000000000000A00");
    if (answer.startsWith("91")) {
      // For a reply "91XX", substring(2) is the XX length byte, so the FETCH asks for exactly the
      // announced bytes.
      answer = sendApdu("A0120000" + answer.substring(2));
    }
    // sendApdu maps a failed send to "", which startsWith above handles; that empty case is what
    // reaches "-4".
    if (answer == null || answer.equals("")) {
      SrLog.debug("readMobileCardAllInfo result");
      return "-4";
    }
    if (answer.length() <= 28) {
      SrLog.debug("readMobileCardAllInfo result.length() <= 28");
      return "-1";
    } else {
      // The first 14 bytes (28 characters) of the fetched data are skipped and the final status
      // word dropped; e.g. a 60-character reply returns characters 28 to 56.
      return answer.substring(28, answer.length() - 4);
    }
  }

  /**
   * Same flow as readMobileCardAllInfo, with a different first FETCH length and an extra FETCH and
   * TERMINAL RESPONSE pair before the envelope; the return codes are the same.
   */
  public String readMobileCardAllInfoLiaoning() {
    SrLog.debug("readMobileCardAllInfo_liaoning");
    sendApdu("A010000013FFFFFFFF7F1F00DFFF00001FE2851000030900");
    sendApdu("A01200003A");
    sendApdu("A01400000C810301250002028281030100");
    sendApdu("A01200000F");
    sendApdu("A01400000C810301050002028281030100");
    String answer = sendApdu("A0C2000038D13602028381060891683108100005F00B266008A1018016937FF6212181909121231502700000100D00000000B000F10000000000000A00");
    if (answer.startsWith("91")) {
      answer = sendApdu("A0120000" + answer.substring(2));
    }
    if (answer == null || answer.equals("")) {
      SrLog.debug("readMobileCardAllInfo_liaoning result");
      return "-4";
    }
    if (answer.length() <= 28) {
      SrLog.debug("readMobileCardAllInfo_liaoning result.length() <= 28");
      return "-1";
    } else {
      return answer.substring(28, answer.length() - 4);
    }
  }

  /**
   * Strips newlines from the script and runs insertCardInternal with an empty ri, so the IMSI is
   * written with the shorter 0x12-byte command.
   */
  public String insertCard(String option, String simCardNo, String imsi, String custNum) {
    SrLog.debug("insertCard");
    option = option.replace("\n", "");
    return insertCardInternal(option, simCardNo, imsi, custNum, "");
  }

  /**
   * Returns "0" only when EF 6F07 reads as nine FF bytes with status 9000 under both DF 7F20 and
   * DF 7FF0; every other outcome logs which check failed and returns "-1". Select replies are not
   * checked here, so a failed select shows up as a wrong read.
   */
  public final String queryImsiInternal() {
    SrLog.debug("queryImsiTem");
    sendApdu("A0A40000023F00");
    sendApdu("A0A40000027F20");
    sendApdu("A0A40000026F07");
    String readAnswer = sendApdu("A0B0000009");
    String failure;
    if (readAnswer.length() != 22) {
      failure = "queryImsiTem 22";
    } else {
      String readData = readAnswer.substring(0, 18);
      String statusWord = readAnswer.substring(18, 22);
      // The content is checked before the status word, so a failed read logs the FF message rather
      // than the 9000 one.
      if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(readData)) {
        failure = "queryImsiTem FFFFFFFFFFFFFFFFFF";
      } else {
        if (!"9000".equalsIgnoreCase(statusWord)) {
          failure = "queryImsiTem 9000";
        } else {
          sendApdu("A0A40000023F00");
          sendApdu("A0A40000027FF0");
          // A GET RESPONSE for 0x16 = 22 bytes follows the DF select in this second pass, which
          // the first pass does not send.
          sendApdu("A0C0000016");
          sendApdu("A0A40000026F07");
          readAnswer = sendApdu("A0B0000009");
          if (readAnswer.length() != 22) {
            failure = "imsi 22";
          } else {
            String imsiResultPrefix = readAnswer.substring(0, 18);
            String imsiResultSuffix = readAnswer.substring(18, 22);
            if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(imsiResultPrefix)) {
              failure = "imsiResultPrefix FFFFFFFFFFFFFFFFFF";
            } else {
              if (!"9000".equalsIgnoreCase(imsiResultSuffix)) {
                failure = "imsiResultSuffix 9000";
              } else {
                return "0";
              }
            }
          }
        }
      }
    }
    SrLog.debug(failure);
    return "-1";
  }

  public String queryPhoneNumber() {
    Tracer.trace("queryPhoneNumber");
    return queryPhoneNumberInternal();
  }

  /**
   * Reads record 1 (0x1C = 28 bytes) of EF 6F40 under DF 7F10 and returns its 11 number digits, or
   * "-1" when a select does not answer 9F, the read is short or not 9000, or the digits are all F.
   * The card is powered off only after a successful read, so on "-1" it stays powered.
   */
  public final String queryPhoneNumberInternal() {
    SrLog.debug("queryPhoneNumber");
    String apduResult = "";
    apduResult = sendApdu("A0A40000023F00");
    if (!apduResult.toUpperCase().startsWith("9F")) {
      return "-1";
    }
    apduResult = sendApdu("A0A40000027F10");
    if (!apduResult.toUpperCase().startsWith("9F")) {
      return "-1";
    }

    apduResult = sendApdu("A0A40000026F40");
    if (!apduResult.toUpperCase().startsWith("9F")) {
      return "-1";
    }
    apduResult = sendApdu("A0B201041C").trim();
    // 28 bytes give 56 data characters, with the status word at characters 56 to 60.
    if (apduResult.length() < 60 || !apduResult.substring(56, 60).equals("9000")) {
      return "-1";
    }
    String digits = "";
    // Bytes 17 to 27 (characters 34 to 55) hold the number with nibbles swapped; each pair is
    // emitted second character first, so a field starting "2143658709F1" becomes "12345678901F"
    // and the first 11 characters are kept.
    for (int i = 34; i < 56; i += 2) {
      digits = digits + apduResult.charAt(i + 1) + apduResult.charAt(i);
    }
    String phoneNumber = digits.substring(0, 11);
    //号码为全F表示未写入
    if (phoneNumber.equals("FFFFFFFFFFF")) {
      return "-1";
    }
    cardReader.cardPowerOff();
    return phoneNumber;
  }

  public String queryUsimNo() {
    Tracer.trace("queryUsimNo");
    return queryUsimNoInternal();
  }

  /**
   * Reads 10 bytes of EF 2FE2 and returns the 20 data characters with each pair swapped, the same
   * decoding as swapPairs; a reply that is not exactly 24 characters or does not end in 9000 gives
   * "-1".
   */
  public final String queryUsimNoInternal() {
    SrLog.debug("queryUsimNoTem");
    sendApdu("A0A40000023F00");
    sendApdu("A0A40000022FE2");
    String readAnswer = sendApdu("A0B000000A");
    if (readAnswer.length() != 24) {
      SrLog.error(TAG, "24 " + readAnswer.length());
      return "-1";
    }
    String statusWord = readAnswer.substring(20, 24);
    if (!statusWord.equalsIgnoreCase("9000")) {
      SrLog.error(TAG, statusWord);
      return "-1";
    }
    String storedIccid = readAnswer.substring(0, 20);
    String usimNo = "";
    for (int i = 0; i < 20; i = i + 2) {
      usimNo = usimNo + storedIccid.substring(i + 1, i + 2) + storedIccid.substring(i, i + 1);
    }
    return usimNo;
  }

  /**
   * Writes the IMSI with no ri, which makes writeImsi use the 0x12 command length; returns
   * writeImsi's int codes.
   */
  public int writeImsiWithoutRi(String imsi) {
    return writeImsi(imsi, "");
  }

  /** The same as writeMobileCardNewFormat. */
  public String writeMobileCard(String parm) {
    return writeMobileCardNewFormat(parm);
  }

  /** The same as writeMobileCardSimple. */
  public String writeCardData(String parm) {
    return writeMobileCardSimple(parm);
  }

  /**
   * Runs a setup of TERMINAL PROFILE and up to three TERMINAL RESPONSE commands until one answer
   * is exactly 9000, sends parm in an ENVELOPE with Lc 0x97, fetches any pending reply, and
   * returns the five bytes before its status word as 10 hex characters. Codes: "-4" for a null
   * reply, "-5" when the final status is not 9000, "-1" when the reply is too short.
   */
  public String writeMobileCardNewFormat(String parm) {
    SrLog.debug("writeMobileCard");
    int len = 0;
    String answer = "";
    String status = "";

    // A 230- or 228-character parm gets one of two fixed prefixes; other lengths are sent as
    // given, so the caller must then supply the full envelope body.
    if (parm.length() == 230) {
      SrLog.debug("writeMobileCard parm.length() == 230");
      parm = "D1819402028381060891683108100005F00B81836008A1018016937FF621218190912123" + parm;
    } else if (parm.length() == 228) {
      parm = "D1819402028381060891683108100005F00B81836008A1018016937FF62121819091212372" + parm;
    }

    String[] apduArray = {
            "a010000015ffffffffffffffffffffffffffffffffffffffffff",
            "a01400000c810301250082028281030110",
            "a01400000c810301050082028281030110",
            "a01400000c810301030082028281030110"
    };
    int i = 0;
    // The loop stops at the first answer that is exactly "9000" or after all four commands; an
    // answer shorter than 4 characters, such as "" from a failed send, stops it early and leaves
    // the envelope unsent.
    while (!answer.equals("9000")) {
      if (i >= apduArray.length) {
        break;
      }
      answer = sendApdu(apduArray[i]);
      if (answer == null) {
        SrLog.debug("writeMobileCard result == null");
        return "-4";
      }
      len = answer.length();
      if (len < 4) {
        SrLog.error(TAG, "写卡失败");
        break;
      }
      if (len >= 4) {
        status = answer.substring(len - 4, len - 2);
        // 91XX：按XX长度取回待处理数据
        if (status.equals("91")) {
          do {
            answer = sendApdu("a0120000" + answer.substring(len - 2, len));
            if (answer == null) {
              return "-4";
            }
          }
          while (len >= 4 && answer.substring(len - 4, len - 2).equals("90"));
        }
      }
      i++;
    }

    int pendingLength = 0;
    // The envelope is sent only if setup ended on 9000; otherwise answer is whatever the last
    // setup step returned and goes straight to the length check below.
    if (answer.equals("9000")) {
      answer = sendApdu("a0c2000097" + parm);
      if (answer == null) {
        return "-4";
      }
      if (!answer.equals("9000")) {
        // Any answer other than a bare 9000 is taken to end in the length of pending data;
        // pendingLength is that length in hex characters. The fetched response must end in 9000.
        pendingLength = Integer.parseInt(answer.substring(
                answer.length() - 2, answer.length()), 16);
        pendingLength *= 2;
        String fetchCommand = ("a0120000" + answer.substring(answer.length() - 2, answer.length()));
        answer = sendApdu(fetchCommand);
      }
      // The fetched reply must end in 9000; otherwise "-5" is returned.
      status = answer.substring(answer.length() - 4, answer.length());
      if (!status.equals("9000")) {
        return "-5";
      }
    }
    SrLog.error(TAG, "写卡结果:" + answer);
    // A reply of 4 characters or fewer holds no data, and one shorter than the announced length is
    // incomplete; both give "-1".
    if (answer.length() <= 4 || answer.length() < pendingLength) {
      return "-1";
    }
    // Characters length-14 to length-4 are the five bytes before the status word; e.g. a
    // 40-character reply returns characters 26 to 36.
    return answer.substring(answer.length() - 14, answer.length() - 4);
  }

  /**
   * Same setup, envelope and fetch as writeMobileCardNewFormat, then, for a reply with data, sends
   * three fixed TERMINAL RESPONSE commands and returns the five-byte result only if they succeed;
   * "-6" when a pending fetch does not end with SW1 0x90 and "-7" when the last response does not.
   */
  public String writeMobileCardJsqg(String parm) {
    SrLog.debug("writeMobileCardJSQG");
    int len = 0;
    String answer = "";
    String status = "";

    if (parm.length() == 230) {
      SrLog.debug("writeMobileCard parm.length() == 230");
      parm = "D1819402028381060891683108100005F00B81836008A1018016937FF621218190912123" + parm;
    } else if (parm.length() == 228) {
      parm = "D1819402028381060891683108100005F00B81836008A1018016937FF62121819091212372" + parm;
    }

    String[] apduArray = {
            "a010000015ffffffffffffffffffffffffffffffffffffffffff",
            "a01400000c810301250082028281030110",
            "a01400000c810301050082028281030110",
            "a01400000c810301030082028281030110"
    };
    int i = 0;
    while (!answer.equals("9000")) {
      if (i >= apduArray.length) {
        break;
      }
      answer = sendApdu(apduArray[i]);
      if (answer == null) {
        SrLog.debug("writeMobileCard result == null");
        return "-4";
      }
      len = answer.length();
      if (len < 4) {
        SrLog.error(TAG, "写卡失败");
        break;
      }
      if (len >= 4) {
        status = answer.substring(len - 4, len - 2);
        // 91XX：按XX长度取回待处理数据
        if (status.equals("91")) {
          do {
            answer = sendApdu("a0120000" + answer.substring(len - 2, len));
            if (answer == null) {
              return "-4";
            }
          }
          while (len >= 4 && answer.substring(len - 4, len - 2).equals("90"));
        }
      }
      i++;
    }

    int pendingLength = 0;
    if (answer.equals("9000")) {
      answer = sendApdu("a0c2000097" + parm);
      if (answer == null) {
        return "-4";
      }
      if (!answer.equals("9000")) {
        pendingLength = Integer.parseInt(answer.substring(
                answer.length() - 2, answer.length()), 16);
        pendingLength *= 2;
        String fetchCommand = ("a0120000" + answer.substring(answer.length() - 2, answer.length()));
        answer = sendApdu(fetchCommand);
      }
      status = answer.substring(answer.length() - 4, answer.length());
      if (!status.equals("9000")) {
        return "-5";
      }
    }
    SrLog.error(TAG, "写卡结果:" + answer);
    if (answer.length() > 4 && answer.length() >= pendingLength) {
      // The result is taken before the extra responses, which only decide whether it is returned.
      String iccid = answer.substring(answer.length() - 14, answer.length() - 4);

      // 0x91 表示有待取数据，取回后检查 SW1 是否为 0x90
      byte[] bytes = HexCodec.hexToBytes(sendApdu("A01400000C810301130082028281030100"));
      if ((byte) 0x91 == bytes[0]) {
        byte[] response = HexCodec.hexToBytes(sendApdu("A0120000" + HexCodec.bytesToHexPart(bytes, 0, 1, 1)));
        if ((byte) 0x90 != response[response.length - 2])
          return "-6";
      }

      bytes = HexCodec.hexToBytes(sendApdu("A01400000C810301250082028281030100"));
      if ((byte) 0x91 == bytes[0]) {
        byte[] response = HexCodec.hexToBytes(sendApdu("A0120000" + HexCodec.bytesToHexPart(bytes, 0, 1, 1)));
        if ((byte) 0x90 != response[response.length - 2])
          return "-6";
      }

      // This last response must itself end with SW1 0x90; no fetch is attempted for it.
      bytes = HexCodec.hexToBytes(sendApdu("A01400000C810301218182028281030100"));
      if ((byte) 0x90 != bytes[bytes.length - 2])
        return "-7";

      return iccid;

    }
    return "-1";
  }

  /**
   * Sends a TERMINAL PROFILE and three TERMINAL RESPONSE commands, each followed by a FETCH when
   * the reply starts with 0x91, then wraps parm in an envelope whose length bytes are computed
   * from parm. Returns the fetched reply to the envelope once three closing responses succeed;
   * "-4", "-5", "-6" and "-7" mark the failing stage.
   */
  public String writeMobileCardVarLength(String parm) {
    // 0x91 表示有待取数据，取回后检查 SW1 是否为 0x90
    byte[] bytes = HexCodec.hexToBytes(sendApdu("A010000019FFFFFFFFFF0F1FFF7F03FF1FE39FFFE7030000000000000000"));
    // bytes.length > 0 keeps bytes[0] from being read on an empty array.
    if (bytes.length > 0 && (byte) 0x91 == bytes[0]) {
      byte[] response = HexCodec.hexToBytes(sendApdu("A0120000" + HexCodec.bytesToHexPart(bytes, 0, 1, 1)));
      if ((byte) 0x90 != response[response.length - 2])
        return "-4";
    }

    bytes = HexCodec.hexToBytes(sendApdu("A01400000C810301030082028281030100"));
    if (bytes.length > 0 && (byte) 0x91 == bytes[0]) {
      byte[] response = HexCodec.hexToBytes(sendApdu("A0120000" + HexCodec.bytesToHexPart(bytes, 0, 1, 1)));
      if ((byte) 0x90 != response[response.length - 2])
        return "-4";
    }

    bytes = HexCodec.hexToBytes(sendApdu("A01400000C810301250082028281030100"));
    if (bytes.length > 0 && (byte) 0x91 == bytes[0]) {
      byte[] response = HexCodec.hexToBytes(sendApdu("A0120000" + HexCodec.bytesToHexPart(bytes, 0, 1, 1)));
      if ((byte) 0x90 != response[response.length - 2])
        return "-4";
    }

    bytes = HexCodec.hexToBytes(sendApdu("A01400000C810301050082028281030100"));
    if (bytes.length > 0 && (byte) 0x91 == bytes[0]) {
      byte[] response = HexCodec.hexToBytes(sendApdu("A0120000" + HexCodec.bytesToHexPart(bytes, 0, 1, 1)));
      if ((byte) 0x90 != response[response.length - 2])
        return "-4";
    }

    // 按数据长度组装写卡数据
    int dataLen = parm.length() / 2;
    // dataLen + 23 is the byte count after the D1 81 xx header and dataLen + 16 the count after
    // the inner length byte; e.g. 40 hex characters of parm give dataLen 20, lengths 2b and 24, a
    // 92-character body and Lc 0x2E (46 bytes).
    String envelopeData = "D181" + Integer.toHexString(dataLen + 23) + "020283810B81" + Integer.toHexString(dataLen + 16)
            + "6005A11028F17FF66080121152142371" + parm;
    // Integer.toHexString gives lowercase, unpadded digits, which sendApdu uppercases. An
    // odd-length parm, or a dataLen where only one of the two lengths reaches three digits (233 to
    // 239), makes the body odd and returns "-5", as does a parm that EmptyChecker.isEmpty2 reports
    // empty.
    if (!EmptyChecker.isEmpty2(parm) && envelopeData.length() % 2 == 0) {
      byte[] envelopeResult = HexCodec.hexToBytes(sendApdu("A0C20000"
              + HexCodec.bytesToHexPart(new byte[]{(byte) (envelopeData.length() / 2)}, 0, 0, 1) + envelopeData));
      // The envelope must answer 0x91 with at least two bytes; any other answer, including a bare
      // 9000, returns "-4".
      if (envelopeResult.length >= 2 && (byte) 0x91 == envelopeResult[0]) {
        // fetched holds the envelope's result and is what the method returns once the closing
        // responses pass.
        String fetched = sendApdu("A0120000" + HexCodec.bytesToHexPart(envelopeResult, 0, 1, 1));

        bytes = HexCodec.hexToBytes(sendApdu("A01400000C810301130082028281030100"));
        if ((byte) 0x91 == bytes[0]) {
          byte[] response = HexCodec.hexToBytes(sendApdu("A0120000" + HexCodec.bytesToHexPart(bytes, 0, 1, 1)));
          if ((byte) 0x90 != response[response.length - 2])
            return "-6";
        }

        bytes = HexCodec.hexToBytes(sendApdu("A01400000C810301250082028281030100"));
        if ((byte) 0x91 == bytes[0]) {
          byte[] response = HexCodec.hexToBytes(sendApdu("A0120000" + HexCodec.bytesToHexPart(bytes, 0, 1, 1)));
          if ((byte) 0x90 != response[response.length - 2])
            return "-6";
        }

        bytes = HexCodec.hexToBytes(sendApdu("A01400000C810301218182028281030100"));
        return (byte) 0x90 != bytes[bytes.length - 2] ? "-7" : fetched;
      }
      return "-4";
    }
    return "-5";
  }

  /**
   * Same setup loop as writeMobileCardNewFormat, with a longer TERMINAL PROFILE and an envelope
   * whose fixed header precedes parm: the header is 26 bytes, so Lc 0x8C (140) matches a parm of
   * 228 hex characters, and 0x89 = 137 is 140 less the three leading bytes. A closing TERMINAL
   * RESPONSE follows, whose reply is not checked.
   */
  public String writeMobileCardSimple( String parm ) {
    Tracer.trace("writeMobileCard");
    int len = 0;
    String answer = "";
    int pendingLength = 0;
    String status = "";

    String[] apduArray = {
            "a010000019ffffffffff0f1fff7f03ff1fe39fffe7030000000000000000",
            "a01400000c810301250082028281030110",
            "a01400000c810301050082028281030110",
            "a01400000c810301030082028281030110"
    };
    int i = 0;
    while (!answer.equals("9000")) {
      if (i >= apduArray.length) {
        break;
      }
      answer = sendApdu(apduArray[i]);
      if (answer == null){
        return "-4";
      }
      len = answer.length();
      if (len < 4) {
        SrLog.error(TAG, "写卡失败");
        break;
      }
      if (len >= 4) {
        status = answer.substring(len - 4, len - 2);
        // 91XX：按XX长度取回待处理数据
        if (status.equals("91")) {
          do {
            answer = sendApdu("a0120000" + answer.substring(len - 2, len));
            if (answer == null){
              return "-4";
            }
          }
          while (len >= 4 && answer.substring(len - 4, len - 2).equals("90"));
        }
      }
      i++;
    }

    if (answer.equals("9000")) {
      answer = sendApdu("A0C200008CD1818902028381" +
              "0B81826005A11028F17FF66080121152142372" + parm);

      if (answer == null){
        return "-4";
      }
      if (!answer.equals("9000")) {
        pendingLength = Integer.parseInt(answer.substring(
                answer.length() - 2, answer.length()), 16);
        pendingLength *= 2;
        String fetchCommand = ("a0120000" + answer.substring(answer.length() - 2, answer.length()));
        answer = sendApdu(fetchCommand);
      }

      if (null == answer){
          return "-4";
      }
      status = answer.substring(
              answer.length() - 4, answer.length());
      if (!"9000".equals(status)) {
        return "-5";
      }
      // len now holds the announced length in characters, 0 when the envelope answered a bare
      // 9000, and the check below compares the reply with it.
      len = pendingLength;
    }
    SrLog.info(TAG, "写卡结果:" + answer);
    // The five bytes before the status word must be there, also when nothing was announced.
    if (answer.length() < Math.max(len, 14)) {
      return "-1";
    }

    String iccid = answer.substring(answer.length() - 14, answer.length() - 4);
    // The closing TERMINAL RESPONSE is sent after the result is cut out, and its reply does not
    // affect the return value.
    sendApdu("A01400000C810301130002028281030100");
    return iccid;
  }


  /**
   * Same flow as writeMobileCardSimple, except parm is sent as the complete envelope command, so
   * the caller supplies class, instruction and Lc; no closing response is sent.
   */
  public String writeMobileCardSichuan(String parm) {
    SrLog.debug("writeMobileCard_sicuan");
    Tracer.trace("writeMobileCard");
    int len = 0;
    String answer = "";
    int pendingLength = 0;
    String status = "";

    String[] apduArray = {
            "a010000019ffffffffff0f1fff7f03ff1fe39fffe7030000000000000000",
            "a01400000c810301250082028281030110",
            "a01400000c810301050082028281030110",
            "a01400000c810301030082028281030110"
    };
    int i = 0;
    while (!answer.equals("9000")) {
      if (i >= apduArray.length) {
        break;
      }
      answer = sendApdu(apduArray[i]);
      if (answer == null) {
        SrLog.debug("writeMobileCard_sicuan result == null");
        return "-4";
      }
      len = answer.length();
      if (len < 4) {
        SrLog.error(TAG, "写卡失败");
        break;
      }
      if (len >= 4) {
        status = answer.substring(len - 4, len - 2);
        // 91XX：按XX长度取回待处理数据
        if (status.equals("91")) {
          do {
            answer = sendApdu("a0120000" + answer.substring(len - 2, len));
            if (answer == null) {
              return "-4";
            }
          }
          while (len >= 4 && answer.substring(len - 4, len - 2).equals("90"));
        }
      }
      i++;
    }

    if (answer.equals("9000")) {
      // parm goes to the card as given; sendApdu only uppercases it.
      answer = sendApdu(parm);
      if (answer == null) {
        return "-4";
      }
      if (!answer.equals("9000")) {
        pendingLength = Integer.parseInt(answer.substring(
                answer.length() - 2, answer.length()), 16);
        pendingLength *= 2;
        String fetchCommand = ("a0120000" + answer.substring(answer.length() - 2, answer.length()));
        answer = sendApdu(fetchCommand);
      }
      status = answer.substring(
              answer.length() - 4, answer.length());
      if (!status.equals("9000")) {
        return "-5";
      }
      len = pendingLength;
    }

    SrLog.error(TAG, answer);
    Tracer.trace("写卡结果:" + answer);
    // The five bytes before the status word must be there, also when nothing was announced.
    if (answer.length() < Math.max(len, 14)) {
      return "-1";
    }
    return answer.substring(answer.length() - 14,
            answer.length() - 4);
  }

  /**
   * Runs a script of entries separated by "|", each written as command, "SW", expected reply, e.g.
   * "CMD1SWexp1|CMD2SWexp2". It stops at the first reply not exactly equal, case included, to the
   * expected text and returns "-4"; otherwise it returns the last reply. A script
   * EmptyChecker.isEmpty2 reports empty gives "-5".
   */
  public String verifyCardCommands(String writeScript) {
    if (EmptyChecker.isEmpty2(writeScript)) {
      SrLog.error(TAG, "传入参数为空");
      return "-5";
    }

    List<String> commands = new ArrayList<>();
    List<String> commandsAnswer = new ArrayList<>();
    String[] entries = writeScript.split("\\|");
    for (String s : entries) {
      SrLog.info(s);
      // An entry without "SW" splits into one element, and scriptSplit[1] then throws
      // ArrayIndexOutOfBoundsException; if "SW" appears more than once only the first two parts
      // are used.
      String scriptSplit[] = s.split("SW");

      commands.add(scriptSplit[0]);
      commandsAnswer.add(scriptSplit[1]);
    }

    String answer = "0";
    for (int i = 0; i < commands.size(); i++) {
      answer = sendApdu(commands.get(i));
      if (!answer.equals(commandsAnswer.get(i))) {
        SrLog.info("写卡失败，下标" + i + "返回" + answer);
        answer = "-4";
        break;
      }
    }
    return answer;
  }

  /**
   * Writes a blank card in stages and checks each: the card's ICCID must equal simCardNo, the
   * option script runs, the IMSI is written with optional ri, custNum goes into record 1 of EF
   * 6F40, then the IMSI in both DFs, the SMS record written by the script's last command and the
   * number record are read back. Returns "0" on success, else joinFields(simCardNo, code, message)
   * with codes -2 and -5 to -13 naming the stage.
   */
  public String insertCardInternal(String option, String simCardNo, String imsi, String custNum, String ri) {
    SrLog.info("insertCardTem");
    String answer = "";
    SrLog.info("option:" + option);
    SrLog.info("simCardNo:" + simCardNo);
    SrLog.info("imsi:" + imsi);
    SrLog.info("ri:" + ri);
    SrLog.info("custNum:" + custNum);
    String resultCode = "9000";
    String message = "";

    if (EmptyChecker.isEmpty2(option) || EmptyChecker.isEmpty2(simCardNo) || EmptyChecker.isEmpty2(imsi) || EmptyChecker.isEmpty2(custNum)) {
      message = "传入参数不全";
      resultCode = "-13";
      return joinFields(simCardNo, resultCode, message);
    }

    sendApdu("A0A40000023F00");
    sendApdu("A0A40000022FE2");
    String apduAnswer = sendApdu("A0B000000A");
    // A 10-byte read must give 20 data characters plus the status word, 24 in all.
    if (apduAnswer.length() != 24) {
      message = "读卡失败";
      resultCode = "-5";
      SrLog.debug("iccid.length() != 24");
      return joinFields(simCardNo, resultCode, message);
    }
    if (!apduAnswer.endsWith("9000")) {
      resultCode = "-5";
      message = "读卡失败";
      SrLog.debug("!iccid.endsWith(\"9000\")");
      return joinFields(simCardNo, resultCode, message);
    }
    String iccid = apduAnswer.substring(0, 20);
    iccid = swapPairs(iccid);
    SrLog.info(iccid);
    // The stored ICCID is pair-swapped before comparing, so simCardNo must be given in the decoded
    // digit order.
    if (!iccid.equalsIgnoreCase(simCardNo)) {
      resultCode = "-2";
      message = "白卡已更换,请重新读卡";
      SrLog.debug(message);
      return joinFields(simCardNo, resultCode, message);
    }
    // 脚本格式：!指令,S,,期望返回值!指令,S,,期望返回值...
    String scriptEntries[] = option.split("!");
    int i = 1;
    String lastCommand = null;
    for (i = 1; i < scriptEntries.length; i++) {
      String s = scriptEntries[i];
      String command, value;
      // Everything after the first ",," is the expected reply with spaces removed; the part before
      // it must contain a comma, and only the text before that comma is sent, e.g.
      // "A0A40000023F00,S,,9FXX" sends A0A40000023F00 and expects a 9F reply.
      int iIndex = s.indexOf(",,");

      if (-1 == iIndex) {
        resultCode = "-6";
        message = "写卡脚本格式解析返回字符错误！";

        SrLog.debug(message);
        return joinFields(simCardNo, resultCode, message);
      }
      value = s.substring(iIndex + 2).replace(" ", "");
      command = s.substring(0, iIndex);
      iIndex = command.indexOf(",");
      if (-1 != iIndex) {
        String apduResult;
        command = command.substring(0, iIndex);
        apduResult = sendApdu(command);
        // lastCommand ends up as the script's last command; the SMS-centre check further down
        // treats it as the record update and needs it to be 90 characters.
        lastCommand = command;
        // "9FXX" accepts any reply starting with 9F, the select status whose second byte varies;
        // other values must match the reply exactly, ignoring case.
        if (value.equalsIgnoreCase("9FXX")) {
          if (!apduResult.toUpperCase().startsWith("9F")) {
            SrLog.debug("执行脚本指令[" + command + "]错误出错9F");
            message = "执行脚本指令[" + command + "]错误出错";
            resultCode = "-7";
            return joinFields(simCardNo, resultCode, message);
          }
          continue;
        }
        if (!apduResult.equalsIgnoreCase(value)) {
          message = "执行脚本指令[" + command + "]错误出错";
          SrLog.debug(message);
          resultCode = "-7";
          return joinFields(simCardNo, resultCode, message);
        }
      } else {
        resultCode = "-6";
        message = "写卡脚本格式解析脚本命令错误！";
        SrLog.debug(message);
        return joinFields(simCardNo, resultCode, message);
      }
    }
    // An odd-length ri cannot be split into bytes and is rejected before anything is written.
    if (ri != null && ri.length() > 0 && ri.length() % 2 != 0) {
      resultCode = "-13";
      SrLog.error(TAG, "ri长度不正确");
      message = "ri值长度不正确";
      return joinFields(simCardNo, resultCode, message);
    }
    SrLog.debug("加入IMSI");
    String riCode = "";
    // 0x16 (22 bytes) is used with ri and 0x12 (18 bytes) without; the 18 bytes are the 9-byte
    // IMSI sent twice, so 0x16 leaves room for 4 ri bytes.
    String riCmdPrefix = "A0F4000016";
    if (ri != null && ri.length() > 0 && ri.length() % 2 == 0) {
      int iCnt = ri.length() / 2;
      String riStr = ri;
      for (int ii = 0; ii < iCnt; ii++) {
        riCode += riStr.substring(1, 2) + riStr.substring(0, 1);
        riStr = riStr.substring(2);
      }
    } else {
      riCmdPrefix = "A0F4000012";
    }
    SrLog.info("riCode:" + riCode);
    // With a 15-digit imsi the prefixed code has 18 characters, giving 9 swapped bytes; the
    // integer division drops a trailing odd character.
    String imsiCode = "809" + imsi;
    int iCnt = imsiCode.length() / 2;
    String imsiStr = "";
    for (i = 0; i < iCnt; i++) {
      imsiStr += imsiCode.substring(1, 2) + imsiCode.substring(0, 1);
      imsiCode = imsiCode.substring(2);
    }
    apduAnswer = sendApdu(
            riCmdPrefix
                    + riCode
                    + imsiStr
                    + imsiStr
    );
    if (!"9000".equalsIgnoreCase(apduAnswer)) {
      resultCode = "-8";
      message = "加入IMIS失败";
      SrLog.debug(message);
      return joinFields(simCardNo, resultCode, message);
    }
    if ("".equals(custNum)) {
      return "0";
    }

    answer = sendApdu("A0A40000023F00");
    if (!answer.toUpperCase().startsWith("9F")) {
      resultCode = "-9";
      message = "写入手机号码错误";
      return joinFields(simCardNo, resultCode, message);
    }
    answer = sendApdu("A0A40000027F10");
    if (!answer.toUpperCase().startsWith("9F")) {
      resultCode = "-9";
      message = "写入手机号码错误";
      return joinFields(simCardNo, resultCode, message);
    }
    answer = sendApdu("A0A40000026F40");
    if (!answer.toUpperCase().startsWith("9F")) {
      resultCode = "-9";
      message = "写入手机号码错误";
      return joinFields(simCardNo, resultCode, message);
    }
    // custNum must be exactly 11 characters; this is checked only after the three selects have
    // run.
    if (custNum == null || custNum.length() != 11) {
      resultCode = "-9";
      message = "写入手机号码错误";
      return joinFields(simCardNo, resultCode, message);
    }
    // The F pad makes 12 characters, swapped pair by pair, so "12345678901" gives "2143658709F1";
    // with the 34-character lead and 10 trailing Fs the record is 56 characters, the 28 bytes
    // (0x1C) of the update command.
    String paddedNumber = custNum + "F";
    String record = "FFFFFFFFFFFFFFFFFFFFFFFFFFFF089168";
    for (i = 0; i < paddedNumber.length() - 1; i += 2) {
      record += paddedNumber.substring(i + 1, i + 2)
              + paddedNumber.substring(i, i + 1);
    }
    record += "FFFFFFFFFF";
    // UPDATE RECORD (INS DC) of record 1 in absolute mode with Lc 0x1C.
    String updateCommand = "A0DC01041C" + record;
    answer = sendApdu(updateCommand);
    // Only a bare 9000 leads to the read-back checks; any other answer returns -9.
    if (answer.equalsIgnoreCase("9000")) {
      //开始验证IMSI
      SrLog.debug("验证IMSI");

      //验证修改后的码值第一步：
      answer = sendApdu("A0A40000023F00").toUpperCase();
      if (!answer.startsWith("9F")) {
        resultCode = "-10";
        message = "验证IMSI失败";
        return joinFields(simCardNo, resultCode, message);
      }
      //校验卡号，第二步：
      answer = sendApdu("A0A40000027F20").toUpperCase();
      if (!answer.startsWith("9F")) {
        resultCode = "-10";
        message = "验证IMSI失败";
        return joinFields(simCardNo, resultCode, message);
      }
      //校验卡号，第三步：
      answer = sendApdu("A0A40000026F07").toUpperCase();
      if (!answer.startsWith("9F")) {
        resultCode = "-10";
        message = "验证IMSI失败";
        return joinFields(simCardNo, resultCode, message);
      }
      //校验卡号，第四步：
      String readAnswer = sendApdu("A0B0000009");
      if (readAnswer.length() != 22) {
        resultCode = "-10";
        message = "验证IMSI失败";
        return joinFields(simCardNo, resultCode, message);
      }
      String imsiData = readAnswer.substring(0, 18);
      //获取校验状态码
      String statusWord = readAnswer.substring(18, 22);
      if (!"9000".equalsIgnoreCase(statusWord)) {
        resultCode = "-10";
        message = "验证IMSI失败";
        return joinFields(simCardNo, resultCode, message);
      }
      // imsiStr is the 9-byte swapped IMSI written above, so the stored bytes are compared as raw
      // hex.
      if (!imsiStr.equalsIgnoreCase(imsiData)) {
        resultCode = "-10";
        message = "验证IMSI失败";
        return joinFields(simCardNo, resultCode, message);
      }
      //校验卡号，第七步：
      answer = sendApdu("A0A40000023F00").toUpperCase();
      if (!answer.startsWith("9F")) {
        resultCode = "-10";
        message = "验证IMSI失败";
        return joinFields(simCardNo, resultCode, message);
      }
      //校验卡号，第八步：
      answer = sendApdu("A0A40000027FF0").toUpperCase();
      if (!answer.startsWith("9F")) {
        resultCode = "-10";
        message = "验证IMSI失败";
        return joinFields(simCardNo, resultCode, message);
      }
      //校验卡号，第九步：
      answer = sendApdu("A0A40000026F07").toUpperCase();
      if (!answer.startsWith("9F")) {
        resultCode = "-10";
        message = "验证IMSI失败";
        return joinFields(simCardNo, resultCode, message);
      }
      //校验卡号，第十步：
      readAnswer = sendApdu("A0B0000009");
      if (readAnswer.length() != 22) {
        resultCode = "-10";
        message = "验证IMSI失败";
        return joinFields(simCardNo, resultCode, message);
      }
      imsiData = readAnswer.substring(0, 18);
      //获取校验状态码
      statusWord = readAnswer.substring(18, 22);
      if (!"9000".equalsIgnoreCase(statusWord)) {
        resultCode = "-10";
        message = "验证IMSI失败";
        return joinFields(simCardNo, resultCode, message);
      }
      if (!imsiStr.equalsIgnoreCase(imsiData)) {
        resultCode = "-10";
        message = "验证IMSI失败";
        return joinFields(simCardNo, resultCode, message);
      }
      //开始校验短信中心号码：
      SrLog.debug("校验短信中心号码");

      //校验短信中心号码，第一步：
      answer = sendApdu("A0A40000023F00").toUpperCase();
      if (!answer.startsWith("9F")) {
        resultCode = "-11";
        message = "验证短信中心号码失败";
        return joinFields(simCardNo, resultCode, message);
      }
      //校验短信中心号码，第二步：
      answer = sendApdu("A0A40000027F10").toUpperCase();
      if (!answer.startsWith("9F")) {
        resultCode = "-11";
        message = "验证短信中心号码失败";
        return joinFields(simCardNo, resultCode, message);
      }
      //校验短信中心号码，第三步：
      answer = sendApdu("A0A40000026F42").toUpperCase();
      if (!answer.startsWith("9F")) {
        resultCode = "-11";
        message = "验证短信中心号码失败";
        return joinFields(simCardNo, resultCode, message);
      }
      //校验短信中心号码，第四步：
      readAnswer = sendApdu("A0B2010428");
      // lastCommand stays null when the script had no entries, which fails here.
      if (lastCommand == null || lastCommand.length() != 90) {
        resultCode = "-11";
        message = "验证短信中心号码失败";
        return joinFields(simCardNo, resultCode, message);
      }
      // Characters 10 to 90 of the last script command are its 40 data bytes after the 5-byte
      // header, compared with the 80 data characters read back.
      String writtenData = lastCommand.substring(10, 90).toUpperCase();
      if (readAnswer.length() != 84) {
        resultCode = "-11";
        message = "验证短信中心号码失败";
        return joinFields(simCardNo, resultCode, message);
      }
      String readData = readAnswer.substring(0, 80).toUpperCase();
      statusWord = readAnswer.substring(80, 84);
      if (!"9000".equalsIgnoreCase(statusWord)) {
        resultCode = "-11";
        message = "验证短信中心号码失败";
        return joinFields(simCardNo, resultCode, message);
      }
      if (writtenData.equalsIgnoreCase(readData)) {
        SrLog.debug("电话号码验证");
        answer = sendApdu("A0A40000023F00").toUpperCase();
        if (!answer.startsWith("9F")) {
          resultCode = "-12";
          message = "电话号码校验失败";
          return joinFields(simCardNo, resultCode, message);
        }
        answer = sendApdu("A0A40000027F10").toUpperCase();
        if (!answer.startsWith("9F")) {
          resultCode = "-12";
          message = "电话号码校验失败";
          return joinFields(simCardNo, resultCode, message);
        }
        answer = sendApdu("A0A40000026F40").toUpperCase();
        if (!answer.startsWith("9F")) {
          resultCode = "-12";
          message = "电话号码校验失败";
          return joinFields(simCardNo, resultCode, message);
        }
        // The number record is read back whole and must equal record as built above, ignoring
        // case.
        answer = sendApdu("A0B201041C");
        String recordRead = answer.substring(0, 56).toUpperCase();
        String code = answer.substring(56, 60);
        // The record read back must equal the record written exactly and end with 9000.
        if (!"9000".equalsIgnoreCase(code) || !record.equalsIgnoreCase(recordRead)) {
          resultCode = "-12";
          message = "电话号码校验失败";
          return joinFields(simCardNo, resultCode, message);
        }
        return "0";
      } else {
        resultCode = "-11";
        message = "验证短信中心号码失败";
        return joinFields(simCardNo, resultCode, message);
      }
    } else {
      resultCode = "-9";
      message = "写入手机号码错误";
      return joinFields(simCardNo, resultCode, message);
    }
  }

  /**
   * Writes an SMS-centre number into record 1 of EF 6F42 by building a four-command script in the
   * same "!" and ",," format as insertCardInternal, running it, then checking it with
   * verifyMsgNumber. Returns 1 on success, 0 on a script or check failure, -1 for a number under
   * 11 characters once "+86" is removed, and 3 when the ICCID read is not 24 characters.
   */
  public int writeMsgNumber(String smsNumber, String iccid) {
    SrLog.debug("writeMSGNumber");

    if (smsNumber.startsWith("+86")) {
      smsNumber = smsNumber.substring(3, smsNumber.length());
    }
    if (smsNumber.length() < 11) {
      SrLog.error(TAG, "短信中心号长度错误");
      Tracer.trace("短信中心号长度错误");
      return -1;
    }

    String[] apduArray = {
            "A0A40000023F00",
            "A0A40000022FE2",
            "A0B000000A"
    };
    String iccidAnswer = "";
    for (int i = 0; i < 3; i++) {
      iccidAnswer = sendApdu(apduArray[i]);
    }
    // A 10-byte ICCID read must answer 24 characters before anything is written.
    if (iccidAnswer.length() != 24) {
      SrLog.error(TAG, "卡号长度不对");
      return 3;
    }

    // For an 11-digit number the code is 18 characters, which the loop below turns into 9
    // pair-swapped bytes placed between fixed F-filled parts of the record.
    final String smsNumberCode = "801986" + smsNumber + "F";

    int pairCount = smsNumberCode.length() / 2;
    String swappedCode = "";
    String rest = smsNumberCode;
    for (int i = 0; i < pairCount; i++) {
      swappedCode += rest.substring(1, 2)
              + rest.substring(0, 1);
      rest = rest.substring(2);
    }
    String script = "!" + "A0A40000023F00,S,,9FXX" + "!"
            + "A0A40000027F10,S,,9FXX" + "!" + "A0A40000026F42"
            + ",S,,9FXX" + "!" + "A0DC010428"
            + "FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF" + swappedCode
            + "FFFFFFFFFFFF" + ",S,,9000";
    String[] scriptEntries = script.split("!");
    String failure = "";
    String updateCommand = null;
    int i;
    for (i = 1; i < scriptEntries.length; i++) {
      String s = scriptEntries[i];
      int iIndex = s.indexOf(",,");
      String command,value;
      if (-1 == iIndex) {
        failure = "写卡脚本格式解析返回字符错误！";
        SrLog.error(TAG, failure);
        return 0;
      }
      // Here the expected value is only trimmed, and the reply has its spaces removed below before
      // an exact, case-sensitive comparison.
      value = s.substring(iIndex + 2).trim();
      command = s.substring(0, iIndex);
      iIndex = command.indexOf(",");
      if (-1 != iIndex) {
        command = command.substring(0, iIndex);
        // updateCommand keeps the last command sent, the A0DC record update, which verifyMsgNumber
        // compares with the record read back.
        updateCommand = command;
        String apduResult = sendApdu(command);
        if (value.equals("9FXX")) {
          if (!apduResult.toUpperCase().startsWith("9F")){
            failure = "写入脚本里的前置指令出错";
            SrLog.error(TAG, failure);
            return 0;
          }
        } else {
          String parts[] = apduResult.split(" ");
          apduResult = "";
          for (int ti = 0; ti < parts.length; ti++) {
            apduResult = apduResult + parts[ti];
            apduResult = apduResult.trim();
          }
          if (!apduResult.equals(value)) {
            failure = "写入脚本里的最终指令出错";
            SrLog.error(TAG, failure);
            return 0;
          }
        }
      } else {
        failure = "写卡脚本格式解析脚本命令错误！";
        SrLog.error(TAG, failure);
        return 0;
      }
    }


    if (verifyMsgNumber(updateCommand)) {
      return 1;
    }
    SrLog.error(TAG, "校验短信中心号失败");
    return 0;
  }

  public String queryImsi() {
    return queryImsiInternal();
  }

  /**
   * Delegates to writeMsgNumber with a null iccid; multipleProcess is not passed on.
   */
  public int writeMsgNumberWithFlag(String smsNumber, byte multipleProcess) {
    return writeMsgNumber(smsNumber,null);
  }

  /**
   * Joins the three fields with "||", so ("123", "-2", "msg") gives "123||-2||msg"; a null field
   * appears as the text "null".
   */
  public final String joinFields(String simCardNo, String resultCode, String message) {
    return simCardNo + "||" + resultCode + "||" + message;
  }

  /**
   * Writes the IMSI with the same command shape as insertCardInternal and checks it with
   * verifyImsi; returns 1 on success, 0 when the write does not answer 9000 or the check fails, 3
   * when the ICCID read is not 24 characters and 4 for an odd-length ri.
   */
  public int writeImsi(String imsi, String ri) {
    SrLog.debug("writeIMSI");
    String[] apduArray = {
            "A0A40000023F00",
            "A0A40000022FE2",
            "A0B000000A"
    };
    String answer = "";
    for (int i = 0; i < 3; i++) {
      answer = sendApdu(apduArray[i]);
    }
    if (answer.length() != 24) {
      SrLog.error(TAG, "卡号长度不对");
      return 3;
    }

    if (ri != null && ri.length() > 0 && ri.length() % 2 != 0) {
      SrLog.error(TAG, "ri长度不正确");
      return 4;
    }
    int i = 0, pairCount;
    String riCode = "", riStr = ri;
    String riCmdPrefix = "A0F4000016";
    if (ri != null && ri.length() > 0 && ri.length() % 2 == 0) {
      pairCount = ri.length() / 2;
      for (i = 0; i < pairCount; i++) {
        riCode += riStr.substring(1, 2) + riStr.substring(0, 1);
        riStr = riStr.substring(2);
      }
    } else {
      riCmdPrefix = "A0F4000012";
    }
    SrLog.info("riCode:" + riCode);
    String imsiCode = "809" + imsi;
    pairCount = imsiCode.length() / 2;
    String imsiStr = "";
    for (i = 0; i < pairCount; i++) {
      imsiStr += imsiCode.substring(1, 2) + imsiCode.substring(0, 1);
      imsiCode = imsiCode.substring(2);
    }
    answer = sendApdu(
            riCmdPrefix
                    + riCode
                    + imsiStr
                    + imsiStr
    );
    // Spaces are removed before the exact comparison with 9000, where insertCardInternal compares
    // ignoring case.
    answer = answer.replace(" ", "");
    if (!"9000".equals(answer)) {
      SrLog.error(TAG, "写入IMSI失败");
      return 0;
    }
    // imsiStr is passed as the expected 18-character content of EF 6F07.
    if (verifyImsi(imsiStr)) {
      SrLog.error(TAG, "写入IMSI成功");
      return 1;
    }
    return 0;
  }

  /**
   * Same as readMobileCardAllInfoLiaoning except for the first FETCH length, 0x5E.
   */
  public String readMobileCardAllInfoXinjiang() {
    SrLog.debug("readMobileCardAllInfo_xinjiang");
    Tracer.trace("readMobileCardAllInfo_xinjiang");
    sendApdu("A010000013FFFFFFFF7F1F00DFFF00001FE2851000030900");
    sendApdu("A01200005E");
    sendApdu("A01400000C810301250002028281030100");
    sendApdu("A01200000F");
    sendApdu("A01400000C810301050002028281030100");
    String answer = sendApdu("A0C2000038D13602028381060891683108100005F00B266008A1018016937FF6212181909121231502700000100D00000000B000F10000000000000A00");
    if (answer.startsWith("91")) {
      answer = sendApdu("A0120000" + answer.substring(2));
    }
    if (answer == null || answer.equals("")) {
      SrLog.debug("readMobileCardAllInfo_xinjiang result");
      return "-4";
    }
    if (answer.length() <= 28) {
      SrLog.debug("readMobileCardAllInfo_xinjiang result.length() <= 28");
      return "-1";
    } else {
      return answer.substring(28, answer.length() - 4);
    }
  }

  /**
   * Reads the 10 bytes of EF 2FE2 and returns the raw, unswapped data without its status word, so
   * a 24-character reply returns 20 characters; "-1" when the reply is shorter than 24.
   */
  public String readMobileCardInfo() {
    SrLog.debug("readMobileCardInfo");
    String[] apduArray = {
            "A0A40000023F00",
            "A0A40000022FE2"
    };
    String answer = "";
    for (int i = 0; i < 2; i++) {
      answer = sendApdu(apduArray[i]);
    }
    answer = sendApdu("A0B000000A");
    if (answer == null) {
      SrLog.debug("readMobileCardInfo result == null");
      return "-4";
    }
    if (answer.length() < 24) {
      SrLog.debug("readMobileCardInfo result.length() < 24");
      return "-1";
    }
    return answer.substring(0, answer.length() - 4);
  }

  /**
   * Reads 10 bytes of EF 2F02 with class A0 commands; if the reply is under 20 characters it
   * power-cycles the card and retries with class 00 commands via readMobileCardSnFallback,
   * returning "-2" when power-on fails.
   */
  public String readMobileCardSn() {
    SrLog.debug("readMobileCardSN");
    String sn = "";
    String[] apduArray = {
            "A0A40000023F00",
            "A0A40000022F02",
            "A0C000000F",
            "A0B000000A"
    };
    // Only the final READ BINARY reply is kept; the select and GET RESPONSE replies are discarded.
    for (int i = 0; i < 4; i++) {
      sn = sendApdu(apduArray[i]);
    }

    if (sn == null) {
      SrLog.debug("readMobileCardSN result == null");
      return "-4";
    }
    // Power-cycling resets the card's selection before the fallback starts its own select.
    if (sn.length() < 20) {
      cardReader.cardPowerOff();
      SrLog.debug("readMobileCardSN result.length() < 20");

      if (!cardReader.cardPowerOn()) {
        return "-2";
      }
      sn = readMobileCardSnFallback();
    } else {
      sn = sn.substring(0, 20);
    }
    return sn;
  }

  /**
   * Selects EF 2F02 with class 00, where P2 0C asks for no response data, and reads 8 bytes,
   * returning the 16 data characters, or "-1" when the reply is under 20 characters.
   */
  public final String readMobileCardSnFallback() {
    SrLog.debug("readMobileCardSN_hb");
    String sn = sendApdu("00A4000C022F02");
    sn = sendApdu("00B0000008");

    if (sn == null) {
      SrLog.debug("readMobileCardSN_hb result == null");
      return "-4";
    }
    if (sn.length() < 20) {
      SrLog.debug("readMobileCardSN_hb result.length() < 20");
      return "-1";
    } else {
      sn = sn.substring(0, 16);
    }
    return sn;
  }
}
