/*
 * Drives a card reader by framed commands: each operation builds a Frame with a command in its
 * data, a payload and a checksum trailer, sends it through CardChannel and picks fields out of the
 * response payload. Identity card reads run asynchronously: startIdentityRead fills the reader
 * settings with an encrypted token from encryptData, then starts NfcIdCardReader, which uses
 * readInfo, authId and openId for device I/O and ends in readIDSuccess or handlerError. Both
 * callbacks power off the field, stop the search, record the outcome, post a Message to the
 * handler and notify lock. readIdCard waits on that lock for up to 15 seconds.
 */
package com.renletro.card;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.renletro.bluetooth.DeviceInfo;
import com.renletro.bluetooth.ReaderSettings;
import com.renletro.bluetooth.SdkSession;
import com.renletro.bluetooth.SrLog;
import com.renletro.bluetooth.Tools;
import com.renletro.card2.CardCallback;
import com.renletro.card2.NfcIdCardReader;
import com.renletro.card2.SimCardManager;
import com.renletro.codec.ByteEncoder;
import com.renletro.codec.ByteParser;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.idcard.HexUtil;
import com.renletro.reader.DesUtil;
import com.renletro.reader.Frame;
import com.renletro.reader.IDecodeIDServerListener;
import com.renletro.reader.xgdmpos.data.IDReaderTrans;
import com.garsavan.NfcReader;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements CardCallback so that NfcIdCardReader and IDReaderTrans, both built with this
 * instance, can reach the device, the settings and the result callbacks.
 */
public class CardDevice implements CardCallback {

    /**
     * Every frame sent by this class goes through this channel, which is built from managerInfo.
     */
    public CardChannel channel;
    public NfcIdCardReader sdkReader;
    public IDReaderTrans idReaderTrans;
    public NfcReader nfcReader;
    public Context context;
    public Handler handler;
    public ReaderSettings managerInfo;
    /**
     * Monitor shared by readIdCard, which waits on it, and by readIDSuccess and handlerError,
     * which each notify it once they have recorded a result.
     */
    public Object lock = new Object();
    /**
     * Set by readIDSuccess. readIdCard clears it before each read and replaces it with an empty
     * card when no card arrived.
     */
    public IdentityCardZ idCard;
    /**
     * Error code stored by handlerError; readIdCard resets it to 0, and 0 there means no error has
     * been reported yet.
     */
    public int resultCode;
    /**
     * Error descriptions from DeviceInfo, looked up with the int error code, which is boxed to an
     * Integer key.
     */
    public Map errorMessages;
    /**
     * Read progress from 0 to 100; it only rises through updateProgress and is reset only by
     * startIdentityRead.
     */
    public int progress;
    /**
     * When true, readIDSuccess posts the reader's result text as the message object instead of the
     * IdentityCardZ.
     */
    public boolean stringResult = false;

    /**
     * A null handler or context leaves that field null; with no handler, results are still stored
     * and notified but no Message is posted.
     */
    public CardDevice(Handler handler, Context context, ReaderSettings managerInfo) {
        if (handler != null) {
            this.handler = handler;
        }
        if (context != null) {
            this.context = context;
        }
        this.managerInfo = managerInfo;
        initComponents();
    }

    /**
     * Runs after managerInfo is assigned because CardChannel is built from it; the reader objects
     * get this instance as their callback.
     */
    public final void initComponents() {
        channel = new CardChannel(managerInfo);
        sdkReader = new NfcIdCardReader(this);
        nfcReader = new NfcReader();
        idReaderTrans = new IDReaderTrans(this);

        loadErrorMessages();
    }

    @Override
    public ReaderSettings getManagerInfo() {
        return managerInfo;
    }

    @Override
    public Context getmContext() {
        return context;
    }

    @Override
    public void readIDSuccess(IdentityCardZ idCard) {
        powerOffContactless();
        stopSearch();

        this.idCard = idCard;
        if (this.handler != null) {
            // The message has what, arg1 and arg2 all 0, which handlers can use to tell success
            // from handlerError messages, whose what is the error code.
            Message msg = this
                    .handler
                    .obtainMessage(
                            0,
                            0,
                            0,
                            stringResult ? this
                                    .getResultMessage() : idCard);
            msg.sendToTarget();
        }

        // Progress reaches 100 before the notify so that a waiting readIdCard sees the finished
        // state.
        updateProgress(100);
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Keeps the maximum value seen: with progress at 10, updateProgress(5) leaves 10 and
     * updateProgress(100) sets 100.
     */
    public final void updateProgress(int value) {
        if (value > progress) {
            progress = value;
        }
    }

    public String getResultMessage() {
        return sdkReader.getResultMessage();
    }

    /**
     * Any exception in cleanup or posting is logged and swallowed; if it happens before the
     * notify, a waiting readIdCard runs out its 15-second timeout instead of waking early.
     */
    @Override
    public void handlerError(int errorCode) {
        try {
            powerOffContactless();
            stopSearch();

            resultCode = errorCode;
            // A code with no entry gives a null description, and the message is still posted with
            // a null object.
            String errDesc = (String) errorMessages.get(errorCode);
            if (errDesc == null) {
                errDesc = (String) errorMessages.get(errorCode);
            }
            if (handler != null) {
                // The error code is passed as what, arg1 and arg2, and the description as the
                // object.
                Message msg = handler.obtainMessage(errorCode, errorCode,
                        errorCode, errDesc);
                msg.sendToTarget();
            }

            synchronized (lock) {
                lock.notify();
            }
        } catch (Exception e) {
            SrLog.exception("", "handlerError exce", e);
        }
    }

    /**
     * Passes the request to NfcReader with idReaderTrans as its transport and returns the reply
     * unchanged.
     */
    @Override
    public byte[] readInfo(byte[] request) {
        return nfcReader.readInfo(idReaderTrans, request);
    }

    /**
     * The auth flag on idReaderTrans is set only while NfcReader.authId runs and is cleared before
     * the reply is returned.
     */
    @Override
    public byte[] authId(byte[] request) {
        idReaderTrans.setAuth(true);
        byte[] ret = nfcReader.authId(idReaderTrans, request);
        idReaderTrans.setAuth(false);
        return ret;
    }

    /**
     * Returns null, without calling NfcReader, when no card answers the search or when powering on
     * the contactless field fails.
     */
    @Override
    public byte[] openId() {
        if (!isCardPresent()) {
            return null;
        }
        if (!powerOnContactless()) {
            return null;
        }
        return nfcReader.openId(idReaderTrans);
    }

    // 上电射频
    public boolean powerOnContactless() {
        // Uses flag 0x04, the same value isCardPresent searches with.
        return powerOn((byte) 0x04);
    }

    // 下电射频
    public void powerOffContactless() {
        powerOff((byte) 0x04);
    }

    public void setListener(IDecodeIDServerListener listener) {
        sdkReader.setServerListener(listener);
    }

    public void setStringResult(boolean stringResult) {
        this.stringResult = stringResult;
    }

    // 关闭读身份证
    public void stopSearch() {

        // Sends the D1 D2 command with a one-byte payload; the response is ignored and errors are
        // only logged, so both result callbacks can call this without risk of an exception.
        Frame frame = new Frame();
        frame.setData(new byte[]{(byte) 0xD1, (byte) 0xD2});
        frame.setPayload(new byte[]{0x07});
        frame.setTrailer(frame.checksum());
        try {
            sendCommand(frame);
        } catch (Exception e) {
            SrLog.exception("", "stopSearchCard err", e);
        }
    }

    /**
     * The one path to the device for every command here; callers that check the result treat null
     * as no response.
     */
    public Frame sendCommand(Frame frame) {
        return channel.send(frame);
    }

    /**
     * Reports the channel's state unchanged; refresh calls this and discards the value.
     */
    public final int getState() {
        return channel.getState();
    }

    /**
     * Starts a search with flag 0x02 and discards the returned payload.
     */
    public void startCardSearch() {
        startSearch((byte) 0x02);
    }

    /**
     * Sends the D1 D1 command whose payload starts with the given flag, and returns a copy of the
     * response payload, or null when there is no response or sending throws.
     */
    public final byte[] startSearch(byte flag) {
        byte[] ret = null;
        try {

            Frame frame = new Frame();
            frame.setData(new byte[]{(byte) 0xD1, (byte) 0xD1});
            frame.setPayload(flag, (byte) 0x00, (byte) 0x0E, (byte) 0x00, (byte) 0x06);

            frame.setTrailer(frame.checksum());
            Frame response = sendCommand(frame);
            if (response != null) {
                int length = response.getPayload().length;
                ret = new byte[length];
                System.arraycopy(response.getPayload(), 0, ret, 0, length);
            }
        } catch (Exception e) {
            SrLog.exception("", "startSearchCard err", e);
        }
        return ret;
    }

    /**
     * Starts reading an identity card; the result is delivered through
     * readIDSuccess or handlerError.
     */
    public void startIdentityRead() {
        // Progress is reset here so that the step to 10 below and the final 100 take effect for
        // this read.
        progress = 0;
        managerInfo.setReaderType("MPOS");
        managerInfo.setReadMode(1);
        managerInfo.setDeviceId(DeviceInfo.INSTANCE.getDeviceId(context));
        JSONObject mposData = new JSONObject();
        Date currentDate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("");
        // The configured auth key with the formatted current time appended; the same currentDate
        // is formatted again below, so the time in the token matches the time appended to the
        // cypher.
        String authKey = SdkSession.getInstance().getConfig()
                .getAuthKey()
                + formatter.format(currentDate);

        byte[] mposCypher = null;
        try {
            // A null result or any exception reports -10130 through handlerError and returns
            // before the read starts, so readIdCard finds a nonzero resultCode and does not wait.
            mposCypher = encryptData(authKey.getBytes());
            if (mposCypher == null) {
                SrLog.error("", "mposCypher null");
                handlerError(-10130);
                return;
            }
            mposData.put("mpos_cypher",
                    ByteEncoder.encode(mposCypher) + Tools.encode(formatter.format(currentDate)));
        } catch (Exception e) {
            SrLog.exception("", e);
            handlerError(-10130);
            return;
        }
        // The extras are stored before startIdRead so that the settings are complete when the read
        // begins.
        managerInfo.setExtras(mposData);

        updateProgress(10);

        // Returns at once; the outcome comes later through readIDSuccess or handlerError.
        sdkReader.startIdRead();
    }

    /**
     * Starts an identity card read and waits up to 15 seconds for the result.
     */
    public IdentityCardZ readIdCard() {
        // Cleared first so that a card or error left from an earlier read is not mistaken for this
        // one.
        this.idCard = null;
        this.resultCode = 0;
        startIdentityRead();
        synchronized (lock) {
            try {
                // A result that came before this wait (an early failure) has already notified.
                if (this.idCard == null && this.resultCode == 0) {
                    // After a timeout both fields stay unchanged, which the code below reports as
                    // -99.
                    lock.wait(15000L);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A card with an avatar is returned as is. No card gives a new empty card whose resCode is
        // the reported error, or -99 on timeout. A card without an avatar and no error gets -8.
        IdentityCardZ card = this.idCard;
        if (card != null && card.avatar != null) {
            return card;
        }
        if (card == null) {
            card = new IdentityCardZ();
            this.idCard = card;
            if (resultCode == 0) {
                resultCode = -99;
            }
        } else if (resultCode == 0) {
            resultCode = -8;
        }
        card.resCode = resultCode;
        return this.idCard;
    }

    /**
     * The first four bytes of the result come from ByteParser.toBytes applied to the unpadded
     * length, followed by the device reply minus its first three bytes.
     */
    public byte[] encryptData(byte[] data) {
        byte[] ret = null;
        try {
            byte[] lengthBytes = ByteParser.toBytes(data.length, true);
            // Pads with zeros up to the next multiple of 16: 20 bytes become 20 - 4 + 16 = 32.
            // Lengths that are already multiples of 16 are kept as they are.
            if (data.length % 16 != 0) {
                byte[] unpadded = data;
                data = new byte[unpadded.length - unpadded.length % 16 + 16];
                Arrays.fill(data, (byte) 0);
                System.arraycopy(unpadded, 0, data, 0, unpadded.length);
            }

            Frame frame = new Frame();
            frame.setData(new byte[]{});
            // A 22-byte header comes before the data. Bytes 0 to 3 select the operation, with 0x00
            // first here and 0x01 in decryptData, bytes 4 to 19 stay zero, and bytes 20 and 21
            // hold the padded length. A 32-byte input gives a 54-byte payload.
            byte[] payload = new byte[22 + data.length];
            payload[0] = (byte) 0x00;
            payload[1] = (byte) 0x00;
            payload[2] = (byte) 0x02;
            payload[3] = (byte) 0x03;

            System.arraycopy(HexUtil.toBytes(data.length, 2),
                    0, payload, 20, 2);
            System.arraycopy(data, 0, payload, 22, data.length);

            frame.setPayload(payload);
            frame.setTrailer(frame.checksum());

            Frame response = sendCommand(frame);
            if (response != null && response.getPayload() != null) {
                int respLen = response.getPayload().length;
                // For a 35-byte reply the result is 36 bytes: 4 length bytes and then reply bytes
                // 3 to 34. This gives respLen - 3 + 4 = respLen + 1.
                ret = new byte[respLen + 1];
                System.arraycopy(lengthBytes, 0, ret, 0, 4);

                System.arraycopy(response.getPayload(), 3, ret, 4, respLen - 3);
            }
        } catch (Exception e) {
            SrLog.exception("", "generateEncryptData err", e);
        }
        return ret;
    }

    /**
     * Uses the same header as encryptData with 0x01 in byte 0, but does no padding, so the caller
     * must pass a block-sized input. A null response throws inside the try, which returns null.
     */
    public byte[] decryptData(byte[] data) {
        byte[] ret = null;
        try {
            Frame frame = new Frame();
            frame.setData(new byte[]{});
            byte[] payload = new byte[22 + data.length];
            payload[0] = (byte) 0x01;
            payload[1] = (byte) 0x00;
            payload[2] = (byte) 0x02;
            payload[3] = (byte) 0x03;
            System.arraycopy(HexUtil.toBytes(data.length, 2),
                    0, payload, 20, 2);
            System.arraycopy(data, 0, payload, 22, data.length);

            frame.setPayload(payload);
            frame.setTrailer(frame.checksum());

            Frame response = sendCommand(frame);
            int respLen = response.getPayload().length;
            ret = new byte[respLen - 3];
            System.arraycopy(response.getPayload(), 3, ret, 0, respLen - 3);
        } catch (Exception e) {
            SrLog.exception("", "generateDecryptData err", e);
        }
        return ret;
    }

    /**
     * Modify the working key
     *
     * @return true if the key was modified, false otherwise
     */
    public boolean updateWorkKey(byte[] oldKey, byte[] newKey) {
        // A null or empty old key returns false before anything is sent.
        boolean ret = false;
        if (oldKey == null || oldKey.length < 1) {
            return ret;
        }

        try {

            Frame frame = new Frame();
            frame.setData(new byte[]{});
            // Layout: four header bytes, then at byte 4 the first byte HexUtil.hexToBytes gives
            // for the decimal text of oldKey.length, then the old key, a 0x04 marker and the new
            // key. Two 16-byte keys give 38 bytes with the marker at 21.
            byte[] payload = new byte[6 + oldKey.length + newKey.length];
            payload[0] = 0x03;
            payload[1] = 0x01;
            payload[2] = 0x02;
            payload[3] = 0x00;
            payload[4] = HexUtil.hexToBytes(oldKey.length
                    + "")[0];
            System.arraycopy(oldKey, 0, payload, 5, oldKey.length);
            payload[oldKey.length + 5] = 0x04;
            System.arraycopy(newKey, 0, payload, oldKey.length + 6,
                    newKey.length);
            frame.setPayload(payload);
            frame.setTrailer(frame.checksum());

            Frame response = sendCommand(frame);
            // Success only when the first response byte is 0x00; a null response or null newKey
            // throws and is caught, giving false.
            if (response.getPayload() != null
                    && response.getPayload()[0] == 0x00) {
                ret = true;
            }

        } catch (Exception e) {
            SrLog.exception("", "updateWorkKey err", e);
        }
        return ret;
    }

    /**
     * Encrypts the given key and sends it to the device.
     *
     * @return true if the device accepted the key
     */
    public boolean loadKey(byte[] key) {
        // Keys that are null or shorter than 16 bytes return false with nothing sent.
        boolean ret = false;
        if (key != null && key.length >= 16) {
            try {
                byte[] encrypted = DesUtil.encrypt(HexUtil.hexToBytes(""), key, 0, key.length);
                Frame frame = new Frame();
                frame.setData(new byte[]{(byte) 0xF1, (byte) 0xF1});
                // The payload is fixed at 20 bytes, leaving 16 bytes for the cipher text at offset
                // 4. Longer output makes the copy throw, and the catch leaves the result false.
                byte[] payload = new byte[20];
                payload[0] = 0x03;
                payload[1] = 0x01;
                System.arraycopy(HexUtil.toBytes(encrypted.length, 2), 0, payload, 2, 2);
                System.arraycopy(encrypted, 0, payload, 4, encrypted.length);
                frame.setPayload(payload);
                frame.setTrailer(frame.checksum());

                Frame response = sendCommand(frame);
                if (response.getPayload() != null
                        && response.getPayload()[0] == 0x00) {
                    ret = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Payload: the dataType byte, a two-byte APDU length, then the APDU; a 10-byte APDU gives 13
     * bytes. On a first response byte of 0x00 the result is the payload after its first three
     * bytes; any other status logs both frames and returns null.
     */
    public byte[] transmit(byte[] apdu, byte dataType) {
        Frame frame = new Frame();
        frame.setData(new byte[]{(byte) 0xE1, (byte) 0x05});
        byte[] payload = new byte[3 + apdu.length];
        payload[0] = dataType;
        System.arraycopy(HexUtil.toBytes(apdu.length, 2), 0,
                payload, 1, 2);
        System.arraycopy(apdu, 0, payload, 3, apdu.length);
        frame.setPayload(payload);
        frame.setTrailer(frame.checksum());

        byte[] resultData = null;
        try {
            // The encoded request is kept as hex only for the failure log.
            String sendFrame = HexUtil.toHexString(frame.encode(), 0, 0, frame.encode().length);
            Frame resFrame = sendCommand(frame);
            if (resFrame.getPayload()[0] == 0x00) {
                SrLog.info("", "CardTransmit success");

                int respLen = resFrame.getPayload().length - 3;

                resultData = new byte[respLen];
                System.arraycopy(resFrame.getPayload(), 3, resultData, 0,
                        respLen);
            } else {
                if (resFrame.encode() != null) {
                    SrLog.error("", "CardTransmit fail send: " + sendFrame + "\n"
                            + " recive: " + HexUtil.toHexString(resFrame.encode(), 0, 0, resFrame.encode().length));
                } else {
                    SrLog.error("", "CardTransmit fail send: " + sendFrame + "\n"
                            + " recive: null");
                }
            }
        } catch (Exception e) {
            SrLog.exception("", "cardTransmit err", e);
        }
        return resultData;
    }

    /**
     * Fixed type 0x06 with the APDU followed by 0x00, 0x05 and five more bytes, so the payload is
     * 10 bytes longer than the APDU.
     */
    public byte[] transmitAuthId(byte[] apdu) {
        Frame frame = new Frame();
        frame.setData(new byte[]{(byte) 0xE1, (byte) 0x05});
        byte[] payload = new byte[10 + apdu.length];
        payload[0] = 0x06;
        System.arraycopy(HexUtil.toBytes(apdu.length, 2), 0,
                payload, 1, 2);
        System.arraycopy(apdu, 0, payload, 3, apdu.length);
        payload[apdu.length + 3] = 0x00;
        payload[apdu.length + 4] = 0x05;
        System.arraycopy(HexUtil.hexToBytes(""), 0, payload, apdu.length + 5, 5);
        frame.setPayload(payload);
        frame.setTrailer(frame.checksum());

        byte[] resultData = null;
        try {
            String sendFrame = HexUtil.toHexString(frame.encode(), 0, 0, frame.encode().length);
            Frame resFrame = sendCommand(frame);
            if (resFrame.getPayload()[0] == 0x00) {
                SrLog.info("", "CardTransmit success");

                // Unlike transmit, only the status byte is stripped, so the result keeps every
                // response byte after the first.
                int respLen = resFrame.getPayload().length - 1;

                resultData = new byte[respLen];
                System.arraycopy(resFrame.getPayload(), 1, resultData, 0,
                        respLen);
                SrLog.debug("", HexUtil.toHexString(resultData, 0, 0, respLen));
            } else {
                if (resFrame.encode() != null) {
                    SrLog.error("", "CardTransmit fail send: " + sendFrame + "\n"
                            + " recive: " + HexUtil.toHexString(resFrame.encode(), 0, 0, resFrame.encode().length));
                } else {
                    SrLog.error("", "CardTransmit fail send: " + sendFrame + "\n"
                            + " recive: null");
                }
            }
        } catch (Exception e) {
            SrLog.exception("", "rfCardTransmitAuthid err", e);
        }
        return resultData;
    }

    /**
     * Only polls the channel state and discards it.
     */
    public void refresh() {
        getState();
    }

    public boolean powerOnDefault() {
        return powerOn((byte) 0x00);
    }

    /**
     * Payload is the flag, four zero bytes and 0x01. Returns true only for a non-null response
     * whose first byte is 0x00; no response, another status or any exception gives false.
     */
    public final boolean powerOn(byte flag) {
        try {
            Frame frame = new Frame();
            frame.setData(new byte[]{(byte) 0xE1, (byte) 0x03});
            byte[] payload = new byte[6];
            payload[0] = flag;
            payload[1] = 0x00;
            payload[5] = 0x01;
            frame.setPayload(payload);

            frame.setTrailer(frame.checksum());

            Frame response = sendCommand(frame);
            if (response != null && response.getPayload()[0] == 0x00) {
                SrLog.info("", "cardPowerOn success");
                return true;
            } else {
                SrLog.error("", "cardPowerOn fail");
                return false;
            }
        } catch (Exception e) {
            SrLog.exception("", "cardPowerOn err", e);
            return false;
        }
    }

    /**
     * Flag 0x00 is the default slot, as opposed to 0x04 for the contactless field.
     */
    public void powerOffDefault() {
        powerOff((byte) 0x00);
    }

    /**
     * Sends E1 04 with the flag as the only payload byte; the response is ignored and errors are
     * only logged.
     */
    public final void powerOff(byte flag) {
        Frame frame = new Frame();
        frame.setData(new byte[]{(byte) 0xE1, (byte) 0x04});
        frame.setPayload(new byte[]{flag});
        frame.setTrailer(frame.checksum());
        try {
            sendCommand(frame);
        } catch (Exception e) {
            SrLog.error("", "cardPowerOff err");
        }
    }

    /**
     * Type 0x00 sends the APDU without the secure type used by transmitSecure.
     */
    public byte[] transmitPlain(byte[] apduBuffer) {
        return transmit(apduBuffer, (byte) 0x00);
    }

    /**
     * Type 0x06 is the same type byte that transmitAuthId uses.
     */
    public byte[] transmitSecure(byte[] apduBuffer) {
        return transmit(apduBuffer, (byte) 0x06);
    }

    /**
     * Replaces the map with a new one from DeviceInfo each time it is called.
     */
    public final void loadErrorMessages() {
        errorMessages = DeviceInfo.getErrorMessages();
    }

    /**
     * read magnetic
     *
     * @return Card number and expiration time connected with =, "-2" for an
     * unexpected card type, "-99" if reading failed.
     */
    public String readMagneticCard() {
        // Uses the same D1 D1 command as startSearch, with 0x01 as the flag byte.
        Frame frame = new Frame();
        frame.setData(new byte[]{(byte) 0xD1, (byte) 0xD1});
        frame.setPayload((byte) 0x01, (byte) 0x00, (byte) 0x1E,
                (byte) 0x00, (byte) 0x01);
        frame.setTrailer(frame.checksum());

        try {
            Frame response = sendCommand(frame);
            if (response != null) {
                int length = response.getPayload().length;
                byte[] data = new byte[length];
                if (length > 0) {
                    System.arraycopy(response.getPayload(), 0, data, 0, length);
                    // For type byte 1 or 33, bytes 1 to 19 hold the card number and bytes 45 to 48
                    // (1 + 19 + 25) hold the expiry. A payload shorter than 49 bytes throws and
                    // ends as "-99".
                    if (data[0] == 1 || data[0] == 33) {
                        byte[] cardNoBts = new byte[19];
                        System.arraycopy(data, 1, cardNoBts, 0, 19);
                        String cardNo = new String(cardNoBts);

                        byte[] validBts = new byte[4];
                        System.arraycopy(data, 1 + 19 + 25, validBts, 0, 4);

                        String valid = new String(validBts);
                        return cardNo + '=' + valid;
                    } else {
                        return "-2";
                    }
                }

            }
        } catch (Exception e) {
            SrLog.exception("", "readBankMagneticCard err", e);
        }

        return "-99";
    }

    /**
     * "-2" means no card answered the search and "-3" means power-on failed; otherwise the read is
     * left to SimCardManager.
     */
    public String readBankCard() {
        if (!isCardPresent()) {
            return "-2";
        }
        if (!powerOnContactless()) {
            return "-3";
        }
        return new SimCardManager(idReaderTrans).readBankCardNum();
    }

    /**
     * Sends the four APDUs in order through decryptHex. Any reply that is null, empty or not
     * ending in the 9000 status word stops the loop with an empty result.
     */
    public final String readCardNumber() {
        SrLog.debug("readBankCardNum");
        String[] bankCardDataApdu = {"", "", "", ""};

        String answer = "";
        for (int i = 0; i < bankCardDataApdu.length; i++) {

            answer = decryptHex(bankCardDataApdu[i]);
            if (answer == null || answer.equals("") || !answer.substring(answer.length() - 4, answer.length()).equals("9000")) {
                answer = "";
                break;
            }

            // The second reply supplies data for the third APDU. Its byte 5 is a length, and hex
            // characters 10 to 12 + 2 × length cover byte 5 and that many following bytes. A
            // length of 8 takes characters 10 to 27, which is 9 bytes.
            if (i == 1) {
                byte[] resp = HexUtil.hexToBytes(answer);
                byte msgLen = resp[5];
                byte[] lengthByte = {msgLen};
                int lengthInteger = ByteParser.toInt(true, 0, 1, lengthByte);
                String selectData = answer.substring(10, 12 + lengthInteger * 2);
                bankCardDataApdu[i + 1] = bankCardDataApdu[i + 1] + selectData;
            }
        }
        // Only replies longer than 20 hex characters are parsed as TLV after the status word is
        // removed; shorter replies are returned unchanged.
        if (answer.length() > 20) {
            List bankInfo = SimCardManager.parseTlvList(answer
                    .substring(0, answer.length() - 4));
            Map cardInfo = SimCardManager
                    .parseTlvMap(((String[]) bankInfo.get(0))[2]);
            answer = (String) cardInfo.get("") + "=" + (String) cardInfo.get("");
            answer = answer.replace("", "");
        }
        return answer;

    }

    /**
     * Converts the hex APDU to bytes, sends it with transmitSecure and returns the reply as hex,
     * or null when sending throws or gives no reply.
     */
    public final String decryptHex(String apduHex) {
        String trsData = apduHex.toUpperCase();
        SrLog.debug("" + trsData);

        byte[] apdu = HexUtil.hexToBytes(trsData);
        byte[] resultBuf;
        try {
            resultBuf = transmitSecure(apdu);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


        if (resultBuf == null) {
            return null;
        }

        String result = HexUtil.toHexString(resultBuf, 0, 0, resultBuf.length);
        SrLog.info("result:" + result);
        return result;
    }

    /**
     * 获取设备信息
     *
     * @param deviceInfo 接收设备信息的缓冲区
     * @return 0成功，-1失败
     */
    public int readDeviceInfo(byte[][] deviceInfo) {
        // The frame has empty data and no payload set. sendCommand is outside any try here, so
        // channel exceptions reach the caller.
        Frame frame = new Frame();
        frame.setData(new byte[]{});
        frame.setTrailer(frame.checksum());

        Frame response = sendCommand(frame);
        // The 14 fields are 1, 1, 16, 20, 20, 20, 64, 2, 20, 16, 1, 1, 1 and 1 bytes long, 184 in
        // total. deviceInfo must hold 14 arrays at least this long, and a copy failure is logged
        // while 0 is still returned.
        if (response != null && response.getPayload().length >= 184) {

            try {
                byte[] data = response.getPayload();
                int offset = 0;
                System.arraycopy(data, offset, deviceInfo[0], 0, 1);
                offset += 1;
                System.arraycopy(data, offset, deviceInfo[1], 0, 1);
                offset += 1;
                System.arraycopy(data, offset, deviceInfo[2], 0, 16);
                offset += 16;
                System.arraycopy(data, offset, deviceInfo[3], 0, 20);
                offset += 20;
                System.arraycopy(data, offset, deviceInfo[4], 0, 20);
                offset += 20;
                System.arraycopy(data, offset, deviceInfo[5], 0, 20);
                offset += 20;
                System.arraycopy(data, offset, deviceInfo[6], 0, 64);
                offset += 64;
                System.arraycopy(data, offset, deviceInfo[7], 0, 2);
                offset += 2;
                System.arraycopy(data, offset, deviceInfo[8], 0, 20);
                offset += 20;
                System.arraycopy(data, offset, deviceInfo[9], 0, 16);
                offset += 16;
                System.arraycopy(data, offset, deviceInfo[10], 0, 1);
                offset += 1;
                System.arraycopy(data, offset, deviceInfo[11], 0, 1);
                offset += 1;
                System.arraycopy(data, offset, deviceInfo[12], 0, 1);
                offset += 1;
                System.arraycopy(data, offset, deviceInfo[13], 0, 1);
            } catch (Exception e) {
                SrLog.exception("", "已捕抓的异常", e);
            }

            SrLog.info("", "readDeviceInfo data:" + HexUtil.toHexString(response.getPayload(), 0, 0, response.getPayload().length));

            return 0;
        } else {
            return -1;
        }
    }

    public boolean isCardPresent() {
        // A card counts as present only when the first byte of the search reply echoes the 0x04
        // flag.
        byte[] response = startSearch((byte) 0x04);
        return response != null && response[0] == 0x04;
    }

    /**
     * Passes the result text to the channel, which maps it to a code.
     */
    public int lookupCode(String result) {
        return channel.queryCode(result);
    }

    /**
     * A 531-byte payload: 0x01, the record number as one byte so that 300 becomes 44, zeros at 2
     * to 16, the length 512 at 17 and 18, and the data from 19. Shorter data is zero-padded,
     * longer data throws and gives false.
     */
    public boolean writeRecord(byte[] data, int recordNumber) {
        boolean ret = false;
        try {
            Frame frame = new Frame();
            frame.setData(new byte[]{(byte) 0xC1, (byte) 0xD4});
            byte[] payload = new byte[19 + 512];
            byte[] fileLenByte = HexUtil.toBytes(
                    512, 2);
            payload[0] = (byte) 0x01;
            payload[1] = (byte) recordNumber;
            System.arraycopy(fileLenByte, 0, payload, 17, 2);
            System.arraycopy(data, 0, payload, 19, data.length);

            frame.setPayload(payload);
            frame.setTrailer(frame.checksum());

            Frame response = sendCommand(frame);
            if (response.getPayload() != null
                    && response.getPayload()[0] == 0x00) {
                ret = true;
            }
        } catch (Exception e) {
            SrLog.exception("", "writeRecordData err", e);
        }
        return ret;
    }

    /**
     * Copies 512 bytes from response offset 4. A null response returns the zero-filled buffer, not
     * null, while a short payload throws and returns null.
     */
    public byte[] readRecord(int recordNumber) {
        byte[] buff = new byte[512];
        try {
            Frame frame = new Frame();
            frame.setData(new byte[]{(byte) 0xC1, (byte) 0xD3});
            byte[] payload = new byte[17];

            payload[0] = (byte) 0x02;
            payload[1] = (byte) recordNumber;

            frame.setPayload(payload);
            frame.setTrailer(frame.checksum());

            Frame response = sendCommand(frame);
            if (response != null) {
                System.arraycopy(response.getPayload(), 4, buff, 0,
                        512);
            }
        } catch (Exception e) {
            SrLog.exception("", "readRecordData err", e);
            return null;
        }
        return buff;
    }
}
