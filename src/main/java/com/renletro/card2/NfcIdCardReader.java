/*
 * Reads an identity card over a contactless link by relaying frames between the card, reached
 * through the CardCallback, and a decoding server. startIdRead runs one read at a time on a
 * single-thread executor: it opens the card through requestOpenId, requests authorization, then
 * tries configured servers in rotation until a deadline. readIdFromServer passes each server
 * request to readInfo or authId until a final frame arrives, which decodeIdCard parses and hands
 * to readIDSuccess. The fields errorCode, response and state are shared across these steps, and
 * every outcome ends by reporting the result and waking threads waiting on lock.
 */
package com.renletro.card2;

import android.content.Context;
import android.content.pm.PackageManager;

import com.renletro.bluetooth.AuthHelper;
import com.renletro.bluetooth.DeviceInfo;
import com.renletro.bluetooth.EmptyChecker;
import com.renletro.bluetooth.ReaderManager;
import com.renletro.bluetooth.ReaderSettings;
import com.renletro.bluetooth.ReaderStateListener;
import com.renletro.bluetooth.ServerConnection;
import com.renletro.bluetooth.ServerInfo;
import com.renletro.bluetooth.SrLog;
import com.renletro.bluetooth.TraceSource;
import com.renletro.crypto.Decryptor;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.idcard.Hex2BinUtil;
import com.renletro.idcard.IdCardFactory;
import com.renletro.idcard.IdCardListener;
import com.renletro.idcard.IdCardParser;
import com.renletro.protocol.Frame;
import com.renletro.reader.IDecodeIDServerListener;
import com.renletro.reader.log.LogcatHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 非接触读取身份证并解析
 */
public class NfcIdCardReader implements ReaderStateListener {
    public String tag = "NfcIDCardReader";
    /**
     * Holds the last failure code; each step overwrites it, 0 marks success, and handlerError and
     * reportResult receive its final value.
     */
    public int errorCode = -7;
    public String resultMessage = "";
    /**
     * 读卡锁，读卡结束时唤醒等待者
     */
    public Object lock = new Object();

    /**
     * The frame from the last accepted open-id request; readIdFromServer sends it as the first
     * request to each server, so it must be set before any server round.
     */
    public Frame response;
    /**
     * 读取超时，默认是14秒
     */
    public int timeoutSeconds = 14;
    /**
     * 每个服务器的重试次数，默认是2次
     */
    public int retryCount = 2;

    /**
     * Decoded from the configuration's hex session key when the reader is built; stays null
     * without a configuration.
     */
    public byte[] sessionKey;
    public IDecodeIDServerListener serverListener;

    public CardCallback listener;

    /**
     * A single worker thread, so this instance's read task never runs alongside itself.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created on the first startIdRead call and reused by later ones.
     */
    public Runnable readTask;

    public boolean stopped = false;

    /**
     * Highest stage reached in the current read; stateChanged only raises it, and the task resets
     * it to 0 at its start.
     */
    public int state;
    public ReaderManager serverManager;
    public ReaderSettings config;
    public List serverList = new ArrayList();
    public Context context;

    /**
     * Passes a server read-info request to the card through the callback and parses the card's
     * reply into a Frame; a null reply gives null.
     */
    public final Frame readInfo(byte[] bytes) throws IOException {
        SrLog.info(tag, "readinfo");
        byte[] resultBytes = listener.readInfo(bytes);
        SrLog.info(tag, "readinfo end");
        if (resultBytes == null)
            return null;

        SrLog.debug(Hex2BinUtil.bytesToHex(resultBytes, 0, 0, resultBytes.length));
        // Largest multiple of 16 that fits after a 6-byte header and one trailing byte: a 39-byte
        // reply gives (39-7)/16*16 = 32, and replies shorter than 23 bytes give 0.
        int len = (resultBytes.length - 7) / 16 * 16;
        byte[] res = new byte[len];
        System.arraycopy(resultBytes, 6, res, 0, len);
        System.arraycopy(res, 0, resultBytes, 6, len);

        Frame result = new Frame();
        result.parse(resultBytes);
        return result;
    }

    /**
     * Same handling as readInfo, but forwards the server's authentication request through authId.
     */
    public final Frame authId(byte[] bytes) throws IOException {
        SrLog.info(tag, "authid");
        byte[] resultBytes = listener.authId(bytes);
        SrLog.info(tag, "authid end");
        if (resultBytes == null)
            return null;

        SrLog.debug(Hex2BinUtil.bytesToHex(resultBytes, 0, 0, resultBytes.length));
        int len = (resultBytes.length - 7) / 16 * 16;
        byte[] res = new byte[len];
        System.arraycopy(resultBytes, 6, res, 0, len);
        System.arraycopy(res, 0, resultBytes, 6, len);

        Frame result = new Frame();
        result.parse(resultBytes);
        return result;
    }

    /**
     * Asks the card to open through the callback; the reply is trimmed with the same block-length
     * formula as readInfo and parsed into the Frame the read task checks.
     */
    public final Frame requestOpenId() throws IOException {
        SrLog.info(tag, "openid");
        byte[] res = listener.openId();
        if (res == null)
            return null;
        SrLog.debug(tag, "openid res:"
                + Hex2BinUtil.bytesToHex(res, 1, 0, res.length));

        SrLog.debug(Hex2BinUtil.bytesToHex(res, 0, 0, res.length));
        new Decryptor();
        int len = (res.length - 7) / 16 * 16;
        byte[] encData = new byte[len];
        System.arraycopy(res, 6, encData, 0, len);

        System.arraycopy(encData, 0, res, 6, len);

        Frame result = new Frame();
        result.parse(res);
        return result;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    /**
     * 支持非接读身份证
     */
    public void startIdRead() {
        SrLog.info(tag, "调用非接方式读身份证");
        // reading is static, so a read in progress on any instance makes this call return without
        // starting another.
        if (!reading) {
            reading = true;

            if (readTask == null)
                readTask = new Runnable() {

                    @Override
                    public void run() {
                        TraceSource.getInstance().newTrace();
                        try {
                            // Resetting the stage lets stateChanged(10) take effect for this new
                            // read.
                            state = 0;
                            stateChanged(10);

                            // Up to three open attempts: a reply counts only with flag 0 and data
                            // whose length is neither 0 nor 2; a null or empty frame sets -10104,
                            // any other rejected reply sets -10106.
                            int errorTimes = 0;
                            while (true) {
                                response = requestOpenId();
                                if (response != null
                                        && response.getFlag() == 0
                                        && response.getData() != null
                                        && response.getData().length != 0
                                        && response.getData().length != 2) {
                                    break;
                                }

                                if (response == null
                                        || response.toBytes().length <= 0) {
                                    SrLog.error(tag, "OPENID REUTN NULL");
                                    errorCode = -10104;
                                    SrLog.error(tag, "打开身份证: 失败null");

                                } else {
                                    errorCode = -10106;
                                    SrLog.error(
                                            tag,
                                            Hex2BinUtil.bytesToHex(
                                                    response.toBytes(),
                                                    0,
                                                    0,
                                                    response.toBytes().length));

                                }

                                errorTimes++;
                                // The third failure reports the last code; returning here still
                                // runs the finally block, so the result is reported and waiters
                                // are woken.
                                if (errorTimes == 3) {
                                    SrLog.error(tag, "打开身份证: 失败");
                                    listener.handlerError(errorCode);
                                    return;
                                }
                            }

                            // Any nonzero authorization code ends the read with that code before a
                            // server is contacted.
                            int code = AuthHelper.INSTANCE.requestAuth(config);
                            if (code != 0) {
                                SrLog.info(tag, "reqAuth : " + code);
                                errorCode = code;
                                listener.handlerError(errorCode);
                                return;
                            }

                            // Plain servers are added first, then WS servers, so the saved index
                            // addresses positions in this combined order.
                            List serverAndWSList = new ArrayList();
                            if (config.getServers() != null
                                    && !config.getServers().isEmpty()) {
                                for (Iterator it = config.getServers()
                                        .iterator(); it
                                             .hasNext(); ) {
                                    ServerInfo so = (ServerInfo) it.next();

                                    serverAndWSList.add(so);
                                }
                            }
                            if (config.getWsServers() != null
                                    && !config.getWsServers().isEmpty()) {
                                for (Iterator it = config.getWsServers()
                                        .iterator(); it
                                             .hasNext(); ) {
                                    ServerInfo so = (ServerInfo) it.next();

                                    serverAndWSList.add(so);
                                }
                            }

                            int index = serverManager.getServerIndex(context);
                            // A saved index past the end of the list starts at 0.
                            if (index >= serverAndWSList.size())
                                index = 0;
                            // end is the entry just before the start position, wrapping to the
                            // last entry when starting at 0.
                            int end = index > 0 ? index - 1
                                    : serverAndWSList.size() - 1;
                            ServerInfo si = new ServerInfo();

                            // The deadline is measured from here, after opening and authorization,
                            // so timeoutSeconds covers only the server rounds.
                            long readBegin = System.currentTimeMillis();

                            // An empty combined list ends the read with -10010.
                            if (serverAndWSList.size() == 0) {
                                errorCode = -10010;
                                listener.handlerError(errorCode);
                                return;
                            }
                            boolean success = false;
                            int hostFailTimes = 0;
                            // readTimes counts server rounds; hostFailTimes counts failed rounds
                            // on the current server and is reset on each switch.
                            int readTimes = 0;

                            // 仅当循环因超时结束时为true，此时不再尝试预设地址
                            boolean timedOut = true;
                            /**
                             * 开始时间到超过指定时间，停止进行
                             */
                            while (System.currentTimeMillis()
                                    - readBegin <= timeoutSeconds * 1000) {

                                /**
                                 * 索引已经到最后-则停止
                                 */

                                if (readTimes == 0) {
                                    // The first round uses the entry of the saved index.
                                    si = (ServerInfo) serverAndWSList
                                            .get(index);
                                } else {
                                    if (hostFailTimes < 1) {
                                    } else if (index == end) {
                                        // The switches have reached end, so rotation stops here.
                                        // With 4 entries and saved index 2, the rounds use entries
                                        // 2, 3, 0, 1.
                                        timedOut = false;
                                        break;
                                    } else {
                                        // Moves to the next entry, wrapping to 0 past the end of
                                        // the list.
                                        index++;
                                        if (index >= serverAndWSList.size())
                                            index = 0;
                                        SrLog.debug(tag,
                                                "服务器 [" + si.getHost()
                                                        + "] 已经失败，切换到下一个服务器");

                                        si = (ServerInfo) serverAndWSList
                                                .get(index
                                                        % serverAndWSList
                                                        .size());

                                        hostFailTimes = 0;
                                    }
                                }

                                try {
                                    // A 50 ms pause precedes every round; an interrupt is only
                                    // logged and the round goes ahead.
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    SrLog.error(tag, "重试间隔等待睡眠失败:"
                                            + e.getMessage());

                                }

                                SrLog.debug("当前使用的服务地址 [" + si.getHost() + ":"
                                        + si.getPort() + "]");

                                readTimes++;
                                SrLog.debug("正在读取:" + readTimes + "次");
                                // Each server gets up to retryCount attempts; serverListener, when
                                // set, is told the host, port and attempt number (from 1) before
                                // each one.
                                for (int j = 0; j < retryCount; j++) {
                                    if (serverListener != null)
                                        serverListener.getThisServer(
                                                si.getHost(), si.getPort(),
                                                j + 1);

                                    Frame rsp = readIdFromServer(si);
                                    if (rsp != null

                                            && rsp.getFlag() == 0) {
                                        // On success the card is decoded, errorCode becomes 0 and
                                        // this rotation position is saved so the next read starts
                                        // from it.
                                        decodeIdCard(rsp);
                                        success = true;

                                        errorCode = 0;

                                        serverManager.saveServerIndex(
                                                context, index);
                                        break;
                                    }

                                    // A -10104 code ends this server's remaining attempts.
                                    if (-10104 == errorCode) {
                                        break;
                                    }
                                }

                                // Another round follows only while the code is negative, is not
                                // -10106, -10104 or -10010, and fewer than three rounds have run,
                                // which caps the loop at three rounds; success (0) or a positive
                                // code ends it. For example, -10012 in round 1 leads to round 2 on
                                // the next server.
                                hostFailTimes++;
                                if ((errorCode != -10106)
                                        && (errorCode != -10104)
                                        && errorCode != -10010
                                        && errorCode <= 0
                                        && (errorCode != 0 && readTimes < 3)) {
                                    continue;
                                }

                                // Any exit here, whether success or a stopping code, marks the
                                // loop as not timed out.
                                timedOut = false;
                                break;
                            }

                            if (!success) {
                                // Preset servers are tried once each, in order, only when a preset
                                // address is configured and the rotation did not end by reaching
                                // the deadline.
                                if (NfcIdCardReader.this.serverManager
                                        .getSettings().getPresetAddress() != null
                                        && !NfcIdCardReader.this.serverManager
                                        .getSettings().getPresetAddress()
                                        .equals("")) {
                                    List lowPriorityList = new ArrayList(
                                            NfcIdCardReader.this.serverManager
                                                    .getSettings().getPresetServers());
                                    for (int i = 0; i < lowPriorityList.size(); i++) {
                                        SrLog.debug("预设地址");
                                        if (timedOut)
                                            break;

                                        Frame rsp = readIdFromServer((ServerInfo) lowPriorityList
                                                .get(i));
                                        if (rsp != null
                                                && rsp.getFlag() == 0) {
                                            decodeIdCard(rsp);
                                            errorCode = 0;

                                            // The saved value is the rotation index, not the
                                            // preset entry's position.
                                            serverManager.saveServerIndex(
                                                    context, index);

                                            success = true;
                                            break;
                                        }
                                    }
                                }

                                // Only a read that failed on every server reaches handlerError
                                // here, with the last code set.
                                if (!success)
                                    listener.handlerError(errorCode);
                            }
                        } catch (Exception e) {
                            // Any exception in the task becomes -99 and is passed to handlerError.
                            SrLog.exception("idread excepion", e);
                            errorCode = -99;
                            listener.handlerError(errorCode);

                        } finally {
                            // Every result except -10007 is reported with the configuration; then
                            // waiters on lock are woken and reading is cleared so a new read can
                            // start.
                            if (errorCode != -10007)
                                DeviceInfo.reportResult(errorCode, config);
                            try {
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            reading = false;
                        }

                    }
                };
            executor.execute(readTask);
        }

    }

    /**
     * Shared by all instances: true from startIdRead until the task's finally block ends.
     */
    public static boolean reading;

    /**
     * Opens a new server connection and keeps relaying: a -91 frame goes to the card as readInfo,
     * a -92 as authId, and the card's reply becomes the next request; a -14 or -11 frame is the
     * final result. Failures set errorCode and return null, and the connection is closed on every
     * path.
     */
    public final Frame readIdFromServer(ServerInfo so) {
        SrLog.info(tag, "readid");
        ServerConnection sc = new ServerConnection(null);
        try {
            sc.setServer(so);
            int code = connectSam(sc);
            if (code != 0) {
                errorCode = code;
                return null;
            }

            Frame request = new Frame();
            // The first request is built from the card's open-id reply, so startIdRead must have
            // set response before this call.
            request.parse(response.toBytes());
            stateChanged(11);
            while (true) {
                SrLog.debug("Sent to Server:"
                        + Hex2BinUtil.bytesToHex(request.toBytes(), 0,
                        0, request.toBytes().length));
                SrLog.info(tag, "Sent to Server");
                Frame serverResponse = sc.send(request);
                SrLog.info(tag, "Recive from Server");
                // No reply from the server gives -10012.
                if (serverResponse == null) {
                    SrLog.error(
                            tag,
                            "SAM ERROR:"
                                    + (serverResponse != null ? Integer
                                    .toHexString(serverResponse
                                            .getFlag())
                                    : ""));

                    errorCode = -10012;
                    return null;
                }

                // A nonzero flag from the server gives -10317 and stops the relay.
                if (serverResponse.getFlag() != 0) {
                    SrLog.error(tag, "SAM ERROR:"
                            + Integer.toHexString(serverResponse.getFlag()));

                    errorCode = -10317;
                    SrLog.debug("Recive from Server:"
                            + Hex2BinUtil
                            .bytesToHex(serverResponse.toBytes(),
                                    0, 0,
                                    serverResponse.toBytes().length));
                    return null;
                }

                SrLog.debug("Recive from Server:"
                        + Hex2BinUtil.bytesToHex(serverResponse.toBytes(),
                        0, 0, serverResponse.toBytes().length));
                byte recvType = serverResponse.getType();
                switch (recvType) {
                    case -91:
                        stateChanged(15);
                        SrLog.debug("Reader ReadInfo");

                        request = readInfo(serverResponse.toBytes());
                        // A missing card reply gives -10119, a reply with a nonzero flag -10121.
                        if (request == null
                                || request.getFlag() != 0) {
                            SrLog.error("Reader A5 ERROR:"
                                    + (request != null ? Integer
                                    .toHexString(request.getFlag())
                                    : ""));

                            errorCode = -10119;
                            if (request != null) {
                                errorCode = -10121;
                            }
                            return null;
                        }
                        break;
                    case -92:
                        stateChanged(13);
                        SrLog.debug("Reader AuthID");
                        request = authId(serverResponse.toBytes());
                        // Same split for authentication: -10113 without a reply, -10115 for a
                        // nonzero flag.
                        if (request == null
                                || request.getFlag() != 0) {
                            SrLog.error("Reader A4 ERROR");

                            errorCode = -10113;
                            if (request != null) {
                                errorCode = -10115;
                            }
                            return null;
                        }
                        break;
                    case -14:
                    case -11:
                        stateChanged(16);
                        return serverResponse;
                    // Other frame types leave request unchanged, so the same request is sent again
                    // on the next pass.
                    default:

                        break;
                }
            }
        } catch (Exception e) {
            errorCode = -99;
            SrLog.exception("readid exception",
                    e);
            return null;
        } finally {
            sc.close();
        }

    }

    @Override
    public void stateChanged(int newState) {
        // Stages only move forward: 15 after 13 is accepted, 13 after 15 is ignored.
        if (newState <= state)
            return;

        state = newState;
    }

    /**
     * Both outcomes call readIDSuccess. With a text result, the card passed on is rebuilt from
     * that text.
     */
    public void decodeIdCard(final Frame frame) {
        IdCardParser parser = new IdCardParser();
        parser.setListener(new IdCardListener() {

            @Override
            public void onCardInfo(IdentityCardZ card, String text) {
                // resultMessage keeps the text form of the card in both branches, built from the
                // card object when the parser gives no text.
                if (EmptyChecker.isEmpty2(text)) {
                    resultMessage = IdCardFactory.toMessage(card);
                    listener.readIDSuccess(card);
                } else {
                    resultMessage = text;
                    listener.readIDSuccess(IdCardFactory
                            .fromMessage(resultMessage));
                }
            }
        });
        parser.parseResponse(frame, config);
    }

    /**
     * Returns the connection's code unchanged; readIdFromServer treats any nonzero value as
     * failure.
     */
    public final int connectSam(ServerConnection sc) {
        int code = sc.connect(config);
        SrLog.debug(tag, "connect sam:" + sc.getServer().getHost() + ",result: "
                + code);

        SrLog.info(tag, "connect sam result: " + code);
        return code;
    }

    public void setServerListener(IDecodeIDServerListener serverListener) {
        this.serverListener = serverListener;
    }

    /**
     * 设置超时
     *
     * @param seconds 超秒数
     */
    public void setTimeout(int seconds) {
        // The deadline is checked on every round, so a new value applies to the next server
        // rotation.
        this.timeoutSeconds = seconds;

    }

    /**
     * Returns null when the package manager cannot find the context's package.
     */
    public String getAppPackageName() {
        String packageName = context.getPackageName();
        String appPackageName = null;
        try {
            appPackageName = context.getPackageManager().getApplicationInfo(packageName, 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appPackageName;

    }

    /**
     * Takes configuration and context from the callback; when getManagerInfo returns null, the
     * session key, device fields, server manager and logging are left unset.
     */
    public NfcIdCardReader(CardCallback cardCallback) {
        this.listener = cardCallback;

        config = listener.getManagerInfo();
        context = listener.getmContext();
        if (config != null) {
            this.sessionKey = Hex2BinUtil.hexToBytes(config.getSessionKey());

            // Package, device, OS, SDK and app details are written into the configuration before
            // it is installed in the ReaderManager singleton as serverManager.
            config.setPackageName(getAppPackageName());
            DeviceInfo i = DeviceInfo.INSTANCE;
            config.setDeviceId(i.getDeviceId(context));

            config.setDeviceModel(i.getDeviceModel(context));
            config.setOsVersion(i.getOsVersion(context));
            config.setSdkVersion(DeviceInfo.getSdkVersion());
            config.setAppVersion(i.getAppVersion(context));

            serverManager = ReaderManager.getInstance().setSettings(config);

            LogcatHelper.INSTANCE.init(context, config);

        }
    }


}
