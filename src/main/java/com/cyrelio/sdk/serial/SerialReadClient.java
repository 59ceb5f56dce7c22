/*
 * Drives a card reader on a serial port through one shared client instance. openSerialPort opens
 * the device node, starts a ReadThread on its streams and marks the client connected. The read,
 * crypt and fingerprint methods then send a command with doInBackground, which writes it through
 * the thread, and call launchLatch. ReadThread parses the reply on its own thread and calls
 * handleDataWithDM or handleDataWithCA, which set response, writeState, fingerResult or retIDCard
 * before cancelLatch; the calling method then returns what they set. closeSerialPort interrupts
 * the thread and closes the port, after which the port must be opened again.
 */
package com.cyrelio.sdk.serial;

import android.content.Context;
import android.text.TextUtils;

import com.cyrelio.sdk.DataTransfer;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;
import com.cyrelio.serialport.SerialPort;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 串口读卡客户端
 */
public class SerialReadClient extends KaerReadClient {

    /**
     * Created eagerly; the constructor is private, so getInstance hands this one object to every
     * caller.
     */
    private static SerialReadClient instance = new SerialReadClient();
    private String portName;
    private int baudRate;
    private SerialPort serialPort;
    InputStream inputStream;
    OutputStream outputStream;
    ReadThread readThread;
    private byte[] response;
    private int connectState = 0;// 0未连接、2已连接
    private int fingerResult;
    private int writeState;
    DataTransfer dataTransfer;
    private final int ackLength = 3;
    /**
     * Parse state owned by ReadThread; -1 means no header has been parsed yet.
     */
    int frameLength;
    byte[] frameHeader;
    /**
     * Two-byte prefix that starts the fingerModuleOper command and marks fingerprint-module
     * replies in handleDataWithCA.
     */
    private final byte[] fingerModuleHeader = new byte[]{(byte) 0x0a, (byte) 0x03};
    private boolean readingWithoutNet;

    private SerialReadClient() {
    }

    /**
     * Starts an online read; it needs an open port and checkReadClientStatus returning 0. Device
     * info is fetched if missing, and retIDCard is preset to NO_REPLY, so the caller gets that
     * item unless a handler replaces it.
     */
    private int readWithServer() {
        if (connectState != 2) {
            return CardCode.SERIAL_NOT_OPEN;
        }
        LogUtils.i("连接设备成功");
        int retCode = checkReadClientStatus();
        if (retCode == 0) {
            // Each writeData also resets the parse state, so nothing buffered before the wakeups
            // is kept.
            for (int i = 0; i < 5; i++) {
                readThread.writeData(cmd_wakeup);
            }
            if (mDeviceInfo == null || TextUtils.isEmpty(mDeviceInfo.deviceType)) {
                getDeviceInfo();
            }
            readBegin();
            retIDCard = new IDCardItem(CardCode.NO_REPLY);
            launchLatch();
        }
        return retCode;
    }

    public static SerialReadClient getInstance() {
        return instance;
    }

    /**
     * 读取密文
     *
     * @param data 密文数据
     * @param size 需要读取的数据长度
     * @return 错误代码
     */
    public int I2C_ReadCrypt(byte[] data, int size) {
        int result = checkConAvailable();
        if (result == 0) {
            response = null;
            // Three bytes hold the command and the size byte, so cmd_i2c_readcrypt must be at most
            // two bytes; size is cast to a byte, so 300 is sent as 44.
            ByteBuffer byteBuffer = ByteBuffer.allocate(3);
            byteBuffer.put(cmd_i2c_readcrypt);
            byteBuffer.put((byte) size);
            doInBackground(SerialReadClient.this.getCommandA_pre(byteBuffer.array(), (byte) 0x40));
            launchLatch(5);
            // response is set only by handleDataWithDM on a -0x70 code with more than 4 bytes;
            // data must hold response.length bytes, or arraycopy throws.
            if (response != null) {
                System.arraycopy(response, 0, data, 0, response.length);
            } else {
                result = CardCode.NO_REPLY;
            }
        }
        return result;
    }

    /**
     * 写入密文
     *
     * @param data 写入数据
     * @param size 写入数据长度
     * @return 错误代码
     */
    public int I2C_WriteCrypt(byte[] data, int size) {
        int result = checkConAvailable();
        if (result == 0) {
            writeState = CardCode.NO_REPLY;
            // The payload is the command plus the first size bytes of data; a size beyond
            // data.length pads the payload with zeros.
            ByteBuffer byteBuffer = ByteBuffer.allocate(cmd_i2c_writecrypt.length + size);
            byteBuffer.put(cmd_i2c_writecrypt);
            byteBuffer.put(Arrays.copyOf(data, size));
            doInBackground(getCommandA_pre(byteBuffer.array(), (byte) 0x40));
            launchLatch(5);
            // Stays NO_REPLY unless handleDataWithDM sets it from the reply.
            result = writeState;
        } else {
            writeState = result;
        }
        return result;
    }

    @Override
    protected int checkConAvailable() {
        // The connection state is checked before the stream; closeSerialPort leaves inputStream
        // set, so connectState is what marks a closed port.
        return (connectState != 2) ? CardCode.SERIAL_NOT_OPEN : (inputStream == null ? CardCode.NO_INPUT_STREAM : 0);
    }

    /**
     * The interrupt stops the read loop at its next check or sleep; readThread and the stream
     * fields keep their values until the next open replaces them. Returns true in every case.
     */
    public boolean closeSerialPort() {
        if (readThread != null) {
            readThread.interrupt();
        }
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
        readFlag = false;
        connectState = 0;
        LogUtils.i("closeSerialPort");
        return true;
    }


    public int connectServer(Context context, String host, int port, String account, String password, boolean ssl) {
        this.account = account;
        this.password = password;
        StringBuilder builder = new StringBuilder();
        builder.append(ssl ? "wss" : "ws").append("://").append(host).append(":").append(port);
        return connectServer(context, builder.toString(), account, password);
    }

    public int connectServer(Context context, String wssUrl, String account, String password) {
        // An empty or null URL is rejected before init is called.
        if (TextUtils.isEmpty(wssUrl)) {
            return CardCode.SERVER_URL_EMPTY;
        }
        return super.init(instance, context, wssUrl, account, password);
    }

    @Override
    protected void doInBackground(byte[] command) {
        // Before any open there is no thread, so the command goes to handleDataWithCB with null
        // arguments instead of to the port.
        if (readThread != null) {
            readThread.writeData(command);
        } else {
            handleDataWithCB(null, null);
        }
    }

    /**
     * 操作指纹模块
     *
     * @param type 操作类型(0或1)
     * @return 错误代码
     * @hide
     */
    public int fingerModuleOper(int type) {
        int result = checkConAvailable();
        if (result == 0) {
            // Wakeups are written before type is checked, so an invalid type still sends them and
            // then returns BAD_FINGER_TYPE.
            for (int i = 0; i < 5; i++) {
                readThread.writeData(cmd_wakeup);
            }
            // The command is fingerModuleHeader followed by one byte, 1 or 0, taken from type.
            byte[] pre = new byte[fingerModuleHeader.length + 1];
            System.arraycopy(fingerModuleHeader, 0, pre, 0, fingerModuleHeader.length);
            if (type == 1) {
                pre[2] = (byte) 0x01;
            } else if (type == 0) {
                pre[2] = (byte) 0x00;
            } else {
                return CardCode.BAD_FINGER_TYPE;
            }
            fingerResult = CardCode.NO_REPLY;
            doInBackground(getCommandA(pre));
            launchLatch();
            // After a successful type 1 operation the call waits a further 500 ms before
            // returning.
            if (type == 1 && fingerResult == 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return fingerResult;
        }
        return result;
    }

    @Override
    protected String getReaderMac() {
        return mDeviceInfo != null ? new String(mDeviceInfo.id) : "";
    }

    @Override
    protected String getReaderName() {
        return mDeviceInfo != null ? mDeviceInfo.data : "";
    }

    @Override
    protected int getReaderType() {
        return 33;
    }

    @Override
    protected String getReaderVersion() {
        return mDeviceInfo != null ? mDeviceInfo.data : "";
    }

    /**
     * 该接口返回当前串口连接状态<br>
     *
     * @return 串口的连接状态(0未打开串口、2已连接)<br>
     */
    public int getSerialState() {
        return connectState;
    }

    @Override
    protected String getSoftVersion() {
        return "android_5.9.1_202107071718";
    }


    @Override
    public boolean handleDataWithCA(byte[] data, int length) {
        if (!super.handleDataWithCA(data, length)) {
            // Reached only when the base handler does not take the data. Replies starting with
            // fingerModuleHeader set fingerResult from the third byte, with -0x70 mapped to 0.
            if (Arrays.equals(fingerModuleHeader, Arrays.copyOf(data, 2))) {
                fingerResult = data[2];
                if (fingerResult == -0x70) {
                    fingerResult = 0;
                }
            } else if ((length >= 3)) {
                // Frames over 1000 bytes build an item from the whole data; frames of 3 to 1000
                // bytes build one from the unsigned third byte, for example 0x85 giving 133.
                retIDCard = length > 1000 ? new IDCardItem(data) : new IDCardItem(data[2] & 0xFF);
            }
        }
        // Returns true in every case, whether or not a branch matched.
        return true;
    }

    protected void handleDataWithDM(byte[] data, int length) {
        LogUtils.i(length + " handleDataWithDM " + ByteUtils.formatData(data, 64));
        try {
            // A -0x70 code sets writeState to 0; when the data is over 4 bytes, response takes
            // bytes 3 to length-2, so length 10 gives 6 bytes. Other codes go into writeState as a
            // signed byte. Data that is too short is caught and logged, leaving both fields
            // unchanged.
            byte respCode = data[2];
            if (respCode == -0x70) {
                writeState = 0;
                if (length > 4) {
                    response = Arrays.copyOfRange(data, 3, length - 1);
                }
            } else {
                writeState = respCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开默认的串口(串口3),默认波特率115200
     *
     * @return 错误代码
     */
    public int openSerialPort() {
        return openSerialPort("/dev/ttyS3", 115200);
    }


    /**
     * 打开串口
     *
     * @param device   : 串口设备号(如"/dev/ttyS3")
     * @param baudrate : 波特率(如: 115200)
     * @return 错误代码
     */
    public synchronized int openSerialPort(String device, int baudrate) {
        // Reopening the same device at the same rate while connected returns 0 without touching
        // the port or the thread.
        if (device.equals(portName) && baudRate == baudrate && connectState == 2) {
            return 0;
        }
        // Another device or baud rate: the open port and its read thread are closed first.
        if (connectState == 2) {
            closeSerialPort();
        }
        this.portName = device;
        this.baudRate = baudrate;
        int result = 0;
        File serialDevice = new File(device);
        // When the node lacks read or write permission, a chmod 666 is tried through su, and
        // failure sets 5. The open below still runs, and its failure sets 6.
        if (!serialDevice.canRead() || !serialDevice.canWrite()) {
            Process su = null;
            try {
                su = Runtime.getRuntime().exec("/system/bin/su");
                String cmd = "chmod 666 " + serialDevice.getAbsolutePath() + "\n" + "exit\n";
                su.getOutputStream().write(cmd.getBytes());
                su.getOutputStream().close();
                if ((su.waitFor() != 0) || !serialDevice.canRead() || !serialDevice.canWrite()) {
                    result = CardCode.SERIAL_PERMISSION;
                }
            } catch (Exception e) {
                LogUtils.e("su.waitFor " + e.getMessage());
                result = CardCode.SERIAL_PERMISSION;
            } finally {
                if (su != null) {
                    su.destroy();
                }
            }
        }
        try {
            LogUtils.i("device:" + serialDevice.getAbsolutePath() + ", baudrate:" + baudrate);
            serialPort = new SerialPort(serialDevice.getAbsolutePath(), baudrate);
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            // A new thread is created for each open, and its constructor resets the parse state
            // for the new port.
            readThread = new ReadThread(this);
            readThread.start();
            // Marked connected only after the thread starts, so an exception above leaves
            // connectState at 0 and returns SERIAL_OPEN_FAILED.
            connectState = 2;
            // Device info is fetched only while mDeviceInfo is null.
            if (mDeviceInfo == null) {
                getDeviceInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = CardCode.SERIAL_OPEN_FAILED;
        }
        return result;
    }

    public IDCardItem readCardWithSync() {
        return readCertWithNet();
    }

    /**
     * 在线读取身份证信息<br>
     *
     * @return {@link IDCardItem}<br>
     */
    public IDCardItem readCertWithNet() {
        // retIDCard is cleared first; an error code from readWithServer becomes an item, and
        // notifyResult receives the item in both outcomes.
        retIDCard = null;
        int result = readWithServer();
        if (result != 0) {
            retIDCard = new IDCardItem(result);
        }
        notifyResult(retIDCard);
        return retIDCard;
    }

    /**
     * 离线读取身份证信息<br>
     *
     * @return {@link IDCardItem}<br>
     */
    public IDCardItem readCertWithoutNet() {
        // Offline chain: each step runs if the previous one returned 0 or its tolerated code,
        // NO_CARD for search and SELECT_FAILED for select. The reply handlers fill retIDCard; if
        // none does, an item is built from the last result code. readFlag stays set for the whole
        // chain and is cleared at the end.
        readingWithoutNet = true;
        retIDCard = null;
        setInstance(this);
        int result = checkConAvailable();
        if (result != 0) {
            retIDCard = new IDCardItem(result);
        } else {
            readFlag = true;
            result = searchIDCardWithoutNet();
            LogUtils.i("searchIDCardWithoutNet " + result);
            if (result == 0 || result == CardCode.NO_CARD) {
                result = selectIDCardWithoutNet();
                LogUtils.i("selectIDCardWithoutNet " + result);
                if (result == 0 || result == CardCode.SELECT_FAILED) {
                    result = readIDCardWithoutNet();
                } else {
                    LogUtils.w("selectIDCardWithoutNet " + result + ", 描述:" + CardCode.errorCodeDescription(result));
                }
            } else {
                LogUtils.w("searchIDCardWithoutNet " + result + ", 描述:" + CardCode.errorCodeDescription(result));
            }
        }
        if (retIDCard == null) {
            retIDCard = new IDCardItem(result);
        }
        readFlag = false;
        readingWithoutNet = false;
        return retIDCard;
    }

    @Override
    public int searchIDCardWithoutNet() {
        return super.searchIDCardWithoutNet();
    }
}
