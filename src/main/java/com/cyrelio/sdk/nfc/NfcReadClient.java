package com.cyrelio.sdk.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcB;
import android.text.TextUtils;

import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads an ID card with the phone's NFC (NfcB). The phone has no SAM, so every read goes through
 * the decoding server: the server's B frames carry card APDUs, which go to the tag, and the tag's
 * answers go back to the server as B frames (see {@link KaerReadClient}).
 */
public class NfcReadClient extends KaerReadClient {
    private static NfcReadClient instance;
    private NfcB nfcB;

    private NfcReadClient() {
    }

    public static synchronized NfcReadClient getInstance() {
        if (instance == null) {
            instance = new NfcReadClient();
        }
        return instance;
    }

    /** Connects to the server at ws://host:port and signs in with the auth code; 8 when host is empty. */
    public int connectServer(Context context, String host, String port, String authCode) {
        if (TextUtils.isEmpty(host)) {
            return CardCode.SERVER_URL_EMPTY;
        }
        return init(this, context, "ws://" + host + ":" + port, authCode, "");
    }

    /** Sends NfcB tags discovered while the Activity is in front to that Activity (as a new intent). */
    public boolean enableDispatch(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null || !(context instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // mutable: the system adds the tag to the intent
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        adapter.enableForegroundDispatch(activity, pendingIntent,
                new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)},
                new String[][]{{NfcB.class.getName()}});
        return true;
    }

    public boolean disableDispatch(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null || !(context instanceof Activity)) {
            return false;
        }
        adapter.disableForegroundDispatch((Activity) context);
        return true;
    }

    /** Reads the card of the intent's tag (EXTRA_TAG) through the server; 13 without an NfcB tag. */
    public IDCardItem readCardWithIntent(Intent intent) {
        retIDCard = null;
        Tag tag = intent == null ? null : intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        int ret = openTag(tag);
        if (ret == 0) {
            ret = checkReadClientStatus();
        }
        if (ret == 0) {
            setInstance(this);
            readBegin();
            retIDCard = new IDCardItem(CardCode.NO_REPLY);
            launchLatch(15);
        } else {
            retIDCard = new IDCardItem(ret);
        }
        notifyResult(retIDCard);
        return retIDCard;
    }

    private int openTag(Tag tag) {
        NfcB tech = tag == null ? null : NfcB.get(tag);
        if (tech == null) {
            return CardCode.NFC_NO_TAG;
        }
        if (nfcB != null && nfcB != tech) {
            closeTag();
        }
        nfcB = tech;
        return checkConAvailable();
    }

    private void closeTag() {
        try {
            nfcB.close();
        } catch (IOException e) {
            LogUtils.w("close tag " + e.getMessage());
        }
        nfcB = null;
    }

    /** Sends an APDU to the card of the last tag read; the response (with SW1 SW2) goes into out. */
    @Override
    public int sendApduCommand(byte[] in, byte[] out, short[] outLen) {
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }
        try {
            byte[] response = nfcB.transceive(in);
            int n = Math.min(response.length, out.length);
            System.arraycopy(response, 0, out, 0, n);
            outLen[0] = (short) n;
            return 0;
        } catch (IOException e) {
            LogUtils.w("transceive " + e.getMessage());
            closeTag();
            return CardCode.NFC_NO_TAG;
        }
    }

    /** A frame from the server: its data is an APDU for the card; the card's answer goes back as a B frame. */
    @Override
    protected void doInBackground(byte[] frame) {
        byte[] apdu = Arrays.copyOfRange(frame, B.length + 2, frame.length - 1);
        try {
            byte[] reply = getRelayFrame(nfcB.transceive(apdu));
            handleData(Arrays.copyOf(reply, B.length + 2), Arrays.copyOfRange(reply, B.length + 2, reply.length));
        } catch (IOException | RuntimeException e) {
            LogUtils.w("card lost: " + e);
            if (e instanceof TagLostException) {
                closeTag();
            }
            handleDataWithCB(null, null);
        }
    }

    /** 0 when the tag is connected (it is connected here if needed), else 13. */
    @Override
    protected int checkConAvailable() {
        NfcB tech = nfcB;
        if (tech == null) {
            return CardCode.NFC_NO_TAG;
        }
        try {
            if (!tech.isConnected()) {
                tech.connect();
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            LogUtils.w("connect tag " + e);
            return CardCode.NFC_NO_TAG;
        }
    }

    @Override
    protected String getSoftVersion() {
        return "android_5.9.1_202107071718";
    }

    @Override
    protected String getReaderName() {
        return "NFC";
    }

    @Override
    protected String getReaderVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    @Override
    protected String getReaderMac() {
        return "";
    }

    @Override
    protected int getReaderType() {
        return 32;
    }
}
