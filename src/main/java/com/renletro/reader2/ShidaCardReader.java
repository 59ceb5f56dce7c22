/*
 * Binds to an AIDL service in another app package, obtains a ShidaService handle from it, and
 * exposes SIM-card reads and writes through that handle. Binding is asynchronous: connect and
 * connectOrReady only start the bind, and onServiceConnected later sets shidaService and bound and
 * calls listener.ready() if a listener is already set, so setListener should come before binding
 * to get that callback. Card operations power the card on (after a one-second pause), pass this
 * reader to a new SimCardManager, and power the card off; a result of "-2" (or -2) means power-on
 * failed.
 */
package com.renletro.reader2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.renletro.aidl.AidlService;
import com.renletro.bluetooth.SrLog;
import com.renletro.card2.CardReader;
import com.renletro.card2.SimCardManager;
import com.renletro.icardreader.model.ICCardInfo;
import com.renletro.shida.ShidaService;

import sunrise.wangpos.IRegisterICCardLister;

public class ShidaCardReader implements CardReader {
    public static String TAG = "ShidaPosReader";
    public ShidaService shidaService;
    public AidlService aidlService = null;
    public Context context;
    public IRegisterICCardLister listener;

    /**
     * True only after onServiceConnected got a non-null ShidaService; connectOrReady reads it to
     * decide between notifying right away and binding again.
     */
    public boolean bound = false;
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs on the main thread some time after bindService returns, never inside
            // bindService itself.
            SrLog.info(TAG, "AIDL服务绑定成功");
            aidlService = AidlService.Stub.asInterface(service);
            // Any Throwable from getShidaService, including RemoteException, is logged and leaves
            // bound false without rethrowing.
            try {
                shidaService = aidlService.getShidaService();
                if (shidaService != null) {
                    SrLog.debug(TAG, "shida not null");
                    bound = true;
                    // The bind can finish before setListener is called, so a null listener just
                    // means no ready callback is sent.
                    if (listener != null) {
                        notifyReady();
                    }
                } else {
                    SrLog.debug(TAG, "shida null");
                    bound = false;
                }
            } catch (Throwable t) {
                SrLog.debug(TAG, "not shida");
                bound = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing bound makes the next connectOrReady call bind again instead of reporting
            // ready.
            bound = false;
            SrLog.info(TAG, "AIDL服务异常断开：" + name.getPackageName());
            aidlService = null;
        }
    };

    /**
     * Assumes listener is non-null; the only call here is guarded by that check.
     */
    public void notifyReady() {
        listener.ready();
    }

    public ShidaCardReader(Context context) {
        this.context = context;
    }

    /**
     * Returns what bindService returns: true means the bind request was accepted, not that the
     * service is connected. BIND_AUTO_CREATE starts the service if it is not running.
     */
    public final boolean bindAidlService() {
        Intent intent = new Intent();
        intent.setAction("com.start.smartpos.AIDL_SERVICE").setPackage("com.start.smartpos");
        return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Reports true whatever the bind result, so callers learn of readiness only through the
     * listener.
     */
    public boolean connect() {
        bindAidlService();
        return true;
    }

    public String writeMobileCard(String data) {
        String cardInfo;
        if (cardPowerOn()) {
            cardInfo = (new SimCardManager(this)).writeMobileCard(data);
            cardPowerOff();
            return cardInfo;
        } else {
            return "-2";
        }
    }

    /**
     * Does nothing before a service handle exists; a RemoteException is printed and swallowed, so
     * callers cannot tell if power-off failed.
     */
    @Override
    public void cardPowerOff() {
        try {
            if (shidaService != null) {
                shidaService.powerOff();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean cardPowerOn() {
        try {
            // The sleep adds at least one second to every card operation. The result is false when
            // there is no service, when powerOn reports failure, or when the sleep or the remote
            // call throws.
            Thread.sleep(1000);
            return shidaService != null && shidaService.powerOn();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isIteps() {
        // Manufacturer and model are joined with no separator, e.g. manufacturer "Iteps" and model
        // "1000" give "ITEPS1000", which matches.
        String device = Build.MANUFACTURER + Build.MODEL;
        if(device.toUpperCase().equals("ITEPS1000")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Power-on failure returns RES_CARD_FAILED, not "-2". There is no try block, so an exception
     * from SimCardManager reaches the caller before cardPowerOff runs.
     */
    public String readBankCardNum() {
        if (cardPowerOn()) {
            String bankCardNum = (new SimCardManager(this)).readBankCardNum();
            cardPowerOff();
            return bankCardNum;
        } else {
            return ICCardInfo.RES_CARD_FAILED;
        }
    }

    /**
     * Returns "-2" when power-on fails and "-1" on an exception; the finally block calls
     * cardPowerOff in every case, even after a failed power-on.
     */
    public String readImsi() {
        String result;
        try {
            if (cardPowerOn()) {
                result = (new SimCardManager(this)).readCardImsi();
            } else {
                result = "-2";
            }
        } catch (Exception e) {
            result = "-1";
            e.printStackTrace();
        } finally {
            cardPowerOff();
        }
        return result;
    }

    public ICCardInfo getCardInfo() {
        ICCardInfo cardInfo = new ICCardInfo();
        try {
            if (cardPowerOn()) {
                SimCardManager simCardManager = new SimCardManager(this);
                String imsi = simCardManager.queryImsi();
                String iccid = simCardManager.queryUsimNo();
                // A query result of "-1" counts as failure. An IMSI of "-1" marks the card as type
                // "1", any other IMSI as type "0"; the ICCID alone decides retCode.
                cardInfo.CARDTYPE = "-1".equalsIgnoreCase(imsi) ? "1" : "0";
                if ("-1".equalsIgnoreCase(iccid)) {
                    cardInfo.retCode = ICCardInfo.RES_CARD_FAILED;
                    cardInfo.ICCID = "";
                } else {
                    cardInfo.retCode = ICCardInfo.RES_CARD_SUCCESS;
                    cardInfo.ICCID = iccid;
                }
            } else {
                // CARDTYPE and ICCID keep whatever values a new ICCardInfo has.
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

    public String readMsgNumber() {
        String result;
        try {
            if (cardPowerOn()) {
                result = (new SimCardManager(this)).readCardMsgNumber();
            } else {
                result = "-2";
            }

        } catch (Exception e) {
            result = "-1";
            e.printStackTrace();
        } finally {
            cardPowerOff();
        }
        return result;
    }

    public String readCardNumber() {
        String cardInfo;
        if (cardPowerOn()) {
            SimCardManager simCardManager = new SimCardManager(this);
            // Tries three read methods in order, each only while the result so far is exactly
            // "-1"; e.g. "-1" from the first two and data from the third returns that data.
            cardInfo = simCardManager.readMobileCardAllInfo();
            if (cardInfo.equals("-1")) {
                cardInfo = simCardManager.readMobileCardAllInfoXinjiang();
            }
            if (cardInfo.equals("-1")) {
                cardInfo = simCardManager.readMobileCardAllInfoLiaoning();//辽宁
            }
            cardPowerOff();
        } else {
            cardInfo = "-2";
        }
        return cardInfo;
    }

    public String readMobileCardInfo() {
        String dataBlock;
        if (cardPowerOn()) {
            dataBlock = (new SimCardManager(this)).readMobileCardInfo();
            cardPowerOff();
        } else {
            dataBlock = "-2";
        }
        return dataBlock;
    }

    public String writeData(String data) {
        String cardInfo;
        if (cardPowerOn()) {
            cardInfo = (new SimCardManager(this)).writeMobileCard(data);
            cardPowerOff();
            return cardInfo;
        } else {
            return "-2";
        }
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

    /**
     * 能连接或准备完毕
     */
    public boolean connectOrReady() {
        // When already bound, ready() is called synchronously, so a listener must be set first;
        // otherwise the callback comes later from onServiceConnected.
        if (bound) {
            listener.ready();
            return true;
        } else {
            return bindAidlService();
        }
    }

    @Override
    public byte[] transmitCard(byte[] apdu) {
        try {
            return shidaService.transmit(apdu);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setListener(IRegisterICCardLister listener) {
        this.listener = listener;

    }

    public void clearListener() {
        this.listener = null;

    }

    /**
     * Copies the ICCID's bytes (platform default charset) into the caller's buffer from index 0
     * and returns 1 for card type "1", 0 for type "0", and -1 otherwise. A buffer shorter than the
     * ICCID makes arraycopy throw, which also yields -1.
     */
    public int readIccid(byte[] iccid) {
        try {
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

    /**
     * 写IMSI号,并且not disable writing RI
     */
    public final int writeImsi(String imsi) {
        try {

            // Returns the SimCardManager result, -2 on power-on failure, or 0 on an exception.
            // This method never calls cardPowerOff; in writeImsiAndSmsNo the following writeSms
            // call powers the card off.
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
        // Success requires both writes to return exactly 1; the SMS number is written only after
        // the IMSI write returned 1.
        if (writeImsi(imsi) == 1) {
            if (writeSms(smsNo, (byte) 0) == 1) {
                return true;
            }
        }
        return false;
    }

}
