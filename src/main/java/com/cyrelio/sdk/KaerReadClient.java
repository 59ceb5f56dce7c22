package com.cyrelio.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Base of the reader clients (OTG, serial, Bluetooth, ...): builds the reader's frames, waits for
 * their replies and interprets the replies shared by every transport.
 * <p>
 * Host frame: {@code A_pre(4) type(1) LEN(2, big-endian) cmd CHK}, LEN counting cmd and CHK, CHK
 * the XOR of the LEN bytes and cmd. Replies have the same 7-byte header; their body starts with
 * SW1 SW2 SW3 and ends with a checksum.
 * <p>
 * Reads "with net" (readBegin) are for readers without a SAM: a decoding server reached at
 * ws://host:port (or wss://) drives the card through the reader and sends back the record. One
 * WebSocket per client; every message is a JSON text, byte arrays in Base64:
 * <pre>
 * client → server  {"type":"login","account":..,"password":..,"readerType":31,"readerName":..,
 *                   "readerVersion":..,"readerMac":..,"softVersion":..}
 * server → client  {"type":"login","code":0}       any other code: refused (the client closes)
 * client → server  {"type":"read"}                   readBegin
 * server → client  {"type":"frame","frame":..,"progress":0..99}   a B frame, B(5) LEN(2) data CHK,
 *                                                    written to the reader as it is; progress optional
 * client → server  {"type":"frame","frame":..}       the reader's B frame reply, header and body
 * server → client  {"type":"result","code":0,"record":..}   record = body of a read reply
 *                  {"type":"result","code":n}              the read failed with code n
 * client → server  {"type":"abort","code":n}        the client gave the read up
 * </pre>
 * Codes: 7 not connected (no link, or it dropped before the read), 8 empty URL, 10 sign-in refused
 * (sent by the server), 11 link closed during the read, 12 the server sent something other than a B
 * frame, 2 no result in time.
 */
public abstract class KaerReadClient {
    /** Reader reply status (SW3) of a successful command. */
    public static final int SW_OK = 0x90;
    /** Reader reply status of a search that found a card. */
    public static final int SW_CARD_FOUND = 0x9F;

    static final byte[] CMD_SEARCH = {0x20, 0x01};
    static final byte[] CMD_SELECT = {0x20, 0x02};
    static final byte[] CMD_READ = {0x30, 0x01};
    static final byte[] CMD_DEVICE_INFO = {0x12, (byte) 0xFF};
    static final byte[] CMD_APDU = {0x3C, 0x01};

    public Context context;
    protected String account;
    protected String password;
    public IDCardItem retIDCard;
    public boolean readFlag;
    public DeviceInfo mDeviceInfo;

    /** Prefix of A frames; byte 4 (after it) is the frame type (0x69 normal, 0x40 DM/I2C, 0x60 M1, 0x50 SBK). */
    public byte[] A_pre = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96};
    /** Prefix of B frames: card traffic relayed to the decoding server. */
    public byte[] B = {(byte) 0xBB, (byte) 0xBB, (byte) 0xBB, (byte) 0x96, 0x69};
    /** Prefix of C packs (OTG pack mode: one 57-byte slice of the ID record). */
    public byte[] C = {(byte) 0xCC, (byte) 0xCC, (byte) 0xCC, (byte) 0x96, 0x69};
    /** Prefix of D packs (OTG pack mode: a slice sent again on request). */
    public byte[] D = {(byte) 0xDD, (byte) 0xDD, (byte) 0xDD, (byte) 0x96, 0x69};
    /** A_pre followed by the normal type byte, for parsers that compare 5 bytes. */
    public byte[] prefixA = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
    public byte[] prefixB = B;
    public byte[] head_unicom = {(byte) 0xEE, (byte) 0xEE, (byte) 0xEE, (byte) 0x96, 0x69, 0x55, 0x4E, 0x49};
    public boolean headerValid;

    protected byte[] cmd_fp_power = {0x0B, 0x01};
    protected byte[] cmd_i2c_readcrypt = {0x0C, 0x01};
    protected byte[] cmd_i2c_writecrypt = {0x0C, 0x02};
    protected byte[] cmd_lost_pack = {0x30, 0x21};
    /** Written raw (not framed) to wake a sleeping serial reader; matches no frame prefix. */
    protected byte[] cmd_wakeup = {0x00, 0x00, 0x00, 0x00};

    /** The client whose transport runs the current read. */
    protected static KaerReadClient currentClient;
    protected OnClientCallback clientCallback;

    private volatile CountDownLatch latch;
    /** The command of the frame last built, so a 0x69 reply can be matched to it. */
    private volatile byte[] pendingCommand;
    private volatile int commandStatus;
    private byte[] apduResponse;
    private Handler handler;

    private static final int SERVER_TIMEOUT_S = 5;
    private volatile ServerLink serverLink;
    /** The client whose reader gets the server's frames (the one init was called for). */
    private KaerReadClient relayClient = this;
    private volatile boolean netReading;
    /** The record or error a net read ended with, moved into retIDCard when the caller's wait ends. */
    private volatile IDCardItem netResult;

    // ---- transport hooks ----

    protected abstract String getSoftVersion();

    /** Writes raw bytes to the reader. */
    protected abstract void doInBackground(byte[] bytes);

    /** 0 when the transport is open, otherwise its error code. */
    protected abstract int checkConAvailable();

    protected abstract String getReaderName();

    protected abstract String getReaderVersion();

    protected abstract String getReaderMac();

    protected abstract int getReaderType();

    // ---- frames and the latch ----

    /** A normal (type 0x69) frame around cmd. The reply latch is armed here, before sending. */
    public byte[] getCommandA(byte[] cmd) {
        return getCommandA_pre(cmd, (byte) 0x69);
    }

    /** A frame of the given type around cmd; arms the reply latch. */
    public byte[] getCommandA_pre(byte[] cmd, byte type) {
        int len = cmd.length + 1;
        byte[] frame = new byte[A_pre.length + 3 + len];
        System.arraycopy(A_pre, 0, frame, 0, A_pre.length);
        int p = A_pre.length;
        frame[p++] = type;
        frame[p++] = (byte) (len >> 8);
        frame[p++] = (byte) len;
        System.arraycopy(cmd, 0, frame, p, cmd.length);
        frame[frame.length - 1] = xor(frame, A_pre.length + 1, frame.length - 1);
        pendingCommand = cmd.clone();
        armLatch();
        return frame;
    }

    protected void armLatch() {
        latch = new CountDownLatch(1);
    }

    /** Waits up to 10 s for the reply of the frame last built. */
    protected void launchLatch() {
        launchLatch(10);
    }

    /** Waits up to the given seconds for cancelLatch(); returns at once if the reply already came. */
    protected void launchLatch(int seconds) {
        CountDownLatch l = latch;
        if (l == null) {
            armLatch();
            l = latch;
        }
        try {
            if (!l.await(seconds, TimeUnit.SECONDS)) {
                LogUtils.w("launchLatch timeout " + seconds + "s");
                netReading = false;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        IDCardItem result = netResult;
        if (result != null) {
            netResult = null;
            retIDCard = result;
        }
    }

    /** Releases the caller waiting for a reply. */
    public void cancelLatch() {
        CountDownLatch l = latch;
        if (l != null) {
            l.countDown();
        }
    }

    protected Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    protected void setInstance(KaerReadClient client) {
        currentClient = client;
    }

    public void setClientCallback(OnClientCallback callback) {
        this.clientCallback = callback;
    }

    // ---- reads without the server ----

    /** Sends a command and waits for its status: the mapped SW3, or 2 when no reply came. */
    private int sendStatusCommand(byte[] cmd, int seconds) {
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }
        commandStatus = CardCode.NO_REPLY;
        doInBackground(getCommandA(cmd));
        launchLatch(seconds);
        return commandStatus;
    }

    /** 0 when a card is found, 128 when there is none, else the reader status or 2. */
    protected int searchIDCardWithoutNet() {
        return sendStatusCommand(CMD_SEARCH, 3);
    }

    /** 0 when the card is selected, 129 when selection fails, else the reader status or 2. */
    protected int selectIDCardWithoutNet() {
        return sendStatusCommand(CMD_SELECT, 3);
    }

    /**
     * Reads the card's record. Frame-mode readers answer with one reply that sets retIDCard; pack-mode
     * readers send the record as packs the transport collects. 0 once the reply came, else 2.
     */
    protected int readIDCardWithoutNet() {
        if (clientCallback != null) {
            clientCallback.preExcute(System.currentTimeMillis());
        }
        int ret = sendStatusCommand(CMD_READ, 5);
        if (ret == 0 && clientCallback != null) {
            clientCallback.updateProgress(100);
        }
        return ret;
    }

    /** One read with the reader's own SAM: search, select (128 and 129 pass) and read; the record or the code. */
    protected IDCardItem readCertOnce() {
        setInstance(this);
        retIDCard = null;
        int ret = checkConAvailable();
        if (ret == 0) {
            readFlag = true;
            ret = searchIDCardWithoutNet();
            if (ret == 0 || ret == CardCode.NO_CARD) {
                ret = selectIDCardWithoutNet();
                if (ret == 0 || ret == CardCode.SELECT_FAILED) {
                    ret = readIDCardWithoutNet();
                }
            }
            readFlag = false;
        }
        return retIDCard != null ? retIDCard : new IDCardItem(ret);
    }

    /** Asks the reader for its type, name/version and id, filling mDeviceInfo; returns it (null when none came). */
    public Object getDeviceInfo() {
        sendStatusCommand(CMD_DEVICE_INFO, 3);
        return mDeviceInfo;
    }

    /**
     * Sends an APDU to the card through the reader. The response goes into out (its length into
     * outLen[0]); returns 0, the reader status, 2 without reply, or the transport's error code.
     */
    public int sendApduCommand(byte[] in, byte[] out, short[] outLen) {
        byte[] cmd = new byte[CMD_APDU.length + in.length];
        System.arraycopy(CMD_APDU, 0, cmd, 0, CMD_APDU.length);
        System.arraycopy(in, 0, cmd, CMD_APDU.length, in.length);
        apduResponse = null;
        int ret = sendStatusCommand(cmd, 5);
        if (ret == 0 && apduResponse != null) {
            int n = Math.min(apduResponse.length, out.length);
            System.arraycopy(apduResponse, 0, out, 0, n);
            outLen[0] = (short) n;
        }
        return ret;
    }

    /**
     * Handles a 0x69 reply to a command this class sent (search, select, read, device info, APDU).
     * Returns false for any other reply so the transport can interpret it.
     */
    protected boolean handleDataWithCA(byte[] body, int len) {
        byte[] cmd = pendingCommand;
        if (cmd == null || cmd.length < 2 || len < 3) {
            return false;
        }
        int sw3 = body[2] & 0xFF;
        if (startsWith(cmd, CMD_SEARCH)) {
            commandStatus = sw3 == SW_CARD_FOUND ? 0 : sw3;
        } else if (startsWith(cmd, CMD_SELECT)) {
            commandStatus = sw3 == SW_OK ? 0 : sw3;
        } else if (startsWith(cmd, CMD_READ)) {
            commandStatus = 0;
            retIDCard = new IDCardItem(Arrays.copyOf(body, len));
        } else if (startsWith(cmd, CMD_DEVICE_INFO)) {
            commandStatus = sw3 == SW_OK ? 0 : sw3;
            if (commandStatus == 0) {
                mDeviceInfo = parseDeviceInfo(body, len);
            }
        } else if (startsWith(cmd, CMD_APDU)) {
            commandStatus = sw3 == SW_OK ? 0 : sw3;
            if (commandStatus == 0) {
                apduResponse = Arrays.copyOfRange(body, 3, Math.max(3, len - 1));
            }
        } else {
            return false;
        }
        LogUtils.d("reply to " + ByteUtils.formatData(cmd, 2) + ": " + commandStatus);
        return true;
    }

    /** Device info payload (after SW1-3, before the checksum): ASCII "type;name-version;id". */
    private static DeviceInfo parseDeviceInfo(byte[] body, int len) {
        String text = new String(body, 3, Math.max(0, len - 4), StandardCharsets.US_ASCII);
        String[] parts = text.split(";", -1);
        DeviceInfo info = new DeviceInfo();
        info.deviceType = parts[0];
        info.data = parts.length > 1 ? parts[1] : "";
        info.id = (parts.length > 2 ? parts[2] : "").getBytes(StandardCharsets.US_ASCII);
        return info;
    }

    private static boolean startsWith(byte[] a, byte[] prefix) {
        return a.length >= prefix.length && Arrays.equals(Arrays.copyOf(a, prefix.length), prefix);
    }

    /** A B frame (card traffic for the decoding server): relayed whole during a net read, else dropped. */
    public void handleData(byte[] header, byte[] body) {
        if (!netReading) {
            LogUtils.w("B frame without a server session: " + ByteUtils.formatData(body, 64));
            return;
        }
        byte[] frame = new byte[header.length + body.length];
        System.arraycopy(header, 0, frame, 0, header.length);
        System.arraycopy(body, 0, frame, header.length, body.length);
        JSONObject m = new JSONObject();
        m.put("type", "frame");
        m.put("frame", frame);
        if (!sendToServer(m.toJSONString())) {
            failNetRead(CardCode.SERVER_CLOSED);
        }
    }

    /** Called when the transport cannot carry a request or a header is bad: fails the waiting request. */
    public void handleDataWithCB(byte[] header, byte[] body) {
        LogUtils.w("handleDataWithCB: request failed");
        commandStatus = CardCode.NO_REPLY;
        failNetRead(CardCode.NO_REPLY);
        cancelLatch();
    }

    // ---- the decoding-server session ----

    /** Connects and signs in to the decoding server; 0 on success, else an error code (7, 8, 10, ...). */
    protected int init(KaerReadClient client, Context context, String url, String account, String password) {
        this.context = context;
        this.account = account;
        this.password = password;
        if (TextUtils.isEmpty(url)) {
            return CardCode.SERVER_URL_EMPTY;
        }
        disconnectServer();
        relayClient = client != null ? client : this;
        ServerLink link;
        try {
            link = new ServerLink(new URI(url));
            if (!link.connectBlocking(SERVER_TIMEOUT_S, TimeUnit.SECONDS)) {
                LogUtils.w("server not reachable: " + url);
                link.close();
                return CardCode.SERVER_NOT_CONNECTED;
            }
        } catch (Exception e) {
            LogUtils.w("server " + url + ": " + e);
            return CardCode.SERVER_NOT_CONNECTED;
        }
        JSONObject login = new JSONObject();
        login.put("type", "login");
        login.put("account", account);
        login.put("password", password);
        login.put("readerType", getReaderType());
        login.put("readerName", getReaderName());
        login.put("readerVersion", getReaderVersion());
        login.put("readerMac", getReaderMac());
        login.put("softVersion", getSoftVersion());
        int code = link.signIn(login);
        if (code != 0) {
            link.close();
            return code;
        }
        serverLink = link;
        if (clientCallback != null) {
            clientCallback.onConnectChange(2);
        }
        return 0;
    }

    public void disconnectServer() {
        ServerLink link = serverLink;
        serverLink = null;
        if (link != null) {
            try {
                link.closeBlocking();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** 0 when the server link is usable, 7 when it is not connected. */
    protected int checkReadClientStatus() {
        ServerLink link = serverLink;
        return link != null && link.isOpen() && link.signedIn ? 0 : CardCode.SERVER_NOT_CONNECTED;
    }

    /**
     * Starts a server-driven read; the caller then waits on the latch, after which retIDCard holds
     * the record or the error the read ended with.
     */
    protected void readBegin() {
        armLatch();
        netResult = null;
        netReading = true;
        if (clientCallback != null) {
            clientCallback.preExcute(System.currentTimeMillis());
        }
        JSONObject read = new JSONObject();
        read.put("type", "read");
        if (!sendToServer(read.toJSONString())) {
            failNetRead(CardCode.SERVER_NOT_CONNECTED);
        }
    }

    /** Delivers the result of a net read. */
    protected void notifyResult(IDCardItem item) {
        if (item != null && item.retCode == 0 && clientCallback != null) {
            clientCallback.updateProgress(100);
        }
        returnData(item);
    }

    /** Result hook for subclasses. */
    protected void returnData(IDCardItem item) {
    }

    /** A whole B frame around data: B, LEN(2, big-endian, data + CHK), data, CHK (XOR of LEN and data). */
    protected byte[] getRelayFrame(byte[] data) {
        int len = data.length + 1;
        byte[] frame = new byte[B.length + 2 + len];
        System.arraycopy(B, 0, frame, 0, B.length);
        frame[B.length] = (byte) (len >> 8);
        frame[B.length + 1] = (byte) len;
        System.arraycopy(data, 0, frame, B.length + 2, data.length);
        frame[frame.length - 1] = xor(frame, B.length, frame.length - 1);
        return frame;
    }

    /** XOR of b[from..to), the checksum of every frame kind. */
    protected static byte xor(byte[] b, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= b[i];
        }
        return x;
    }

    /** A frame from the server that may go to the reader: B prefix, LEN matching the frame's size. */
    private boolean isRelayFrame(byte[] frame) {
        if (frame.length < B.length + 3 || !startsWith(frame, B)) {
            return false;
        }
        int len = ((frame[B.length] & 0xFF) << 8) | (frame[B.length + 1] & 0xFF);
        return len >= 1 && len == frame.length - B.length - 2;
    }

    private boolean sendToServer(String message) {
        ServerLink link = serverLink;
        if (link == null || !link.isOpen()) {
            return false;
        }
        try {
            link.send(message);
            return true;
        } catch (Exception e) {
            LogUtils.w("send to server: " + e);
            return false;
        }
    }

    /** Ends the running net read with code and tells the server to stop. */
    private void failNetRead(int code) {
        if (!netReading) {
            return;
        }
        JSONObject abort = new JSONObject();
        abort.put("type", "abort");
        abort.put("code", code);
        sendToServer(abort.toJSONString());
        finishNetRead(new IDCardItem(code));
    }

    private void finishNetRead(IDCardItem item) {
        netResult = item;
        netReading = false;
        cancelLatch();
    }

    /** The WebSocket to the decoding server; its callbacks run on the socket's thread. */
    private class ServerLink extends WebSocketClient {
        volatile boolean signedIn;
        private final CountDownLatch signInLatch = new CountDownLatch(1);
        private volatile int signInCode = CardCode.SERVER_NOT_CONNECTED;

        ServerLink(URI uri) {
            super(uri);
            setTcpNoDelay(true);
        }

        int signIn(JSONObject login) {
            try {
                send(login.toJSONString());
                signInLatch.await(SERVER_TIMEOUT_S, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                LogUtils.w("sign-in: " + e);
            }
            return signInCode;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            LogUtils.i("server link open " + getURI());
        }

        @Override
        public void onMessage(String message) {
            JSONObject m;
            try {
                m = JSON.parseObject(message);
            } catch (Exception e) {
                LogUtils.w("bad server message " + message);
                return;
            }
            String type = m.getString("type");
            if ("login".equals(type)) {
                signInCode = m.getIntValue("code");
                signedIn = signInCode == 0;
                signInLatch.countDown();
            } else if ("frame".equals(type)) {
                relay(m);
            } else if ("result".equals(type) && netReading) {
                int code = m.getIntValue("code");
                IDCardItem item;
                try {
                    item = code == 0 ? new IDCardItem(m.getBytes("record")) : new IDCardItem(code);
                } catch (RuntimeException e) {
                    LogUtils.w("bad record from server: " + e);
                    item = new IDCardItem(CardCode.BAD_RECORD);
                }
                finishNetRead(item);
            }
        }

        /** A frame for the reader: reported progress, then the frame written to the reader. */
        private void relay(JSONObject m) {
            if (!netReading) {
                LogUtils.w("server frame outside a read");
                return;
            }
            byte[] frame;
            try {
                frame = m.getBytes("frame");
            } catch (RuntimeException e) {
                frame = null;
            }
            if (frame == null || !isRelayFrame(frame)) {
                LogUtils.w("bad frame from server: " + (frame == null ? m : ByteUtils.formatData(frame, 64)));
                failNetRead(CardCode.BAD_RELAY_FRAME);
                return;
            }
            if (m.containsKey("progress") && clientCallback != null) {
                clientCallback.updateProgress(m.getIntValue("progress"));
            }
            relayClient.doInBackground(frame);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            LogUtils.i("server link closed " + code + " " + reason);
            boolean wasSignedIn = signedIn;
            signedIn = false;
            signInLatch.countDown();
            if (netReading && (serverLink == this || serverLink == null)) {
                finishNetRead(new IDCardItem(CardCode.SERVER_CLOSED));
            }
            if (wasSignedIn && clientCallback != null) {
                clientCallback.onConnectChange(0);
            }
        }

        @Override
        public void onError(Exception ex) {
            LogUtils.w("server link: " + ex);
        }
    }
}
