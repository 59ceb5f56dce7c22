/*
 * Adapts Android NFC reader mode to INfcCardReader for raw byte exchange with an NFC-B tag. open()
 * must run first; it needs an Activity as context, and its callback stores each discovered tag in
 * the volatile mNfcB. The synchronized methods all share that field and return null or false while
 * it is empty; a lost tag in transfer or a failed reconnect in isHaveCard clears it until another
 * tag is discovered.
 */
package com.velrotor.srnfcreader.dev;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcB;
import android.os.Bundle;
import android.util.Log;

import com.renletro.idcardsrv.INfcCardReader;

import java.io.IOException;

public class ReaderStdNfc implements INfcCardReader {
    public final String TAG = "ReaderStdNfc";
    NfcAdapter.ReaderCallback mNfcCallBack;
    private Context mContext;
    private NfcAdapter mNfcAdapter;
    volatile NfcB mNfcB;
    final String KEY_DETECT_FLAG = "detectFlag";
    final int DETECT_FLAG_PICC = 0x01;
    /**
     * Polls for both NFC-A and NFC-B but skips the NDEF check, so tags arrive raw.
     */
    public static int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

    public ReaderStdNfc(Context context) {
        mContext = context;
    }
    @Override
    public void open() {
        mNfcCallBack = new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag) {
                Log.e(TAG, "onTagDiscovered");
                // NfcB.get returns null for a tag without NFC-B, which leaves the reader with no
                // card.
                mNfcB = NfcB.get(tag);
            }
        };
        mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);

        Bundle options = new Bundle();
        // A presence check every 500 ms lets Android notice when the tag is removed.
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 500);
        options.putInt(KEY_DETECT_FLAG, DETECT_FLAG_PICC);

        mNfcAdapter.enableReaderMode((Activity) mContext, mNfcCallBack,
                ReaderStdNfc.READER_FLAGS, options);
    }

    @Override
    public synchronized byte[] transfer(byte[] data) {
        try {
            if (mNfcB != null) {
                return mNfcB.transceive(data);
            }
        } catch (TagLostException e) {
            e.printStackTrace();
            // A lost tag closes and clears mNfcB, so the caller gets null and must wait for a new
            // discovery.
            close();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return null;
    }

    @Override
    public synchronized boolean isConnected() {
        try {
            if (mNfcB != null) {
                if(!mNfcB.isConnected()){
                    mNfcB.connect();
                }
                return mNfcB.isConnected();
            }
            return false;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public synchronized void close() {
        Log.i(TAG, "ReaderStdNfc close");
        try {
            if (mNfcB != null) {
                mNfcB.close();
                mNfcB = null;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public synchronized boolean isHaveCard() {
        try {
            if (mNfcB != null) {
                    if(!mNfcB.isConnected()){
                        // Unlike isConnected, this closes before reconnecting, and any failure
                        // clears mNfcB.
                        mNfcB.close();
                        mNfcB.connect();
                      }
                return mNfcB.isConnected();
            }
            return false;
        } catch (Throwable e) {
            e.printStackTrace();
            mNfcB = null;
            return false;
        }
    }
}
