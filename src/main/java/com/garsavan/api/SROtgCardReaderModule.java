/*
 * Exposes a USB OTG ID and SIM card reader to uni-app JavaScript, with every call going to one
 * SRotgCardReader that getOtgReaderHelper builds lazily around mHandler. Blocking work such as
 * registering the reader, reading the ID card and reading SIM data runs on a new Thread for each
 * call. Answers are posted back through runOnUiThread, which needs the module's context to be an
 * Activity. ID reads store a one-shot callback in mIDCardCallback and get their answer when
 * mHandler's callback turns the reader's message into JSON. Card power, APDU transmit, ICCID and
 * card type calls go straight to the reader.
 */
package com.garsavan.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.garsavan.idhelper.ConsantHelper;
import com.renletro.icardreader.tools.ICCardType;
import com.renletro.reader.IDecodeIDServerListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import sunrise.api.CommonUtil;
import sunrise.otg.SRotgCardReader;

public class SROtgCardReaderModule extends UniModule {

    /**
     * Created on first use by getOtgReaderHelper; initSDK only forces that creation early.
     */
    private SRotgCardReader mOtgReaderHelper = null;
    /**
     * One-shot ID read callback, replaced by each new read and cleared after one result.
     */
    private UniJSCallback mIDCardCallback = null;

    /**
     * Bound to the Looper of the thread that creates the module, so messages sent to it from the
     * read threads are handled on that Looper; returning false lets the Handler's default
     * handleMessage run as well.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Any msg.what but READ_CARD_SUCCESS is reported as its code plus a retry message.
            if (msg.what != ConsantHelper.READ_CARD_SUCCESS) {
                JSONObject errorMsg = new JSONObject();
                errorMsg.put("resCode", msg.what);
                errorMsg.put("message", "请重试");
                onCallbackIDCardResult(errorMsg);
            } else {
                String idInfoStr = (String) msg.obj;
                // On success msg.obj carries the card data as JSON text, and resCode is added
                // before it is sent.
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
        getOtgReaderHelper();
    }

    @UniJSMethod
    public void connectReader(final UniJSCallback jsCallback) {

        // Without an Activity context nothing runs and jsCallback is never answered.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            final Activity activity = (Activity) mUniSDKInstance.getContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // registerOTGCard runs off the UI thread, and its Boolean result is posted
                    // back to the UI thread for the callback.
                    final Boolean ret = getOtgReaderHelper().registerOTGCard();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (jsCallback != null) {
                                jsCallback.invoke(ret);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    @UniJSMethod
    public void disconnectReader() {
        getOtgReaderHelper().closedReader();
    }

    @UniJSMethod
    public void readIDCardInfo(UniJSCallback callback) {
        // Saved before the thread starts, so the handler finds it when the result arrives.
        mIDCardCallback = callback;

        // Starts a new thread for each call, so overlapping calls start overlapping reads that
        // share one callback slot.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getOtgReaderHelper().readIDCardByJson();
            }
        }).start();
    }


    @UniJSMethod
    public void readSimCardSN(final UniJSCallback jsCallback) {

        if (mUniSDKInstance.getContext() instanceof Activity) {
            final Activity activity = (Activity) mUniSDKInstance.getContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String ret = "";
                    String sn = getOtgReaderHelper().readMobileICCardSN();
                    // The value -1 becomes an empty string; any other serial passes through.
                    if (sn.equals("-1")) {
                        ret = "";
                    }else {
                        ret = sn;
                    }
                    final String rets = ret;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (jsCallback != null) {
                                jsCallback.invoke(rets);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    @UniJSMethod
    public void readSimCardICCID(final UniJSCallback jsCallback) {

        if (mUniSDKInstance.getContext() instanceof Activity) {
            final Activity activity = (Activity) mUniSDKInstance.getContext();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // A negative status, e.g. -2, is sent as "-2"; otherwise all 20 bytes are
                    // decoded with the default charset, so unfilled bytes stay as NUL characters.
                    byte[] iccid = new byte[20];
                    String ret = "";
                    int status = getOtgReaderHelper().readSimICCID(iccid);
                    if (status < 0) {
                        ret = String.valueOf(status);
                    } else {
                        ret = new String(iccid);
                    }

                    final String rets = ret;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (jsCallback != null) {
                                jsCallback.invoke(rets);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Does the same work as connectReader, exposed under the reader's own method name.
     */
    @UniJSMethod
    public void registerOTGCard(final UniJSCallback jsCallback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            final Activity activity = (Activity) mUniSDKInstance.getContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Boolean ret = getOtgReaderHelper().registerOTGCard();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (jsCallback != null) {
                                jsCallback.invoke(ret);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Same as readIDCardInfo.
     */
    @UniJSMethod
    public void readIDCardByJson(UniJSCallback callback) {
        mIDCardCallback = callback;

        new Thread(new Runnable() {
            @Override
            public void run() {
                getOtgReaderHelper().readIDCardByJson();
            }
        }).start();
    }

    @UniJSMethod
    public void closedReader() {
        getOtgReaderHelper().closedReader();
    }

    /**
     * closedReader and closeReader are two JS names for the same close, and disconnectReader does
     * it too.
     */
    @UniJSMethod
    public void closeReader() {
        getOtgReaderHelper().closedReader();
    }


    /**
     * uiThread=false returns the reader's result straight to the JS caller instead of through a
     * callback; transmitCard likewise hands back the response bytes for one APDU.
     */
    @UniJSMethod(uiThread = false)
    public boolean cardPowerOn() {
        return getOtgReaderHelper().cardPowerOn();
    }

    @UniJSMethod(uiThread = false)
    public byte[] transmitCard(byte[] apdu) {
        return getOtgReaderHelper().transmitCard(apdu);
    }

    @UniJSMethod
    public void cardPowerOff() {
        getOtgReaderHelper().cardPowerOff();
    }

    @UniJSMethod
    public void configICCardType(int type) {
        // Maps an index to an ICCardType constant: with N constants, 0 to N-1 are accepted, e.g. 1
        // picks the second; out-of-range values are ignored and nothing is reported.
        if (type >= 0 && type < ICCardType.values().length) {
            getOtgReaderHelper().configICCardType(ICCardType.values()[type]);
        }
    }

    @UniJSMethod(uiThread = false)
    public String readICCID() {
        return getOtgReaderHelper().readICCID();
    }


    @UniJSMethod
    public void setTheServer(String ip, int port) {
        getOtgReaderHelper().setTheServer(ip, port);
    }

    @UniJSMethod
    public void setDecodeServerListener(final UniJSCallback jsCallback) {
        // Registered only with an Activity context; otherwise nothing happens.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            final Activity activity = (Activity) mUniSDKInstance.getContext();
            getOtgReaderHelper().setDecodeServerListener(new IDecodeIDServerListener() {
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

                                // Reports go out as {type: getThisServer, data: {ip, port}} with
                                // keep-alive, so the callback fires for each one.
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
                                // The timeout-count overload also adds that count, under the key
                                // as written.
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
     * Synchronized because the read threads and JS calls can ask for the reader at the same time;
     * the first caller builds it.
     */
    private synchronized SRotgCardReader getOtgReaderHelper() {
        if (mOtgReaderHelper == null) {
            mOtgReaderHelper = new SRotgCardReader(mHandler, mUniSDKInstance.getContext());
        }
        return mOtgReaderHelper;
    }

    private void onCallbackIDCardResult(JSONObject idInfo) {
        if (mIDCardCallback != null) {
            // Cleared after one invoke, so a repeated message for the same read is dropped.
            mIDCardCallback.invoke(idInfo);
            mIDCardCallback = null;
        }
    }
}
