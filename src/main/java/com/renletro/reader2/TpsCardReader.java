/*
 * Drives a vendor smart-card reader library to read and write SIM card data, but only on devices
 * whose model is TPS900. The constructor creates the reader and its TelpoReader helper only on
 * that model; on other models, or when the library classes or native code cannot load, both fields
 * stay null. connect opens the reader on an AsyncTask, and a successful open sets the slot mode
 * and notifies the listener. Card operations power on through setMode plus iccPowerOn, give this
 * reader to a new SimCardManager, then power off, returning "-2" when power-on fails; close drops
 * the listener and closes the reader.
 */
package com.renletro.reader2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.renletro.bluetooth.SrLog;
import com.renletro.card2.CardReader;
import com.renletro.card2.SimCardManager;
import com.renletro.icardreader.model.ICCardInfo;
import com.telpo.tps550.api.TelpoException;
import com.telpo.tps550.api.reader.SmartCardReader;

import sunrise.wangpos.IRegisterICCardLister;

public class TpsCardReader implements CardReader {
    public SmartCardReader cardReader;
    public Context context;
    public TelpoReader helper;
    public IRegisterICCardLister listener;

    public TpsCardReader(Context context) {
        this.context = context;
        // On any other model cardReader and helper remain null, so the card methods that use them
        // throw NullPointerException.
        if (isTps900()) {
            try {
                cardReader = new SmartCardReader(context);
                helper = new TelpoReader(context);
            } catch (UnsatisfiedLinkError | NoClassDefFoundError t) {
                SrLog.debug("TPSPOSReader", t.getMessage());
            } catch (Throwable t) {
                SrLog.debug("TPSPOSReader", t.getMessage());
            }
        }

    }

    /**
     * 写IMSI号
     */
    public final int writeImsi(String imsi) {
        // Returns -2 on power-on failure and 0 on an exception. There is no cardPowerOff here; in
        // writeImsiAndSmsNo the next writeSms powers the card off in its finally block.
        try {
            if (cardPowerOn()) {
                return (new SimCardManager(this)).writeImsiWithoutRi(imsi);
            } else {
                return -2;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 写短信中心号码
     */
    public int writeSms(String telephone, byte disableWriteRi) {
        // Returns -2 on power-on failure and 0 on an exception; cardPowerOff runs in finally in
        // every case.
        int result;
        try {
            if (cardPowerOn()) {
                result = (new SimCardManager(this)).writeMsgNumberWithFlag(telephone, disableWriteRi);
            } else {
                result = -2;
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        } finally {
            cardPowerOff();
        }
        return result;

    }

    /**
     * 写号码
     */
    public boolean writeImsiAndSmsNo(String imsi, String smsNo) {
        SrLog.info("写入IMSI:" + imsi + ",smsNo:" + smsNo);
        if (writeImsi(imsi) == 1) {
            // The SMS number is written only after the IMSI write returned 1, and both must return
            // 1.
            return writeSms(smsNo, (byte) 0) == 1;
        }
        return false;
    }

    /**
     * AsyncTask.execute must be called from the main thread; the method returns true before the
     * open finishes, and readiness is reported only through the listener.
     */
    public boolean connect() {
        OpenReaderTask openReader = new OpenReaderTask();
        openReader.execute();
        return true;
    }

    @Override
    public boolean cardPowerOn() {
        try {
            // The slot mode is set again before every power-on, with the same arguments as after
            // open; a TelpoException makes power-on report false without calling iccPowerOn.
            helper.setMode(0, 0);
        } catch (TelpoException e) {
            e.printStackTrace();
            return false;
        }
        return cardReader.iccPowerOn();
    }

    @Override
    public void cardPowerOff() {
        cardReader.iccPowerOff();
    }

    public void setListener(IRegisterICCardLister listener) {
        this.listener = listener;

    }

    public ICCardInfo getCardInfo() {
        ICCardInfo cardInfo = new ICCardInfo();
        try {
            if (cardPowerOn()) {
                SimCardManager simCardManager = new SimCardManager(this);
                String imsi = simCardManager.queryImsi();
                String iccid = simCardManager.queryUsimNo();
                // An IMSI of "-1" marks the card as type "1", any other IMSI as type "0"; the
                // ICCID alone decides retCode, and a failed power-on leaves retCode "-2".
                cardInfo.CARDTYPE = "-1".equalsIgnoreCase(imsi) ? "1" : "0";
                if ("-1".equalsIgnoreCase(iccid)) {
                    cardInfo.retCode = ICCardInfo.RES_CARD_FAILED;
                    cardInfo.ICCID = "";
                } else {
                    cardInfo.retCode = ICCardInfo.RES_CARD_SUCCESS;
                    cardInfo.ICCID = iccid;
                }
            } else {
                cardInfo.retCode = "-2";
            }
        } catch (Exception e) {
            cardInfo.retCode = ICCardInfo.RES_CARD_FAILED;
            e.printStackTrace();
        } finally {
            cardPowerOff();
        }
        return cardInfo;
    }

    public String readCardNumber() {
        String cardInfo;
        if (cardPowerOn()) {
            SimCardManager simCardManager = new SimCardManager(this);
            // Each fallback runs only while the result is exactly "-1", so a "-2" or real data
            // from an earlier reader is kept.
            cardInfo = simCardManager.readMobileCardAllInfo();
            if (cardInfo.equals("-1")) {
                cardInfo = simCardManager.readMobileCardAllInfoXinjiang();
            }
            if (cardInfo.equals("-1")) {
                // 辽宁
                cardInfo = simCardManager.readMobileCardAllInfoLiaoning();
            }
            cardPowerOff();
        } else {
            cardInfo = "-2";
        }

        return cardInfo;
    }

    public String writeMobileCard(String data) {
        String cardInfo;
        if (cardPowerOn()) {
            cardInfo = (new SimCardManager(this)).writeMobileCard(data);
            cardPowerOff();
        } else {
            cardInfo = "-2";
        }
        return cardInfo;
    }

    /**
     * @return -2：表示卡上电失败 其他：卡数据
     */
    public String readMobileCardInfo() {
        String cardData;
        if (cardPowerOn()) {
            cardData = (new SimCardManager(this)).readMobileCardInfo();
            cardPowerOff();
        } else {
            cardData = "-2";
        }
        return cardData;
    }

    public String writeData(String data) {
        String cardInfo;
        if (cardPowerOn()) {
            cardInfo = (new SimCardManager(this)).writeMobileCard(data);
            cardPowerOff();
        } else {
            cardInfo = "-2";
        }
        return cardInfo;
    }

    public String readMobileCardSn() {
        String cardSn;
        if (cardPowerOn()) {
            cardSn = (new SimCardManager(this)).readMobileCardSn();
            cardPowerOff();
        } else {
            cardSn = "-2";
        }
        return cardSn;
    }

    public String writeCardData(String data) {
        String result;
        if (cardPowerOn()) {
            result = (new SimCardManager(this)).writeMobileCardSimple(data);
            cardPowerOff();
        } else {
            result = "-2";
        }
        return result;
    }

    public boolean isTps900() {
        String model = Build.MODEL;
        // Compares the model only, in upper case, so "tps900" and "TPS900" both match.
        if (model.toUpperCase().equals("TPS900")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public byte[] transmitCard(byte[] apdu) {
        return transmitApdu(apdu);
    }

    public byte[] transmitApdu(byte[] sendBuffer) {
        SrLog.info("TPSPOSReader", "sendAPDU2IC");
        // Logs each APDU send and returns the library's response as is.
        return cardReader.transmit(sendBuffer);
    }

    public int readIccid(byte[] iccid) {
        try {
            // Writes the ICCID's default-charset bytes into the caller's buffer from index 0;
            // returns 1 or 0 by card type, or -1 on failure, an unknown type, or a buffer too
            // short for arraycopy.
            ICCardInfo cardInfo = getCardInfo();

            if (cardInfo.retCode.equals("0")) {
                if (cardInfo.CARDTYPE.equals("1")) {
                    byte[] buffer = cardInfo.ICCID.getBytes();
                    System.arraycopy(buffer, 0, iccid, 0, buffer.length);
                    return 1;
                } else if (cardInfo.CARDTYPE.equals("0")) {
                    byte[] buffer = cardInfo.ICCID.getBytes();
                    System.arraycopy(buffer, 0, iccid, 0, buffer.length);
                    return 0;
                }
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public class OpenReaderTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        public Boolean doInBackground(Void... params) {
            // Runs on a worker thread, so the blocking open does not stall the caller.
            return cardReader.open();
        }

        @Override
        public void onPostExecute(Boolean open) {
            // onPostExecute runs on the main thread, so listener.ready() is delivered there.
            onOpenResult(open);
        }

        public void onOpenResult(Boolean open) {
            if (open) {
                try {
                    helper.setMode(0, 0); //设置卡槽模式
                    SrLog.info("TPSPOSReader", "tps ready");
                    // Reached only when both the open and the slot mode succeed. Without a
                    // listener (none set yet, or dropped by close) the result is ignored.
                    if (listener != null) {
                        listener.ready();
                    }
                } catch (TelpoException e) {
                    SrLog.error("TPSPOSReader", e.getMessage());
                }
            } else {
                SrLog.info("TPSPOSReader", "tps not ready");
            }
        }
    }

    public void close() {
        // The listener is cleared first, so an open still in progress finds it null and sends no
        // ready callback.
        this.listener = null;
        cardReader.close();
    }

}
