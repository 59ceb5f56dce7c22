/*
 * Drives a card reader attached in USB host mode and offers identity card, M1 card, I2C and
 * fingerprint-power operations on top of the base client's command framing and latch.
 * connectDevice picks a device from UsbManager, takes the endpoints of interface 0, claims it and
 * starts a UsbReadThread, which receives all incoming traffic. Most command methods send through
 * doInBackground and then call launchLatch, which the read thread ends through cancelLatch after
 * storing the reply in a shared field such as fpPowerStatus, i2cReadData, m1Data, lostPackStatus
 * or idCardData. otgState is the shared connection flag: 2 after a successful connect, 0 after
 * disconnectOtg. Identity card reads gather numbered packs into idCardData and request missing
 * ones again by number.
 */
package com.cyrelio.sdk.otg;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.cyrelio.sdk.DataTransfer;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class OtgReadClient extends KaerReadClient {
    /**
     * Single shared client, created on first getInstance; connectServer passes it to the base
     * init.
     */
    private static OtgReadClient instance = null;
    //sdk维护usb的连接状态，2表示已经连接，0表示未连接
    int otgState = 0;
    private boolean receiverRegistered = false;
    UsbManager usbManager;
    private BroadcastReceiver usbReceiver = new UsbDetachReceiver(this);
    /**
     * Static handle to the running reader, set in connectDevice when otgState moves from 0 to 2
     * and cleared by disconnectOtg.
     */
    private static UsbReadThread readThread;

    private UsbDevice usbDevice = null;
    UsbInterface usbInterface = null;
    /**
     * Filled from interface 0: the last IN endpoint seen becomes inEndpoint, and any endpoint of
     * another direction becomes outEndpoint.
     */
    UsbEndpoint inEndpoint, outEndpoint;
    UsbDeviceConnection usbConnection = null;
    private final byte[] sbkCommand = new byte[]{0x12, 0x00};
    private final byte[] m1Command = new byte[]{0x01, 0x00};

    private int fpPowerStatus;//指纹上下电状态，成功是0
    private int i2cWriteStatus;//I2C写状态
    private byte[] i2cReadData;//   I2C 读数据
    int lostPackStatus;//补包状态
    byte[] idCardData;//身份证数据包
    /**
     * Pack numbers (1-based) accepted by the read thread in the current attempt; readCertWithBD
     * replaces the list before each attempt.
     */
    ArrayList<Integer> receivedPacks = new ArrayList<>();
    /**
     * Rebuilt by every checkPacks call and null until the first call in an attempt.
     */
    private ArrayList<Integer> missedPacks;
    /**
     * Both are read from header bytes 5 and 6 of each pack frame.
     */
    int totalPacks;
    int packIndex;
    boolean readingIdCard;
    /**
     * A value of 0 in either id means no filter, so connectDevice adopts the first device found in
     * its built-in list.
     */
    private int vendorId = 0;
    private int productId = 0;
    private String serverUrl;
    /**
     * Read only when connectDevice moves otgState from 0 to 2, so it must be set before
     * connecting.
     */
    private boolean usbReceiverEnabled;
    /**开启维护线程*/
    private boolean maintenanceEnabled;

    private OtgReadClient() {
    }

    public static OtgReadClient getInstance() {
        if (instance == null) {
            instance = new OtgReadClient();
        }
        return instance;
    }

    /**
     * With both ids non-zero, connectDevice stops at the matching device; if either is 0, only the
     * built-in list is used.
     */
    public void setVidPid(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    @Override
    protected String getSoftVersion() {
        return "android_5.9.1_202107071718";
    }

    public int getOtgState() {
        return otgState;
    }

    /**
     * 开启Usb remove接收器
     */
    public void openUsbReceiver(boolean enableUsbReceiver) {
        usbReceiverEnabled = enableUsbReceiver;
    }

    /**
     * Returns 0 when connected or already connected, otherwise a CardCode error. Because
     * requestPermission only starts an asynchronous request, a first call on a device without
     * permission usually returns USB_NO_PERMISSION, and the caller must call again once permission
     * is granted.
     */
    public int connectDevice(Context context) {
        this.context = context;
        usbDevice = null;

        LogUtils.i("搜寻设备");
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // An empty list returns before the already-connected check, so a reader that is gone
        // reports USB_NOT_CONNECTED even while otgState is still 2.
        if (deviceList.size() <= 0) {
            return CardCode.USB_NOT_CONNECTED;
        }
        LogUtils.i("get device  list  = " + deviceList.size());
        if (otgState == 2) {
            LogUtils.i("设备已连接，不用重新连接");
            return 0;
        }

        // If nothing matches, usbDevice is left at the last device visited and the id check after
        // the loop rejects it. Example: ids unset and only an unlisted device present, so vendorId
        // stays 0, the check fails, and the result is USB_NO_DEVICE.
        for (UsbDevice device : deviceList.values()) {
            usbDevice = device;
            if (usbDevice != null) {
                int tmpVid = device.getVendorId();
                int tmpPid = usbDevice.getProductId();
                LogUtils.i("get device  list  = " + tmpVid + "，" + tmpPid + ", " + usbDevice.getInterfaceCount());
                // A configured pair that does not match falls through to the built-in list, which
                // can then overwrite vendorId and productId with another listed device's ids.
                if (this.vendorId != 0 && this.productId != 0) {
                    if (tmpVid == vendorId && tmpPid == productId) {
                        break;
                    }
                }
                // 支持的设备 vid/pid
                if (tmpVid == 0x5000 && tmpPid == 0x500 ||
                        tmpVid == 0x483 && (tmpPid == 0x5750 || tmpPid == 0x5751) ||
                        tmpVid == 0x400 && tmpPid == 0xc35a ||
                        tmpVid == 0x483 && tmpPid == 0x5740) {
                    vendorId = tmpVid;
                    productId = tmpPid;
                    break;
                }
            }
        }
        // Broadcast that carries the result of the permission request below.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(
                "com.android.example.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);

        if (usbDevice != null) {
            if (usbDevice.getVendorId() != this.vendorId || usbDevice.getProductId() != this.productId) {
                return CardCode.USB_NO_DEVICE;
            }

            int interfaceCount = usbDevice.getInterfaceCount();
            LogUtils.i("interfaceCount:" + interfaceCount);
            if (interfaceCount > 0) {
                try {
                    usbInterface = usbDevice.getInterface(0);
                    LogUtils.i("usbinterface[0].getEndpointCount() = " + usbInterface.getEndpointCount());
                    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                        UsbEndpoint point = usbInterface.getEndpoint(i);
                        LogUtils.i("endpoint[0][" + i + "].getDirection() = " + point.getDirection() + ",point.getType =" + point.getType());
                        if (point.getDirection() == UsbConstants.USB_DIR_IN) {
                            inEndpoint = point;
                        } else {
                            outEndpoint = point;
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e("getInterface " + e.getMessage());
                }
            }

            if (!usbManager.hasPermission(usbDevice)) {
                LogUtils.i("manager has not Permission,request2");
                usbManager.requestPermission(usbDevice, pendingIntent);
            }

            if (usbManager.hasPermission(usbDevice)) {
                // 到这一步之后，已经可以openDevice
            } else {
                return CardCode.USB_NO_PERMISSION;
            }

            // Passing true to claimInterface lets the platform detach a kernel driver that holds
            // the interface; on a failed claim the connection is closed so it is not left open.
            usbConnection = usbManager.openDevice(usbDevice);
            if (usbConnection != null && usbInterface != null) {
                if (usbConnection.claimInterface(usbInterface, true)) {
                    // 同一个usbDevice，只打开一个read线程
                    if (otgState == 0) {
                        otgState = 2;
                        readThread = new UsbReadThread(this);
                        readThread.start();

                        // 打开接收器设备拔插断开连接
                        if (usbReceiverEnabled && !receiverRegistered) {
                            receiverRegistered = true;
                            IntentFilter usbFilter = new IntentFilter(
                                    UsbManager.ACTION_USB_DEVICE_DETACHED);
                            context.registerReceiver(usbReceiver, usbFilter);
                        }

                        // 未获取到deviceInfo, otg重连后重新获取
                        if (mDeviceInfo == null && this.vendorId != 0x400 && this.productId != 0xc35a) {// 该设备不发送获取设备信息命令
                            getDeviceInfo();
                        }
                        if (maintenanceEnabled) {
                            LogUtils.i("需要开启维护线程");
                            new MaintenanceThread(this).start();
                        }
                    }
                } else {
                    usbConnection.close();
                    return CardCode.USB_OPEN_FAILED;
                }
            } else {
                if (usbConnection != null) {
                    usbConnection.close();
                }
                return CardCode.USB_OPEN_FAILED;
            }
        } else {
            // 没有找到设备
            return CardCode.USB_NO_DEVICE;
        }

        return 0;
    }

    public int connectServer(Context context, String host, int port, String account, String password, boolean ssl) {
        this.account = account;
        this.password = password;
        return connectServer(context, (ssl ? "wss" : "ws") + "://" + host + ":" + port, account, password);
    }

    /**
     * The URL is kept in serverUrl so sendGetSamvServer can reconnect with it. An empty URL
     * returns SERVER_URL_EMPTY without calling the base init.
     */
    public int connectServer(Context context, String url, String account, String password) {
        serverUrl = url;
        if (TextUtils.isEmpty(url)) {
            return CardCode.SERVER_URL_EMPTY;
        } else {
            return super.init(instance, context, url, account, password);
        }
    }

    @Override
    public void disconnectServer() {
        super.disconnectServer();
    }

    /**
     * 关闭设备，线程等相关
     */
    synchronized public boolean disconnectOtg() {
        LogUtils.i("disconnectOtg");
        mDeviceInfo = null;
        if (receiverRegistered) {
            receiverRegistered = false;
            context.unregisterReceiver(usbReceiver);
        }
        if (otgState == 2) {
            otgState = 0;
            if (readThread != null) {
                readThread.interrupt();
                readThread.closeDevice();
                readThread = null;
            }
            return true;
        }
        return false;
    }

    @Override
    protected synchronized void doInBackground(byte[] bytes) {
        try {
            readThread.sendData(bytes);
        } catch (Exception e) {
            LogUtils.e("doInBackground " + e.getMessage());
        }
    }

    @Override
    protected int checkConAvailable() {
        if (otgState == 2) {
            return 0;
        } else {
            return CardCode.USB_NOT_CONNECTED;
        }
    }

    /**
     * 读身份证
     **/
    public IDCardItem readCertWithBD() {
        setInstance(this);
        IDCardItem idCardItem = null;
        int readCertCount = 0;
        while (readCertCount <= 2) {
            totalPacks = 0;
            packIndex = 0;
            idCardData = null;
            receivedPacks = new ArrayList<>();
            missedPacks = null;
            idCardItem = searchSelectRead();
            if (idCardItem.retCode == CardCode.NO_CARD || idCardItem.retCode == CardCode.SELECT_FAILED) {//直接返回结果
                return idCardItem;
            }
            if (checkPacks()) {//接收pack成功，直接返回结果
                // The first 7 bytes of the joined packs are skipped before the item is built.
                idCardItem = new IDCardItem(Arrays.copyOfRange(idCardData, 7, idCardData.length));
                return idCardItem;
            }
            //存在少量丢包时，补取丢失的包
            if ((idCardItem.retCode != 1 && missedPacks.size() > 0) && missedPacks.size() <= 4) {
                for (int i = 0; i <= 2; i++) {
                    for (int j = 0; j < missedPacks.size(); j++) {
                        // missedPacks stays fixed during a round and is rebuilt only by the
                        // checkPacks call after it. A round stops at the first non-zero
                        // status.
                        int ret = getLostPackets(missedPacks.get(j));
                        LogUtils.w("lostPackets ret " + ret);
                        if (ret != 0) {// 跳出for
                            break;
                        }
                    }
                    if (checkPacks()) {
                        return new IDCardItem(Arrays.copyOfRange(idCardData, 7, idCardData.length));
                    } else {
                        // This result is kept only if every round fails; a later attempt replaces
                        // it.
                        idCardItem = new IDCardItem(CardCode.LOST_PACKS);
                    }
                }
            }
            readCertCount++;
        }
        return idCardItem;
    }

    public IDCardItem readCardWithSync() {
        return readCertWithNet();
    }

    /**
     * 设备做服务器端，读连接服务器的身份证
     **/
    public IDCardItem readCertWithNet() {
        retIDCard = null;
        int ret = sendGetSamvServer();
        if (ret != 0) {
            retIDCard = new IDCardItem(ret);
        }
        notifyResult(retIDCard);
        return retIDCard;
    }

    /**
     * Only stores the values that sendGetSamvServer uses when it has to reconnect; it does not
     * connect.
     */
    public void setReadParams(String url, String account, String password) {
        this.account = account;
        this.password = password;
        this.serverUrl = url;
    }

    /**
     * 安卓端读卡，不含服务器
     **/
    public IDCardItem readCertWithoutNet() {
        setInstance(this);
        IDCardItem idCardItem = searchSelectRead();
        if (idCardItem == null) {
            idCardItem = new IDCardItem(CardCode.NO_ITEM);
        }
        return idCardItem;
    }

    /**
     * Sends only when connected and then waits with launchLatch(5); the caller gets no result from
     * this method.
     */
    public void readSBKWith8310() {
        int ret = checkConAvailable();
        if (ret == 0) {
            byte[] command = getCommandA(sbkCommand);
            command[4] = 0x50;
            doInBackground(command);
            launchLatch(5);
        }
    }

    /**
     * Removes pendingTask from the base handler and clears readingIdCard; exceptions from
     * getHandler are printed rather than thrown.
     */
    final void cancelReadTimeout() {
        try {
            getHandler().removeCallbacks(pendingTask);
            readingIdCard = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Runnable pendingTask = new PendingTask(this);

    /**
     * Sends a fixed frame without waiting, so a return of 0 only means the frame was passed on for
     * sending.
     */
    public int checkLCDStatus() {
        if (otgState != 2) {
            return CardCode.USB_NOT_CONNECTED;
        }
        byte[] sendBytes = new byte[]{(byte) 0xa5, (byte) 0xa5, 0x00, 0x5f, 0x00, 0x01, 0x01, 0x2d};
        doInBackground(sendBytes);
        return 0;
    }

    /**
     * 设备服务器端，读连接服务器的身份证
     **/
    private int sendGetSamvServer() {
        if (otgState != 2) {
            return CardCode.USB_NOT_CONNECTED;
        }
        LogUtils.i("连接设备成功");
        int ret = checkReadClientStatus();
        // On 7 the client reconnects with the parameters stored by connectServer or setReadParams.
        if (ret == CardCode.SERVER_NOT_CONNECTED) {
            ret = connectServer(context, serverUrl, account, password);
        }
        if (ret == 0) {
            if (mDeviceInfo == null || TextUtils.isEmpty(mDeviceInfo.deviceType)) {
                getDeviceInfo();
            }
            readBegin();
            retIDCard = new IDCardItem(CardCode.NO_REPLY);
            launchLatch(15);
        }
        return ret;
    }

    /**
     * Runs search, select and read in order while readFlag is true, and clears readFlag on every
     * path.
     */
    private IDCardItem searchSelectRead() {
        retIDCard = null;
        //检查设备是否已连接
        int ret = checkConAvailable();
        if (ret != 0) {
            retIDCard = new IDCardItem(ret);
        } else {
            readFlag = true;
            ret = searchIDCardWithoutNet();
            LogUtils.i("searchIDCardWithoutNet " + ret);
            //寻到卡后选卡、读卡
            if (ret == 0 || ret == CardCode.NO_CARD) {
                ret = selectIDCardWithoutNet();
                LogUtils.i("selectIDCardWithoutNet " + ret);
                if (ret == 0 || ret == CardCode.SELECT_FAILED) {
                    readingIdCard = true;
                    ret = readIDCardWithoutNet();
                    readingIdCard = false;
                } else {
                    LogUtils.w("selectIDCardWithoutNet " + ret + ", 描述:" + CardCode.errorCodeDescription(ret));
                }
            } else {
                LogUtils.w("searchIDCardWithoutNet " + ret + ", 描述:" + CardCode.errorCodeDescription(ret));
            }
        }
        // Base handling may already have stored a decoded card in retIDCard during the read; only
        // if it did not is the last status code wrapped.
        if (retIDCard == null) {
            retIDCard = new IDCardItem(ret);
        }
        readFlag = false;
        return retIDCard;
    }

    /**
     * 检查身份证数据包是否收齐，并记录丢失的包序号
     */
    private boolean checkPacks() {
        missedPacks = new ArrayList<>();
        if (totalPacks == 0) {
            return false;
        }
        if (receivedPacks.size() == totalPacks) {
            LogUtils.i("checkPack success ");
            return true;
        }
        for (int i = 1; i <= totalPacks; i++) {
            if (!receivedPacks.contains(i)) {
                missedPacks.add(i);
                LogUtils.w("checkPack missedPack " + i);
            }
        }
        return false;
    }

    /**
     * 读M1卡
     */
    public byte[] readM1Card() {
        int ret = checkConAvailable();
        if (ret == 0) {
            byte[] command = getCommandA_pre(m1Command, (byte) 0x60);
            m1Data = null;
            doInBackground(command);
            launchLatch(5);
        }
        return m1Data;
    }

    byte[] m1Data;//M1卡数据

    /**
     * 指纹上下电
     */
    public int fpPowerControl(int type) {
        fpPowerStatus = checkConAvailable();
        if (fpPowerStatus == 0) {
            fpPowerStatus = CardCode.NO_REPLY;
            ByteBuffer byteBuffer = ByteBuffer.allocate(3);
            byteBuffer.put(cmd_fp_power);
            byteBuffer.put((byte) type);
            byte[] command = getCommandA(byteBuffer.array());
            doInBackground(command);
            launchLatch(5);
        }
        return fpPowerStatus;
    }

    //读I2C数据
    public int I2C_ReadCrypt(byte[] conCard, int byteCount) {
        int conRet = checkConAvailable();
        if (conRet == 0) {
            i2cReadData = null;
            ByteBuffer byteBuffer = ByteBuffer.allocate(3);
            byteBuffer.put(cmd_i2c_readcrypt);
            byteBuffer.put((byte) byteCount);
            byte[] command = getCommandA_pre(byteBuffer.array(), (byte) 0x40);
            doInBackground(command);
            launchLatch(5);
            if (i2cReadData != null) {
                System.arraycopy(i2cReadData, 0, conCard, 0, i2cReadData.length);
                return 0;
            }
        } else {
            return conRet;
        }
        return CardCode.NO_REPLY;
    }

    //写I2C数据
    public int I2C_WriteCrypt(byte[] sendCard, int contLen) {
        int conRet = checkConAvailable();
        if (conRet == 0) {
            i2cWriteStatus = CardCode.NO_REPLY;
            ByteBuffer byteBuffer = ByteBuffer.allocate(cmd_i2c_writecrypt.length + contLen);
            byteBuffer.put(cmd_i2c_writecrypt);
            byteBuffer.put(Arrays.copyOf(sendCard, contLen));
            byte[] command = getCommandA_pre(byteBuffer.array(), (byte) 0x40);
            doInBackground(command);
            launchLatch(5);
        } else {
            i2cWriteStatus = conRet;
        }
        return i2cWriteStatus;
    }

    @Override
    protected void returnData(IDCardItem retIDCard) {
        super.returnData(retIDCard);
    }

    /**
     * Requests one pack by number, with id narrowed to a byte, and waits only launchLatch(1). A D
     * frame from the read thread sets lostPackStatus to 0; otherwise NO_REPLY remains.
     */
    private int getLostPackets(int id) {
        int ret = checkConAvailable();
        if (ret == 0) {
            lostPackStatus = CardCode.NO_REPLY;
            ByteBuffer byteBuffer = ByteBuffer.allocate(3);
            byteBuffer.put(cmd_lost_pack);
            byteBuffer.put((byte) id);
            byte[] command = getCommandA(byteBuffer.array());
            LogUtils.i("getLostPackets " + id);
            doInBackground(command);
            LogUtils.i("getLostPackets doInBackground ");
            launchLatch(1);
        }
        return lostPackStatus;
    }

    @Override
    protected String getReaderName() {
        // Empty until device info has been fetched; name and version both return the same data
        // field.
        if (mDeviceInfo != null) {
            return mDeviceInfo.data;
        }
        return "";
    }

    @Override
    protected String getReaderVersion() {
        if (mDeviceInfo != null) {
            return mDeviceInfo.data;
        }
        return "";
    }

    @Override
    protected String getReaderMac() {
        if (mDeviceInfo != null) {
            // Uses the platform default charset to turn the id bytes into text.
            return new String(mDeviceInfo.id);
        }
        return "";
    }

    @Override
    protected int getReaderType() {
        return 31;
    }

    /**
     * Receive buffer of 3 KiB shared with UsbReadThread, which appends to it and clears it.
     */
    DataTransfer receiveBuffer = new DataTransfer(3 * 1024);

    /**
     * headerBuffer holds the last 7-byte frame header, headerCompare its first 5 bytes, and
     * readBuffer one bulk read of up to 64 bytes.
     */
    byte[] headerBuffer = new byte[7];
    byte[] headerCompare = new byte[5];
    byte[] readBuffer = new byte[64];

    @Override
    protected boolean handleDataWithCA(byte[] data, int len) {
        if (Arrays.equals(Arrays.copyOf(data, 2), cmd_fp_power)) {
            fpPowerStatus = data[2] == (byte) 0x90 ? 0 : data[2];
        } else {
            return super.handleDataWithCA(data, len);
        }
        return true;
    }

    /**
     * Byte 2 of 0x90 means success, and the payload is bytes 3 to len-2 with the last byte
     * dropped. Example: len 10 gives bytes 3 to 8, six bytes. When len is 4 or less, i2cReadData
     * is not updated. Reads and writes share i2cWriteStatus.
     */
    protected void handleDataWithDM( byte[] pack, int len) {
        LogUtils.i(len + " handleDataWithDM " + ByteUtils.formatData(pack, 64));
        try {
            if (pack[2] == (byte) 0x90) {//SUCCESS
                i2cWriteStatus = 0;
                if (len > 4) {
                    i2cReadData = Arrays.copyOfRange(pack, 3, len - 1);
                }
            } else {
                i2cWriteStatus = pack[2];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**开启维护线程*/
    public void openMaintenanecThread(boolean enableMaintenecThread){
        maintenanceEnabled = enableMaintenecThread;
    }
}
