/*
 * Holds one Bluetooth SPP link to an ID card reader and drives three kinds of request over it: ID
 * card reads (with the reader's SAM, or through the decoding server after connectServer), SIM
 * commands in unicom frames, and terminal commands in A5A5 frames. connectBt opens the RFCOMM
 * socket and starts the BtConnectedThread, and requests go out through doInBackground. The caller
 * then waits on the inherited latch while replies reach handleUnicomData or handleA5A5Data. Those
 * handlers fill the volatile unicom fields or statusByte, or pass terminal events to the
 * OnDataReceivedListener. pendingRequest and pendingCallback hold for the span of one request and
 * are cleared after it, and disconnectBt resets the link state.
 */
package com.cyrelio.sdk.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.text.TextUtils;

import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.OnDataReceivedListener;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Classic Bluetooth (SPP) reader client. Besides the A/B frames of every Kaer reader it speaks the
 * SIM ("unicom") frames {@code head_unicom(8) cmd LEN(2, little-endian) data CHK} (replies: status,
 * data, CHK) and the terminal frames {@code A5 A5 00 cmd LEN(2) data CHK}; terminal replies and
 * events come as {@code A5 A5 00 cmd 00 LEN(2) payload status CHK}.
 */
public class BtReadClient extends KaerReadClient {
    /**
     * The well-known Serial Port Profile UUID, used to find the reader's RFCOMM service.
     */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** The link is down, or was lost while a request waited. */
    public static final int LINK_LOST = 187;

    /**
     * SIM_* bytes fill the cmd position of unicom frames and TERM_* bytes fill byte 3 of A5A5
     * requests; handleA5A5Data matches EVENT_* bytes against byte 3 of incoming A5A5 frames.
     */
    static final byte SIM_ICCID = 0x01;
    static final byte SIM_READ_IMSI = 0x02;
    static final byte SIM_WRITE_IMSI = 0x03;
    static final byte SIM_WRITE_SMSC = 0x04;
    static final byte TERM_CONFIG = 0x10;
    static final byte TERM_TICK = 0x11;
    static final byte EVENT_CARD = 0x31;
    static final byte EVENT_TEMP = 0x32;
    static final byte EVENT_QR = 0x33;
    static final byte EVENT_TEMP_QR = 0x34;
    static final byte EVENT_TEMP_CARD = 0x35;

    private static BtReadClient instance;

    /** 0 not connected, 2 connected. */
    static int state;
    /**
     * Told the outcome of every connectBt, success and failure alike.
     */
    OnBluetoothListener listener;
    /** The request frame awaiting its reply, and the callback of the read it belongs to. */
    Object pendingRequest;
    Object pendingCallback;
    /** Status byte of the last A5A5 frame. */
    byte statusByte;

    /**
     * Null while there is no link; checkConAvailable also needs this thread to be alive.
     */
    private BtConnectedThread connectedThread;
    private BluetoothDevice device;
    /**
     * Replaced on each connectBt by the type derived from the device's name.
     */
    private Device deviceType = Device.KT8000;
    private OnDataReceivedListener dataReceivedListener;
    private String serverUrl;
    private String readOption;
    /**
     * Written by the sender before a unicom frame goes out and by handleUnicomData when the reply
     * comes, hence volatile; unicomStatus -1 means no reply yet.
     */
    private volatile byte unicomCommand;
    private volatile int unicomStatus;
    private volatile byte[] unicomData;

    private BtReadClient() {
    }

    public static synchronized BtReadClient getInstance() {
        if (instance == null) {
            instance = new BtReadClient();
        }
        return instance;
    }

    // ---- the link ----

    public boolean connectBt(String mac) {
        // Any earlier link is torn down first, so a failed connect leaves the client disconnected
        // rather than still on the old reader.
        disconnectBt();
        boolean connected = false;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Discovery is cancelled because a running scan slows RFCOMM connections;
            // socket.connect() blocks until the link is up or throws.
            adapter.cancelDiscovery();
            device = adapter.getRemoteDevice(mac);
            deviceType = DeviceType.getDeviceType(device.getName());
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            connectedThread = new BtConnectedThread(this, socket);
            connectedThread.start();
            // Reached only after connect succeeds; any exception above skips to the log with
            // connected still false.
            state = 2;
            setInstance(this);
            connected = true;
            LogUtils.i("蓝牙连接成功 " + mac + " " + DeviceType.getDeviceTypeName(deviceType));
        } catch (Exception e) {
            LogUtils.e("蓝牙连接失败 " + mac + ": " + e.getMessage());
        }
        if (listener != null) {
            listener.connectResult(connected);
        }
        return connected;
    }

    public void disconnectBt() {
        // Clearing mDeviceInfo makes the next signed read fetch the info again from whichever
        // reader is connected then.
        state = 0;
        pendingRequest = null;
        pendingCallback = null;
        mDeviceInfo = null;
        if (connectedThread != null) {
            connectedThread.closeSocket();
            connectedThread = null;
        }
    }

    public void setBluetoothListener(OnBluetoothListener listener) {
        this.listener = listener;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        this.dataReceivedListener = listener;
    }

    @Override
    protected String getSoftVersion() {
        return "android_5.9.1_202107071718";
    }

    @Override
    protected void doInBackground(byte[] bytes) {
        // Copied to a local, so a concurrent disconnectBt cannot null it between the check and the
        // write; with no thread the bytes are dropped.
        BtConnectedThread t = connectedThread;
        if (t != null) {
            pendingRequest = bytes;
            t.write(bytes);
        }
    }

    @Override
    protected int checkConAvailable() {
        BtConnectedThread t = connectedThread;
        // A connection thread that has ended counts as a lost link even if state is still 2.
        return state == 2 && t != null && t.isAlive() ? 0 : LINK_LOST;
    }

    @Override
    protected String getReaderName() {
        // Until device info has been fetched, the name falls back to the family name of the device
        // type.
        return mDeviceInfo != null ? mDeviceInfo.data : DeviceType.getDeviceTypeName(deviceType);
    }

    @Override
    protected String getReaderVersion() {
        return mDeviceInfo != null ? mDeviceInfo.data : "";
    }

    @Override
    protected String getReaderMac() {
        return device != null ? device.getAddress() : "";
    }

    @Override
    protected int getReaderType() {
        return 32;
    }

    @Override
    protected boolean handleDataWithCA(byte[] body, int len) {
        return super.handleDataWithCA(body, len);
    }

    // ---- ID card reads ----

    /** Reads the card with the reader's own SAM, trying again until a card is read or waitTimeoutMs has passed. */
    public IDCardItem readCert(int waitTimeoutMs) {
        // Example: readCert(3000) tries once, then again every 200 ms plus the read's own time,
        // until a read returns retCode 0, the link drops or 3 s have passed; an interrupt ends the
        // retries with the last failed item. With 0 the deadline has passed after the first
        // attempt, so nothing is retried.
        long end = System.currentTimeMillis() + waitTimeoutMs;
        IDCardItem item = readOnce();
        while (item.retCode != 0 && checkConAvailable() == 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                break;
            }
            item = readOnce();
        }
        return item;
    }

    /** One read attempt with the reader's own SAM. */
    public IDCardItem readCert() {
        return readCert(0);
    }

    private IDCardItem readOnce() {
        // pendingCallback points at clientCallback only while readCertOnce runs; both pending
        // fields are cleared afterwards, whatever the result.
        pendingCallback = clientCallback;
        IDCardItem item = readCertOnce();
        pendingRequest = null;
        pendingCallback = null;
        return item;
    }

    public int connectServer(Context context, String host, String port, String authCode) {
        // The auth code is the password and, while no account is set, the account too; serverUrl
        // is kept so readCertWithNet can reconnect later.
        this.context = context;
        serverUrl = "ws://" + host + ":" + port;
        password = authCode;
        if (TextUtils.isEmpty(account)) {
            account = authCode;
        }
        return init(this, context, serverUrl, account, authCode);
    }

    /** The read option sent with signed reads, the auth code and the user name for the server. */
    public void setReadParams(String option, String authCode, String userName) {
        readOption = option;
        password = authCode;
        account = userName;
    }

    /** Reads the card through the decoding server, which also signs the record. */
    public IDCardItem readCertWithSign(String option) {
        readOption = option;
        return readCertWithNet();
    }

    /** A signed read from the given reader, connecting to it first when it is not the one connected. */
    public IDCardItem readCertWithSignature(BluetoothDevice bluetoothDevice) {
        // Connects when the link is down, no device is known, or the addresses differ. connectBt's
        // result is not used: readCertWithNet checks the link itself and returns 187 when it is
        // down.
        if (bluetoothDevice != null && (checkConAvailable() != 0 || device == null
                || !bluetoothDevice.getAddress().equals(device.getAddress()))) {
            connectBt(bluetoothDevice.getAddress());
        }
        return readCertWithNet();
    }

    private IDCardItem readCertWithNet() {
        setInstance(this);
        // The Bluetooth link is checked first, then the server. Only SERVER_NOT_CONNECTED with a
        // known serverUrl leads to one reconnect through init; other errors go straight into the
        // result.
        int ret = checkConAvailable();
        if (ret == 0) {
            ret = checkReadClientStatus();
            if (ret == CardCode.SERVER_NOT_CONNECTED && !TextUtils.isEmpty(serverUrl)) {
                ret = init(this, context, serverUrl, account, password);
            }
        }
        if (ret == 0) {
            if (mDeviceInfo == null || TextUtils.isEmpty(mDeviceInfo.deviceType)) {
                getDeviceInfo();
            }
            LogUtils.i("readCertWithNet option " + readOption);
            pendingCallback = clientCallback;
            // Preset to NO_REPLY, so the caller gets code 2 unless the read replaces it before
            // launchLatch(15) returns.
            retIDCard = new IDCardItem(CardCode.NO_REPLY);
            readBegin();
            launchLatch(15);
        } else {
            retIDCard = new IDCardItem(ret);
        }
        // Runs on every path, failures included, so the pending fields are cleared and the result
        // is always notified.
        pendingRequest = null;
        pendingCallback = null;
        notifyResult(retIDCard);
        return retIDCard;
    }

    // ---- SIM card (unicom frames) ----

    /** The SIM's ICCID digits, or null when the reader refuses or does not answer. */
    public String readICCID() {
        // A refusing status, a missing reply and a lost link all give null, not an error code.
        if (sendUnicom(SIM_ICCID, new byte[0]) != 0 || unicomData == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : unicomData) {
            // EF_ICCID stores the digits as BCD with the nibbles of each byte swapped; F pads.
            for (int nibble : new int[]{b & 0x0F, (b >> 4) & 0x0F}) {
                // Example: bytes 98 10 F5 give the digits 8 9 0 1 5 with the F skipped, so the
                // result is "89015".
                if (nibble != 0x0F) {
                    sb.append(Character.forDigit(nibble, 16));
                }
            }
        }
        return sb.toString();
    }

    /** Reads IMSI slot inputType; fills outputTYPE[0], useSMSC[0], retryCount[0] and imsi. 0, the SIM status, 2 or 187. */
    public int ReadIMSI(byte inputType, byte[] inputPassword, byte[] outputTYPE, byte[] useSMSC, byte[] retryCount, byte[] imsi) {
        // The request data is inputType, the password length and the password. The outputs stay
        // untouched unless the status is 0 and at least 3 data bytes came back; imsi takes as many
        // bytes as fit.
        int ret = sendUnicom(SIM_READ_IMSI, concat(new byte[]{inputType}, withPassword(inputPassword)));
        byte[] data = unicomData;
        if (ret == 0 && data != null && data.length >= 3) {
            outputTYPE[0] = data[0];
            useSMSC[0] = data[1];
            retryCount[0] = data[2];
            System.arraycopy(data, 3, imsi, 0, Math.min(imsi.length, data.length - 3));
        }
        return ret;
    }

    public int WriteIMSI(byte[] password, byte[] imsi) {
        return sendUnicom(SIM_WRITE_IMSI, concat(withPassword(password), imsi));
    }

    public int WriteSMSC(String password, byte smsc) {
        return sendUnicom(SIM_WRITE_SMSC, concat(withPassword(password.getBytes(StandardCharsets.US_ASCII)), new byte[]{smsc}));
    }

    private static byte[] withPassword(byte[] pw) {
        // The one-byte length prefix keeps only the low 8 bits of pw.length.
        return concat(new byte[]{(byte) pw.length}, pw);
    }

    private int sendUnicom(byte cmd, byte[] data) {
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }
        // LEN counts the data plus the trailing CHK and is written low byte first. readICCID's
        // empty data gives len 1 and a 12-byte frame: head_unicom, 01, 01 00, CHK.
        int len = data.length + 1;
        byte[] frame = new byte[head_unicom.length + 3 + len];
        System.arraycopy(head_unicom, 0, frame, 0, head_unicom.length);
        int p = head_unicom.length;
        frame[p++] = cmd;
        frame[p++] = (byte) len;
        frame[p++] = (byte) (len >> 8);
        System.arraycopy(data, 0, frame, p, data.length);
        // CHK is xor over the bytes from the cmd position up to, but not including, the last byte.
        frame[frame.length - 1] = xor(frame, head_unicom.length, frame.length - 1);
        // The reply fields are reset before sending, so the reply's command can be matched and an
        // earlier request's data is not read as this one's.
        unicomCommand = cmd;
        unicomStatus = -1;
        unicomData = null;
        BtConnectedThread t = connectedThread;
        // Unicom replies carry an 11-byte header.
        t.headerSize = 11;
        // The latch is armed before the frame is written, so a reply that arrives at once still
        // finds it.
        armLatch();
        doInBackground(frame);
        launchLatch(3);
        // Back to 7, the header length of the other frames, for example A5 A5 00 cmd 00 LEN(2).
        t.headerSize = 7;
        pendingRequest = null;
        // -1 still means no reply came within the wait; a lost link then wins over NO_REPLY.
        if (unicomStatus < 0) {
            return LINK_LOST == checkConAvailable() ? LINK_LOST : CardCode.NO_REPLY;
        }
        return unicomStatus == SW_OK ? 0 : unicomStatus;
    }

    /** A unicom reply: body = status, data, CHK. */
    void handleUnicomData(byte[] header, byte[] body, int len) {
        // The command byte sits at header[8], right after the 8-byte head; len must cover at least
        // the status and CHK.
        if (header[8] != unicomCommand || len < 2) {
            LogUtils.w("unexpected unicom reply " + header[8]);
            return;
        }
        // Example: len 5 gives the status in body[0], data in body[1..3] and CHK in body[4]. The
        // data is written before the status, so a thread that sees the new volatile status also
        // sees the data.
        unicomData = Arrays.copyOfRange(body, 1, len - 1);
        unicomStatus = body[0] & 0xFF;
    }

    // ---- terminal (A5A5 frames) ----

    public int configrationParameter(byte[] initData) {
        return sendA5(TERM_CONFIG, initData);
    }

    public int deviceTickControl(int controlCMDType) {
        // Only the low 8 bits of controlCMDType are sent.
        return sendA5(TERM_TICK, new byte[]{(byte) controlCMDType});
    }

    private int sendA5(byte cmd, byte[] data) {
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }
        // Unlike unicom frames, LEN is big-endian here and counts only the data, and frame[2]
        // stays 0. Example: deviceTickControl(1) gives A5 A5 00 11 00 01 01 CHK.
        byte[] frame = new byte[7 + data.length];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) 0xA5;
        frame[3] = cmd;
        frame[4] = (byte) (data.length >> 8);
        frame[5] = (byte) data.length;
        System.arraycopy(data, 0, frame, 6, data.length);
        // The xor starts at byte 2, so the A5 A5 preamble is left out of CHK.
        frame[frame.length - 1] = xor(frame, 2, frame.length - 1);
        // Afterwards, 0 means no A5A5 frame set the status, so a reply whose status byte is 0 is
        // also reported as NO_REPLY.
        statusByte = 0;
        armLatch();
        doInBackground(frame);
        launchLatch(3);
        pendingRequest = null;
        int status = statusByte & 0xFF;
        return status == 0 ? CardCode.NO_REPLY : status == SW_OK ? 0 : status;
    }

    /** An A5A5 frame's body (payload, status, CHK): events go to the OnDataReceivedListener by command byte. */
    void handleA5A5Data(byte[] header, byte[] body) {
        OnDataReceivedListener l = dataReceivedListener;
        if (l == null) {
            return;
        }
        // Strips the trailing status and CHK and dispatches on the command byte; unknown commands
        // are ignored.
        byte[] content = Arrays.copyOf(body, body.length - 2);
        switch (header[3]) {
            case EVENT_CARD:
                l.onCardReceived(content);
                break;
            case EVENT_TEMP:
                l.onTempReceived(content);
                break;
            case EVENT_QR:
                l.onQRCodeReceived(content);
                break;
            case EVENT_TEMP_QR:
                l.onTempAndQRCodeReceived(content);
                break;
            case EVENT_TEMP_CARD:
                l.onTempAndCardReceived(content);
                break;
            default:
                break;
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
