/*
 * Exposes an NFC ID and SIM card reader to uni-app JavaScript, with every call going to one
 * SRnfcCardReader that getNfcReaderHelper builds lazily around mHandler and the module's context.
 * Tag discovery is switched on through EnableSystemNFCMessage with a ReaderCallback that hops to
 * the UI thread and reports tags that pass isNFC. ID reads store a one-shot callback in
 * mIDCardCallback and start readIDCardByJson; they get their answer when mHandler's callback turns
 * the reader's message into JSON. SIM reads, server settings and the decode-server listener call
 * the reader directly.
 */
package com.garsavan.api;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.garsavan.idhelper.ConsantHelper;
import com.renletro.reader.IDecodeIDServerListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import sunrise.api.CommonUtil;
import sunrise.nfc.SRnfcCardReader;
import sunrise.wangpos.IRegisterICCardLister;

public class SRNfcCardReaderModule extends UniModule {

    /**
     * Created on first use by getNfcReaderHelper and never replaced; initSDK only forces that
     * creation early.
     */
    private SRnfcCardReader mNfcReaderHelper = null;
    /**
     * Pending ID read callback, set by readIDCardInfo or readIDCardByJson and cleared after one
     * result, so a second read started before the first answers replaces it.
     */
    private UniJSCallback mIDCardCallback = null;

    /**
     * Built at field initialization, so it runs on the Looper of the thread that creates the
     * module; returning false lets the default Handler.handleMessage run too, and it is not
     * overridden here.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Any msg.what other than READ_CARD_SUCCESS is reported only as its code with a retry
            // message.
            if (msg.what != ConsantHelper.READ_CARD_SUCCESS) {
                JSONObject errorMsg = new JSONObject();
                errorMsg.put("resCode", msg.what);
                errorMsg.put("message", "请重试");
                onCallbackIDCardResult(errorMsg);
            } else {
                String idInfoStr = (String) msg.obj;
                // On success msg.obj holds the card data as a JSON string, and resCode is added to
                // the parsed object before it goes to JS.
                JSONObject jsonObject = JSONObject.parseObject(idInfoStr);
                jsonObject.put("resCode", msg.what);
                onCallbackIDCardResult(jsonObject);
            }
            return false;
        }
    });

    @UniJSMethod
    public void initSDK(String appKey, String appSecret, String password) {
        CommonUtil.getInstance().setPassword(password);
        CommonUtil.getInstance().setAppKey(appKey);
        CommonUtil.getInstance().setAppSecret(appSecret);
        getNfcReaderHelper();
        NfcAdapter.getDefaultAdapter(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void connectReader(final UniJSCallback jsCallback) {
        // Tag listening needs an Activity; with any other context the callback gets false at once.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            final Activity activity = (Activity) mUniSDKInstance.getContext();
            // A false from EnableSystemNFCMessage is reported to JS as false; when it succeeds
            // nothing is sent until a tag appears.
            if (!getNfcReaderHelper().EnableSystemNFCMessage(new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(final Tag tag) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Sends true through a plain invoke for a tag accepted by isNFC; a tag
                            // that fails isNFC produces no answer.
                            if (getNfcReaderHelper().isNFC(tag) && jsCallback != null) {
                                jsCallback.invoke(true);
                            }
                        }
                    });
                }
            })) {
                if (jsCallback != null) {
                    jsCallback.invoke(false);
                }
            }
        } else if (jsCallback != null) {
            jsCallback.invoke(false);
        }
    }

    @UniJSMethod
    public void disconnectReader() {
        getNfcReaderHelper().DisableSystemNFCMessage();
    }

    @UniJSMethod
    public void readIDCardInfo(UniJSCallback callback) {
        mIDCardCallback = callback;
        getNfcReaderHelper().readIDCardByJson();
    }


    @UniJSMethod
    public void readSimCardSN(UniJSCallback jsCallback) {
        String sn = getNfcReaderHelper().readMobileCardSN();
        // The value -1 is sent to JS as an empty string; any other value passes through unchanged.
        if (sn.equals("-1")) {
            sn = "";
        }
        if (jsCallback != null) {
            jsCallback.invoke(sn);
        }
    }

    @UniJSMethod
    public void readSimCardICCID(UniJSCallback jsCallback) {
        // The reader fills this 20-byte buffer. A negative status, e.g. -2, is sent as the text
        // "-2"; otherwise all 20 bytes are decoded with the default charset, so unfilled bytes
        // stay as NUL characters.
        byte[] iccid = new byte[20];
        String ret = "";
        int status = getNfcReaderHelper().readSimICCID(iccid);
        if (status < 0) {
            ret = String.valueOf(status);
        } else {
            ret = new String(iccid);
        }

        if (jsCallback != null) {
            jsCallback.invoke(ret);
        }
    }

    /**
     * Does the same tag listening as connectReader, but reports "NFC_START" for each accepted tag
     * and returns the enable result to JS synchronously.
     */
    @UniJSMethod(uiThread = false)
    public boolean EnableSystemNFCMessage(final UniJSCallback jsCallback) {

        if (mUniSDKInstance.getContext() instanceof Activity) {
            final Activity activity = (Activity) mUniSDKInstance.getContext();
            return getNfcReaderHelper().EnableSystemNFCMessage(new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(final Tag tag) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getNfcReaderHelper().isNFC(tag) && jsCallback != null) {
                                jsCallback.invoke("NFC_START");
                            }
                        }
                    });
                }
            });
        } else {
            return false;
        }
    }

    @UniJSMethod
    public void readIDCardByJson(UniJSCallback callback) {
        mIDCardCallback = callback;
        getNfcReaderHelper().readIDCardByJson();
    }

    @UniJSMethod
    public void DisableSystemNFCMessage() {
        getNfcReaderHelper().DisableSystemNFCMessage();
    }

    @UniJSMethod(uiThread = false)
    public String getDeviceId() {
        return getNfcReaderHelper().getDeviceId();
    }

    @UniJSMethod
    public void setRegisterICCardLister(final UniJSCallback jsCallback) {
        getNfcReaderHelper().setRegisterICCardLister(new IRegisterICCardLister() {
            @Override
            public void ready() {
                if (jsCallback != null) {
                    // invokeAndKeepAlive keeps the JS callback usable, so it can fire each time
                    // the reader reports ready.
                    jsCallback.invokeAndKeepAlive("ready");
                }
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public boolean startCheckCard() {
        // Each discovered tag is handed to registerSimCard directly, without the UI-thread hop
        // used by the other tag callbacks.
        return getNfcReaderHelper().startCheckCard(new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag) {
                getNfcReaderHelper().registerSimCard(tag);
            }
        });
    }

    @UniJSMethod
    public void stopCheckCard() {
        getNfcReaderHelper().stopCheckCard();
    }

    @UniJSMethod(uiThread = false)
    public String readMobileCardICCID() {
        return getNfcReaderHelper().readMobileCardICCID();
    }


    @UniJSMethod
    public void setTheServer(String ip, int port) {
        getNfcReaderHelper().setTheServer(ip, port);
    }

    @UniJSMethod
    public void setDecodeServerListener(final UniJSCallback jsCallback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            final Activity activity = (Activity) mUniSDKInstance.getContext();
            // The listener is registered only with an Activity context; otherwise the call does
            // nothing and jsCallback is never invoked.
            getNfcReaderHelper().setDecodeServerListener(new IDecodeIDServerListener() {
                @Override
                public void getThisServer(final String serverIp, final int serverPort) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (jsCallback != null) {
                                JSONObject retdata = new JSONObject();
                                retdata.put("type", "getThisServer");

                                JSONObject retpar = new JSONObject();
                                retpar.put("ip", serverIp);
                                retpar.put("port", serverPort);
                                retdata.put("data", retpar);

                                // Each server report becomes {type: getThisServer, data: {ip,
                                // port}} and is sent with keep-alive, so later reports reach the
                                // same callback.
                                jsCallback.invokeAndKeepAlive(retdata);
                            }
                        }
                    });
                }

                @Override
                public void getThisServer(final String serverIp, final int serverPort, final int timeoutcount) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (jsCallback != null) {
                                JSONObject retdata = new JSONObject();
                                retdata.put("type", "getThisServer");

                                JSONObject retpar = new JSONObject();
                                retpar.put("ip", serverIp);
                                retpar.put("port", serverPort);
                                // The three-argument report also adds the timeout count, under the
                                // key as written here.
                                retpar.put("recouunt", timeoutcount);
                                retdata.put("data", retpar);

                                jsCallback.invokeAndKeepAlive(retdata);
                            }
                        }
                    });
                }
            });
        }
    }


    /**
     * Synchronized because uiThread=false methods do not run on the UI thread, and calls from
     * different threads must still share one reader.
     */
    private synchronized SRnfcCardReader getNfcReaderHelper() {
        if (mNfcReaderHelper == null) {
            mNfcReaderHelper = new SRnfcCardReader(mHandler, mUniSDKInstance.getContext());
        }
        return mNfcReaderHelper;
    }

    private void onCallbackIDCardResult(JSONObject idInfo) {
        if (mIDCardCallback != null) {
            // Nulled after the single invoke, so a late or repeated reader message cannot answer a
            // read twice.
            mIDCardCallback.invoke(idInfo);
            mIDCardCallback = null;
        }
    }


}
