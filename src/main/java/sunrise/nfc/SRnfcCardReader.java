package sunrise.nfc;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcB;
import android.os.Bundle;
import android.os.Handler;

import com.renletro.bluetooth.DeviceInfo;
import com.renletro.bluetooth.ReaderConfig;
import com.renletro.bluetooth.ReaderManager;
import com.renletro.bluetooth.ReaderSettings;
import com.renletro.bluetooth.SrLog;
import com.renletro.card2.CardCallback;
import com.renletro.card2.CardReader;
import com.renletro.card2.IsoDepCardReader;
import com.renletro.card2.NfcIdCardReader;
import com.renletro.card2.SimCardManager;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.protocol.Frame;
import com.renletro.reader.IDecodeIDServerListener;
import com.renletro.reader2.PosCardReader;
import com.renletro.reader2.ShidaCardReader;
import com.renletro.reader2.TpsCardReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import sunrise.api.DriverCardReader;
import sunrise.wangpos.IRegisterICCardLister;

/**
 * The phone's NFC as an ID card reader: reader mode on the Activity, the NfcB ID tag, and reads
 * through NfcIdCardReader and the decoding server. Results go to the Handler: what 0 with the card
 * as a JSON string, else what = the error code. SIM cards are read in the POS terminal's IC card
 * slot (chosen by model) or as an IsoDep tag on the phone's NFC.
 */
public class SRnfcCardReader implements CardCallback {
    public static final String TAG = "SRnfcCardReader";

    public Handler handler;
    public Context context;
    public ReaderSettings settings;
    public NfcIdCardReader reader;
    /** The current ID tag, kept by isNFC. */
    public NfcB nfcB;
    public IRegisterICCardLister icCardLister;

    public SRnfcCardReader(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
        this.settings = new ReaderSettings();
        ReaderManager.getInstance(context).setSettings(settings);
        this.reader = new NfcIdCardReader(this);
    }

    /**
     * Reader mode for NFC-A/B tags on the Activity; each tag goes to cb. False when there is no
     * adapter, NFC is off or the context is no Activity.
     */
    public boolean EnableSystemNFCMessage(final NfcAdapter.ReaderCallback cb) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null || !adapter.isEnabled() || !(context instanceof Activity)) {
            return false;
        }
        Bundle extras = new Bundle();
        extras.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
        adapter.enableReaderMode((Activity) context, cb,
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                extras);
        return true;
    }

    public void DisableSystemNFCMessage() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter != null && context instanceof Activity) {
            adapter.disableReaderMode((Activity) context);
        }
    }

    /** True for an NfcB tag (an ID card), which becomes the card of the next read. */
    public boolean isNFC(Tag tag) {
        NfcB b = tag == null ? null : NfcB.get(tag);
        if (b == null) {
            return false;
        }
        nfcB = b;
        return true;
    }

    /** Starts a read of the current ID tag; the result comes to the Handler. */
    public void readIDCardByJson() {
        reader.startIdRead();
    }

    public void setTheServer(String ip, int port) {
        ReaderManager.getInstance().setSettings(settings);
        ReaderConfig.getInstance().setServer(ip, port);
    }

    public void setDecodeServerListener(IDecodeIDServerListener listener) {
        reader.setServerListener(listener);
    }

    public String getDeviceId() {
        return DeviceInfo.INSTANCE.getDeviceId(context);
    }

    // ---- CardCallback: the engine's card operations on the NfcB tag ----

    /**
     * Opens the ID card: connects the tag and answers a 0x90 frame whose data is the tag's id,
     * application data and protocol info. Null when there is no tag or it cannot be reached.
     */
    @Override
    public byte[] openId() {
        NfcB b = nfcB;
        if (b == null) {
            return null;
        }
        try {
            if (!b.isConnected()) {
                b.connect();
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(b.getTag().getId());
            data.write(b.getApplicationData());
            data.write(b.getProtocolInfo());
            return reply((byte) 0x90, 0, data.toByteArray());
        } catch (IOException | RuntimeException e) {
            SrLog.error(TAG, "openId: " + e);
            return null;
        }
    }

    @Override
    public byte[] authId(byte[] serverFrame) {
        return relay(serverFrame);
    }

    @Override
    public byte[] readInfo(byte[] serverFrame) {
        return relay(serverFrame);
    }

    public byte[] relay(byte[] serverFrame) {
        return relay(serverFrame, data -> nfcB.transceive(data));
    }

    /** A card's answer to data (null or an exception when it gives none). */
    public interface Card {
        byte[] transceive(byte[] data) throws IOException;
    }

    /**
     * Sends the server frame's data to the card; the reply frame has the same type, flag 0 and the
     * card's answer, or flag 1 and no data when the card does not answer.
     */
    public static byte[] relay(byte[] serverFrame, Card card) {
        Frame f = new Frame();
        try {
            f.parse(serverFrame);
        } catch (IOException e) {
            return null;
        }
        byte[] answer;
        try {
            answer = card.transceive(f.getData());
        } catch (IOException | RuntimeException e) {
            SrLog.error(TAG, "transceive: " + e);
            answer = null;
        }
        return answer == null ? reply(f.getType(), 1, new byte[0]) : reply(f.getType(), 0, answer);
    }

    public static byte[] reply(byte type, int flag, byte[] data) {
        return new Frame().setType(type).setFlag((byte) flag).setData(data).calcChecksum().toBytes();
    }

    @Override
    public void readIDSuccess(IdentityCardZ identityCard) {
        handler.obtainMessage(0, reader.getResultMessage()).sendToTarget();
    }

    @Override
    public void handlerError(int code) {
        handler.obtainMessage(code).sendToTarget();
    }

    @Override
    public ReaderSettings getManagerInfo() {
        return settings;
    }

    @Override
    public Context getmContext() {
        return context;
    }

    // ---- SIM card part: the POS terminal's IC card slot, or a SIM card on the phone's NFC ----

    /** The reader SIM reads go through: the chosen POS reader, or the IsoDep reader of the last SIM tag. */
    public CardReader simReader;
    public PosCardReader posReader;
    public ShidaCardReader shidaReader;
    public TpsCardReader tpsReader;

    /**
     * Picks the POS reader by model and opens it; its ready() goes to lister each time a card or
     * the reader is ready. On other phones the SIM comes by NFC (startCheckCard, registerSimCard).
     */
    public void setRegisterICCardLister(IRegisterICCardLister lister) {
        this.icCardLister = lister;
        PosCardReader pos = posReader != null ? posReader : new PosCardReader();
        if (pos.isPos2000()) {
            posReader = pos;
            pos.setListener(lister);
            simReader = pos;
            pos.openReader();
            return;
        }
        ShidaCardReader shida = shidaReader != null ? shidaReader : new ShidaCardReader(context);
        if (shida.isIteps()) {
            shidaReader = shida;
            shida.setListener(lister);
            simReader = shida;
            shida.connectOrReady();
            return;
        }
        TpsCardReader tps = tpsReader != null ? tpsReader : new TpsCardReader(context);
        if (tps.isTps900()) {
            tpsReader = tps;
            tps.setListener(lister);
            simReader = tps;
            tps.connect();
            return;
        }
        if (!(simReader instanceof IsoDepCardReader)) {
            simReader = null;
        }
    }

    /** The SIM card's SN; "-1", "-2", "-4" are errors ("-2": no card or it does not power on). */
    public String readMobileCardSN() {
        CardReader r = simReader;
        if (r instanceof PosCardReader) {
            return ((PosCardReader) r).readMobileCardSn();
        } else if (r instanceof ShidaCardReader) {
            return ((ShidaCardReader) r).readMobileCardSn();
        } else if (r instanceof TpsCardReader) {
            return ((TpsCardReader) r).readMobileCardSn();
        } else if (r instanceof IsoDepCardReader) {
            return DriverCardReader.withCard(r, "-2", SimCardManager::readMobileCardSn);
        }
        return "-2";
    }

    /** Copies the 20 ASCII ICCID digits to iccid: 1 IMSI already written, 0 blank card, -1 failed. */
    public int readSimICCID(byte[] iccid) {
        CardReader r = simReader;
        if (r instanceof PosCardReader) {
            return ((PosCardReader) r).readIccid(iccid);
        } else if (r instanceof ShidaCardReader) {
            return ((ShidaCardReader) r).readIccid(iccid);
        } else if (r instanceof TpsCardReader) {
            return ((TpsCardReader) r).readIccid(iccid);
        } else if (r instanceof IsoDepCardReader) {
            return DriverCardReader.readSimICCID(r, iccid);
        }
        return -1;
    }

    /** The ICCID as the card stores it, nibbles swapped back; "" when there is no card. */
    public String readMobileCardICCID() {
        return DriverCardReader.withCard(simReader, "", SimCardManager::readCardIccid);
    }

    /** Reader mode for SIM tags; each tag goes to cb, which hands it to registerSimCard. */
    public boolean startCheckCard(NfcAdapter.ReaderCallback cb) {
        return EnableSystemNFCMessage(cb);
    }

    /** An IsoDep tag becomes the SIM reader, and the listener hears ready(). */
    public void registerSimCard(Tag tag) {
        IsoDep isoDep = tag == null ? null : IsoDep.get(tag);
        if (isoDep == null) {
            return;
        }
        simReader = new IsoDepCardReader(isoDep);
        if (icCardLister != null) {
            icCardLister.ready();
        }
    }

    public void stopCheckCard() {
        DisableSystemNFCMessage();
    }
}
