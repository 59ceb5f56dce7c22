/*
 * Drives a POS terminal's built-in card slot through PosCardManager to read and write SIM and bank
 * card data. openReader opens the manager, registers eventListener and starts card detection, and
 * a detected card reaches the IRegisterICCardLister through its ready() call. Each read or write
 * first powers the card on with a reset, then hands this object, as its CardReader, to a new
 * SimCardManager that does the card-level work, and then removes the card. Results come back as
 * codes: in most methods "-2" or -2 means power-on failed and "-1" or 0 an exception, and any
 * other value is the SimCardManager result passed through.
 */
package com.renletro.reader2;

import android.os.Build;
import android.os.Bundle;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.renletro.bluetooth.SrLog;
import com.renletro.card2.CardReader;
import com.renletro.card2.SimCardManager;
import com.renletro.icardreader.model.ICCardInfo;

import sunrise.wangpos.IRegisterICCardLister;

/**
 * POS卡底层接口类
 */

public class PosCardReader implements CardReader {
    /**
     * Set by the constructor and again by openReader. It stays null when the SDK class cannot
     * load, and transmitCard then returns null.
     */
    public PosCardManager cardManager;
    public String tag = getClass().getName();
    /**
     * Receives ready() from eventListener when a card is detected. It must be set through
     * setListener before a card is detected, because the callback calls it without a null check.
     */
    public IRegisterICCardLister listener;

    /**
     * 读取IMSI
     */
    public String readImsi() {
        // The finally block powers the card off on every path, including the "-2" return after a
        // failed power-on, while "-1" marks an exception thrown by the read.
        try {
            boolean isPowerOn = this.cardPowerOn();
            if (!isPowerOn) {
                return "-2";
            }
            SimCardManager simCardManager = new SimCardManager(this);
            return simCardManager.readCardImsi();
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        } finally {
            this.cardPowerOff();
        }
    }

    public String writeSmsNo(String smsNo) {
        // Power-off runs only on the normal path, and exceptions propagate to the caller.
        // writeSmsc and writeCardData follow the same pattern.
        boolean isPowerOn = this.cardPowerOn();
        if (!isPowerOn) {
            return "-2";
        }
        SimCardManager simCardManager = new SimCardManager(this);
        String retValue = simCardManager.writeMobileCard(smsNo);
        this.cardPowerOff();
        return retValue;
    }

    public String writeSmsc(String smscHex) {
        boolean isPowerOn = this.cardPowerOn();
        if (!isPowerOn) {
            return "-2";
        }
        SimCardManager simCardManager = new SimCardManager(this);
        String retValue = simCardManager.writeMobileCard(smscHex);
        this.cardPowerOff();
        return retValue;
    }

    public String writeCardData(String data) {
        boolean isPowerOn = this.cardPowerOn();
        if (!isPowerOn) {
            return "-2";
        }
        SimCardManager simCardManager = new SimCardManager(this);
        String retValue = simCardManager.writeCardData(data);
        this.cardPowerOff();
        return retValue;
    }

    /**
     * 读取银行卡号
     */
    public String readBankCardNum() {
        // On a failed power-on the result is ICCardInfo.RES_CARD_FAILED rather than "-2", and no
        // power-off is issued.
        boolean isPowerOn = this.cardPowerOn();
        String retValue;
        if (!isPowerOn) {
            retValue = ICCardInfo.RES_CARD_FAILED;
        } else {
            SimCardManager simCardManager = new SimCardManager(this);
            retValue = simCardManager.readBankCardNum();
            this.cardPowerOff();
        }
        return retValue;
    }


    /**
     * 是否P2000系列机型
     */
    public boolean isPos2000() {
        // Build.MODEL is compared ignoring case, so "p2000l" also matches, and any other model
        // returns false.
        String model = Build.MODEL;
        if (model.equalsIgnoreCase("P2000") || model.equalsIgnoreCase("P2000L")) {
            return true;
        }
        return false;
    }

    /**
     * 上电后不下电
     *
     * @return 1 成功，否则失败
     */
    public final int writeImsi(String imsi) {

        // No power-off follows, so after success the card stays powered for the next command, as
        // in writeImsiAndSmsNo. A failed power-on gives -2, and an exception is printed and
        // reported as 0.
        try {
            boolean isPowerOn = this.cardPowerOn();
            if (!isPowerOn) {
                return -2;
            }
            SimCardManager simCardManager = new SimCardManager(this);
            int retValue = simCardManager.writeImsiWithoutRi(imsi);
            return retValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * @return 1成功否则失败
     */
    public int writeSms(String smsNo, byte disableWriteRi) {
        // The finally block powers the card off after every outcome, including the -2 return. An
        // exception gives 0, and any other value is the result of writeMsgNumberWithFlag passed on
        // unchanged.
        try {
            boolean isPowerOn = this.cardPowerOn();
            if (!isPowerOn) {
                return -2;
            }
            SimCardManager simCardManager = new SimCardManager(this);
            int retValue = simCardManager.writeMsgNumberWithFlag(smsNo, disableWriteRi);
            return retValue;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.cardPowerOff();
        }
        return 0;
    }

    public boolean writeImsiAndSmsNo(String imsi, String smsNo) {
        // Success needs both steps to return exactly 1. Any other IMSI result returns false before
        // the SMS write, leaving the card as writeImsi left it, and the SMS write always passes 0
        // as disableWriteRi.
        SrLog.info("写入IMSI:" + imsi + ",smsNo:" + smsNo);
        int imsiResult = this.writeImsi(imsi);
        if (imsiResult != 1) {
            return false;
        }
        int smsResult = this.writeSms(smsNo, (byte) 0);
        return smsResult == 1;
    }

    public int readIccid(byte[] iccid) {
        // Only a retCode of "0" goes on. The ICCID's bytes, in the platform default charset, are
        // then copied into the caller's array from index 0, and the method returns 1 when CARDTYPE
        // is "1" (readCardInfo sets it when queryImsi gave "-1") or 0 when it is "0". Any other
        // case returns -1, as does any exception, including the one thrown when the array is
        // shorter than the ICCID bytes.
        try {
            ICCardInfo cardInfo = readCardInfo();
            if (cardInfo.retCode.equals("0")) {
                if (cardInfo.CARDTYPE.equals("1")) {
                    byte[] temp = cardInfo.ICCID.getBytes();
                    System.arraycopy(temp, 0, iccid, 0, temp.length);
                    return 1;
                } else if (cardInfo.CARDTYPE.equals("0")) {
                    byte[] temp = cardInfo.ICCID.getBytes();
                    System.arraycopy(temp, 0, iccid, 0, temp.length);
                    return 0;
                }
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public String readMsgNumber() {
        try {
            // As in readImsi, the power-off sits in finally and so also follows a failed power-on.
            boolean isPowerOn = this.cardPowerOn();
            if (!isPowerOn) {
                return "-2";
            }
            SimCardManager simCardManager = new SimCardManager(this);
            return simCardManager.readCardMsgNumber();

        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        } finally {
            this.cardPowerOff();
        }
    }

    public String readMobileCardInfo() {
        // Power-off is issued only after a successful power-on. readMobileCardSn has the same shape.
        boolean isPowerOn = this.cardPowerOn();
        String retValue;
        if (!isPowerOn) {
            retValue = "-2";
        } else {
            SimCardManager simCardManager = new SimCardManager(this);
            retValue = simCardManager.readMobileCardInfo();
            this.cardPowerOff();
        }
        return retValue;
    }

    public String readMobileCardSn() {
        boolean isPowerOn = this.cardPowerOn();
        String retValue;
        if (!isPowerOn) {
            retValue = "-2";
        } else {
            SimCardManager simCardManager = new SimCardManager(this);
            retValue = simCardManager.readMobileCardSn();
            this.cardPowerOff();
        }
        return retValue;
    }

    /**
     * @return 读取 SIM 卡所有信息
     */

    public String readAll() {
        boolean isPowerOn = this.cardPowerOn();
        String retValue;
        if (!isPowerOn) {
            retValue = "-2";
        } else {
            SimCardManager simCardManager = new SimCardManager(this);
            retValue = simCardManager.readMobileCardAllInfo();

            // The method falls back through two more readers, each tried only when the one before
            // returned "-1". So "-1" reaches the caller only when all three readers fail.
            if (retValue.equals("-1")) {
                retValue = simCardManager.readMobileCardAllInfoXinjiang();
            }
            if (retValue.equals("-1")) {
                retValue = simCardManager.readMobileCardAllInfoLiaoning();
            }
            this.cardPowerOff();
        }
        return retValue;
    }

    /**
     * 初始化读卡器
     */
    public boolean openReader() {
        try {
            // The default manager is fetched again, and closeReader then closes it and unregisters
            // eventListener before the new open and register.
            cardManager = PosCardManager.getDefault();
            if (cardManager == null) {
                return false;
            }
            closeReader();
            int readMode = 1;
            int retValue = cardManager.open(readMode, null);
            // Only an open result of 0 registers the listener and starts detection with
            // picccard-mode 1. Any other result falls through to false.
            if (retValue == 0) {
                cardManager.registerListener(eventListener);
                int cardCategory = 1;
                Bundle cardMode = new Bundle();
                cardMode.putInt("picccard-mode", cardCategory);
                cardManager.detectCard(cardMode, 300000);
                return true;
            }
        } catch (ExceptionInInitializerError e) {
            e.printStackTrace();
            SrLog.debug(tag, "not shengben_pos");
        }
        //未找到类
        catch (NoClassDefFoundError e) {
            SrLog.debug(tag, "no shengben_pos");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Throwable throwable) {
        }
        return false;
    }

    /**
     * 关闭读卡器
     */
    public void closeReader() {

        // Does nothing when cardManager is null, as happens when the SDK could not load.
        if (cardManager != null) {
            cardManager.unregisterListener(eventListener);
            cardManager.close();
        }
    }

    /**
     * 上下电
     *
     * @return 成功或者失败
     */
    @Override
    public boolean cardPowerOn() {
        // A card reset stands in for power-on: resetCard returning 0 counts as success, and any
        // other code as failure.
        int resetRet = cardManager.resetCard();
        if (resetRet != 0) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void cardPowerOff() {

        // Power-off is done by removing the card with picccard-mode "h", and the result of
        // removeCard is not checked.
        Bundle removeCardParams = new Bundle();
        removeCardParams.putString("picccard-mode", "h");
        cardManager.removeCard(removeCardParams);
    }

    /**
     * @return 读卡信息
     */
    public ICCardInfo readCardInfo() {
        // CARDTYPE is "1" when queryImsi returns "-1" and "0" otherwise, and retCode depends only
        // on whether queryUsimNo returned "-1". Power-off runs in finally on every path, including
        // the "-2" early return, which comes back without CARDTYPE or ICCID being set.
        ICCardInfo cardInfo = new ICCardInfo();
        try {
            boolean isPowerOn = this.cardPowerOn();
            if (!isPowerOn) {
                cardInfo.retCode = "-2";
                return cardInfo;
            }
            SimCardManager simCardManager = new SimCardManager(this);
            String imsi = simCardManager.queryImsi();
            String iccid = simCardManager.queryUsimNo();
            String cardType;
            if ("-1".equalsIgnoreCase(imsi)) {
                cardType = "1";
            } else {
                cardType = "0";
            }
            cardInfo.CARDTYPE = cardType;
            if ("-1".equalsIgnoreCase(iccid)) {
                cardInfo.retCode = ICCardInfo.RES_CARD_FAILED;
                cardInfo.ICCID = "";
            } else {
                cardInfo.retCode = ICCardInfo.RES_CARD_SUCCESS;
                cardInfo.ICCID = iccid;
            }
        } catch (Exception e) {
            e.printStackTrace();
            cardInfo.retCode = ICCardInfo.RES_CARD_FAILED;
        } finally {
            this.cardPowerOff();
        }
        return cardInfo;
    }

    /**
     * 传送APDU
     */
    @Override
    public byte[] transmitCard(byte[] cmdBytes) {
        try {
            if (cardManager == null) {
                return null;
            }
            PosByteArray rsp = new PosByteArray();
            PosByteArray status = new PosByteArray();
            // The response bytes and the status bytes are joined into one array with the response
            // first, so a response {1,2} with status {3,4} returns {1,2,3,4}. With no response
            // buffer, only the status bytes are returned, and any throwable yields null.
            cardManager.transmitApduToCard(cmdBytes, cmdBytes.length, rsp, status);
            byte[] data;
            if (rsp.buffer != null) {
                data = new byte[rsp.buffer.length + status.buffer.length];
                System.arraycopy(rsp.buffer, 0, data, 0, rsp.buffer.length);
                System.arraycopy(status.buffer, 0, data, rsp.buffer.length, status.buffer.length);
            } else {
                data = status.buffer;
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
        }
        return null;
    }

    /**
     * onCardDetected passes the event on to listener.ready(), while onInfo and onError only log
     * their codes.
     */
    public PosCardManager.EventListener eventListener = new PosCardManager.EventListener() {
        @Override
        public void onCardDetected(PosCardManager cm, int cardcategory) {

            SrLog.debug(tag, "onCardDetected category=" + cardcategory);
            listener.ready();
        }

        @Override
        public void onInfo(PosCardManager cm, int info, int extra) {
            SrLog.debug(tag, "onInfo what=" + info + ", extra= " + extra);
        }

        @Override
        public void onError(PosCardManager cm, int error, int extra) {
            SrLog.debug(tag, "onError what= " + error + ", extra= " + extra);
        }
    };

    public PosCardReader() {
        // Catching Throwable lets the reader be built even where the PosCardManager SDK is
        // missing, and cardManager then stays null.
        try {
            cardManager = PosCardManager.getDefault();
        } catch (Throwable throwable) {
            SrLog.debug(tag, "no ShengbenPosReader");
        }
    }

    public void setListener(IRegisterICCardLister listener) {
        this.listener = listener;
    }
}
