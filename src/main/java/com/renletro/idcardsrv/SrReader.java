package com.renletro.idcardsrv;

import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garsavan.idhelper.ConsantHelper;
import com.renletro.bluetooth.DeviceInfo;
import com.renletro.bluetooth.ReaderManager;
import com.renletro.bluetooth.ReaderSettings;
import com.renletro.bluetooth.SamService;
import com.renletro.card2.CardCallback;
import com.renletro.card2.NfcIdCardReader;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.idcard.Hex2BinUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import sunrise.api.CommonUtil;
import sunrise.nfc.SRnfcCardReader;

/**
 * Reads ID cards through an INfcCardReader once the device is activated.
 * <p>
 * Activation (init): the licence server at licenceHost:licencePort gets one TCP connection with
 * one UTF-8 JSON line {"appKey","activationCode","fingerprint","packageName"} and answers one JSON
 * line {"code":int}. Code 0 activates; any other code leaves the device not activated: init returns
 * it when it is 200 or more, else 201, and 200 when the server gives no answer.
 * <p>
 * Once activated, a read runs the reader engine (NfcIdCardReader and the decoding server) with the
 * card commands going through INfcCardReader.transfer.
 */
public class SrReader {
    public interface IReadProgress {
        void onProgress(int current);
    }

    /** The licence server (a setting; this machine by default). */
    public static String licenceHost = "127.0.0.1";
    public static int licencePort = 16002;
    /** The decoding server a read starts with. */
    public static final String SERVER_HOST = "127.0.0.1";
    public static final int SERVER_PORT = 6001;

    public static final int NOT_INITIALISED = -2;
    public static final int NOT_ACTIVATED = 200;
    public static final int ACTIVATION_REFUSED = 201;
    /** GET CHALLENGE: the card's answer opens the read. */
    static final byte[] OPEN_COMMAND = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};

    public final Context context;
    public final INfcCardReader cardReader;
    public final ReaderSettings settings = new ReaderSettings();
    public final NfcIdCardReader engine;
    private int errorCode = NOT_INITIALISED;
    /** init's result: 0 activated, -2 before init. */
    private int activation = NOT_INITIALISED;
    private volatile IReadProgress progress;
    private volatile boolean done;
    private volatile byte[] result;

    public SrReader(Context context, INfcCardReader cardReader) {
        this.context = context;
        this.cardReader = cardReader;
        settings.findServer(SERVER_HOST).setPort(SERVER_PORT);
        // The engine installs these settings in the process-wide ReaderManager, where the other
        // modules' setTheServer writes; theirs are put back.
        ReaderSettings shared = ReaderManager.getInstance(context).getSettings();
        engine = new NfcIdCardReader(new Card()) {
            @Override
            public void stateChanged(int newState) {
                int before = state;
                super.stateChanged(newState);
                IReadProgress p = progress;
                if (p != null && state != before) {
                    p.onProgress(newState);
                }
            }
        };
        ReaderManager.getInstance().setSettings(shared);
    }

    /**
     * Keeps the credentials and activates: 0 when activated, the credential pre-check's code, or
     * 200 and above when not activated.
     */
    public synchronized int init(String appKey, String appSecret, String password, String activationCode) {
        CommonUtil c = CommonUtil.getInstance();
        c.setAppKey(appKey);
        c.setAppSecret(appSecret);
        c.setPassword(password);
        int code = SamService.INSTANCE.authorize(settings);
        if (code == 0) {
            code = activate(activationCode);
        }
        activation = code;
        errorCode = code;
        return code;
    }

    /** Asks the licence server (see the class comment). */
    private int activate(String activationCode) {
        JSONObject req = new JSONObject();
        req.put("appKey", CommonUtil.getInstance().getAppKey());
        req.put("activationCode", activationCode);
        req.put("fingerprint", getHardwareFingerprint());
        req.put("packageName", context.getPackageName());
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(licenceHost, licencePort), 3000);
            s.setSoTimeout(5000);
            OutputStream out = s.getOutputStream();
            out.write((req.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            Integer code = line == null ? null : JSON.parseObject(line).getInteger("code");
            if (code == null) {
                return NOT_ACTIVATED;
            }
            return code == 0 || code >= NOT_ACTIVATED ? code : ACTIVATION_REFUSED;
        } catch (IOException | RuntimeException e) {
            return NOT_ACTIVATED;
        }
    }

    /**
     * The card as JSON bytes, or null with getErrorCode(): -2 before init, 200 and above while not
     * activated, else the engine's code.
     */
    public byte[] readCard(int timeoutMs, IReadProgress progress) {
        synchronized (this) {
            if (activation != 0) {
                errorCode = activation;
                return null;
            }
        }
        return readActivated(timeoutMs, progress);
    }

    /** One read through the engine, waiting at most timeoutMs. */
    byte[] readActivated(int timeoutMs, IReadProgress progress) {
        this.progress = progress;
        done = false;
        result = null;
        engine.setTimeout(Math.max(1, timeoutMs / 1000));
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (engine.lock) {
            try {
                // A read that has just ended clears the engine's flag only after waking its waiters.
                while (NfcIdCardReader.reading && System.currentTimeMillis() < end) {
                    engine.lock.wait(10);
                }
                engine.startIdRead();
                for (long left = timeoutMs; !done && left > 0; left = end - System.currentTimeMillis()) {
                    engine.lock.wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        this.progress = null;
        if (!done) {
            errorCode = ConsantHelper.IDCARD_FAIL_32;
        }
        return result;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** Hex SHA-256 of the device id, maker, model and board. */
    public String getHardwareFingerprint() {
        String s = DeviceInfo.INSTANCE.getDeviceId(context) + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.BOARD;
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            return Hex2BinUtil.bytesToHex(d, 0, 0, 16);
        } catch (Exception e) {
            return "";
        }
    }

    /** Stops the engine, lets the card go and forgets init. */
    public synchronized void release() {
        engine.executor.shutdownNow();
        cardReader.close();
        activation = NOT_INITIALISED;
        errorCode = NOT_INITIALISED;
    }

    /** The engine's card operations over the INfcCardReader. */
    private class Card implements CardCallback {
        @Override
        public byte[] openId() {
            if (!cardReader.isConnected()) {
                return null;
            }
            byte[] answer = cardReader.transfer(OPEN_COMMAND);
            return answer == null ? null : SRnfcCardReader.reply((byte) 0x90, 0, answer);
        }

        @Override
        public byte[] authId(byte[] serverFrame) {
            return relay(serverFrame);
        }

        @Override
        public byte[] readInfo(byte[] serverFrame) {
            return relay(serverFrame);
        }

        private byte[] relay(byte[] serverFrame) {
            return SRnfcCardReader.relay(serverFrame, cardReader::transfer);
        }

        @Override
        public void readIDSuccess(IdentityCardZ identityCard) {
            result = engine.getResultMessage().getBytes();
            errorCode = 0;
            done = true;
        }

        @Override
        public void handlerError(int code) {
            errorCode = code;
            done = true;
        }

        @Override
        public ReaderSettings getManagerInfo() {
            return settings;
        }

        @Override
        public Context getmContext() {
            return context;
        }
    }

}
