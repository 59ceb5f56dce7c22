/*
 * Bridges a serial-port ID-card and SIM reader to JavaScript as a uni-app module. One reader
 * instance is created on first use and shared by every exported method. Connect and SIM-read calls
 * run the reader on a new thread, then post the result to the Activity's UI thread before calling
 * the JS callback. ID-card reads work differently: the reader reports back through a Handler,
 * which builds JSON and hands it once to the most recently stored callback. The card power, APDU
 * and ICCID methods return their result directly.
 */
package com.garsavan.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.renletro.reader.IDecodeIDServerListener;
import com.garsavan.idhelper.ConsantHelper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import sunrise.api.CommonUtil;
import sunrise.serialport.SRSerialPortCardReader;

public class SRSerialPortCardReaderModule extends UniModule {

    /**
     * Built lazily by getSerialPortReaderHelper, so no method needs initSDK to have run first;
     * that getter is the only place this field is assigned.
     */
    private SRSerialPortCardReader mSerialPortReaderHelper = null;
    /**
     * Holds one pending ID-card callback; onCallbackIDCardResult consumes and clears it, so a
     * second read started before the first answers replaces the earlier callback.
     */
    private UniJSCallback mIDCardCallback = null;

    /**
     * Receives the reader's ID-card results, because the reader is constructed with this Handler;
     * msg.what is the result code and msg.obj carries data only on success.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only READ_CARD_SUCCESS (0) counts as success. For example, msg.what = -10105 yields
            // {"resCode":-10105,"message":<retry text>} with no card data.
            if (msg.what != ConsantHelper.READ_CARD_SUCCESS) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("resCode", msg.what);
                jsonObject.put("message", "请重试");
                onCallbackIDCardResult(jsonObject);
            } else {
                // On success msg.obj must be a JSON string; its fields are returned as they are,
                // with resCode 0 added to them.
                String jsonInfo = (String) msg.obj;
                JSONObject jsonObject = JSONObject.parseObject(jsonInfo);
                jsonObject.put("resCode", msg.what); // 读卡结果

                onCallbackIDCardResult(jsonObject);
            }
            // Returning false lets the Handler's own handleMessage run as well after this
            // callback.
            return false;
        }
    });

    @UniJSMethod
    public void initSDK(String appKey, String appSecret, String password) {
        // Stores the credentials in the shared CommonUtil instance before the reader is fetched,
        // so a reader created by this call is built after they are set.
        CommonUtil.getInstance().setPassword(password);
        CommonUtil.getInstance().setAppKey(appKey);
        CommonUtil.getInstance().setAppSecret(appSecret);
        getSerialPortReaderHelper();
    }

    @UniJSMethod
    public void connectReader(final String serialPort, final int baudRate, final UniJSCallback jsCallback) {
        // When the context is not an Activity, no thread starts and jsCallback is never called;
        // the same holds for the other methods that check this.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            final Activity activity = (Activity) mUniSDKInstance.getContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The registration result is captured here and invoked on the UI thread, so JS
                    // receives a plain true or false.
                    boolean ret = getSerialPortReaderHelper().registerReader(serialPort, baudRate);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != jsCallback) {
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
        getSerialPortReaderHelper().closedReader();
    }


    @UniJSMethod
    public void readIDCardInfo(
            UniJSCallback uniJSCallback
    ) {
        // The result comes back through mHandler rather than from this method, which is why the
        // callback is parked in a field.
        this.mIDCardCallback = uniJSCallback;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // readIDCardByJson returns nothing here; success or failure is delivered only as a
                // Handler message.
                getSerialPortReaderHelper().readIDCardByJson();
            }
        }).start();
    }

    @UniJSMethod
    public void readSimCardSN(final UniJSCallback jsCallback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            final Activity activity = (Activity) mUniSDKInstance.getContext();
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            String ret = getSerialPortReaderHelper().readMobileICCardSN();
                            // A "-1" result from the reader is sent to JS as an empty string, so
                            // JS cannot tell it apart from a blank serial number.
                            if (ret.equals("-1")) {
                                ret = "";
                            }
                            final String finalRet = ret;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != jsCallback) {
                                        jsCallback.invoke(finalRet);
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
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // A non-negative status turns the whole 20-byte buffer into text, not
                            // just the bytes filled. A negative status is sent as its decimal text, so
                            // JS gets either ICCID text or a string such as "-1".
                            byte[] iccid = new byte[20];
                            int status = getSerialPortReaderHelper().readSimICCID(iccid);
                            String ret = "";
                            if (status >= 0){
                                ret = new String(iccid);
                            }else {
                                ret = String.valueOf(status);
                            }
                            final String finalRet = ret;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != jsCallback) {
                                        jsCallback.invoke(finalRet);
                                    }
                                }
                            });
                        }
                    }).start();
        }
    }

    /**
     * Does the same as connectReader: it registers on a worker thread and invokes the callback
     * with the boolean result on the UI thread.
     */
    @UniJSMethod
    public void registerReader(final String serialPort, final int baudRate, final UniJSCallback jsCallback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            final Activity activity = (Activity) mUniSDKInstance.getContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean ret = getSerialPortReaderHelper().registerReader(serialPort, baudRate);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != jsCallback) {
                                jsCallback.invoke(ret);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    @UniJSMethod
    public void readIDCardByJson(UniJSCallback uniJSCallback) {
        // Uses the same stored-callback path as readIDCardInfo; whichever of the two was called
        // last receives the next Handler result.
        this.mIDCardCallback = uniJSCallback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                getSerialPortReaderHelper().readIDCardByJson();
            }
        }).start();
    }

    @UniJSMethod
    public void closedReader() {
        getSerialPortReaderHelper().closedReader();
    }

    /**
     * With uiThread = false, uni-app runs this on the JS thread and returns the boolean to JS
     * synchronously.
     */
    @UniJSMethod(uiThread = false)
    public boolean cardPowerOn() {
        return getSerialPortReaderHelper().cardPowerOn();
    }

    /**
     * Passes the command APDU bytes to the powered card and returns the reader's response bytes
     * unchanged; it is meant to follow cardPowerOn.
     */
    @UniJSMethod(uiThread = false)
    public byte[] transmitCard(byte[] commandApdu) {
        return getSerialPortReaderHelper().transmitCard(commandApdu);
    }

    @UniJSMethod
    public void cardPowerOff() {
        getSerialPortReaderHelper().cardPowerOff();
    }


    @UniJSMethod(uiThread = false)
    public String readICCID() {
        return getSerialPortReaderHelper().readICCID();
    }

    @UniJSMethod
    public void setTheServer(String serverIP, int serverPort){
        getSerialPortReaderHelper().setTheServer(serverIP,serverPort);
    }

    @UniJSMethod
    public void setDecodeServerListener(final UniJSCallback jsCallback){
        if (mUniSDKInstance.getContext() instanceof Activity) {
            final Activity activity = (Activity) mUniSDKInstance.getContext();
            // Registers one listener on the shared reader; calling this again passes the reader a
            // new listener built around the new jsCallback.
            getSerialPortReaderHelper().setDecodeServerListener(new IDecodeIDServerListener() {
                @Override
                public void getThisServer(final String thisServerIP, final int thisServerPort) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != jsCallback) {
                                JSONObject jsonInfo = new JSONObject();
                                jsonInfo.put("type","getThisServer");
                                JSONObject jsonInfoData = new JSONObject();
                                jsonInfoData.put("ip",thisServerIP);
                                jsonInfoData.put("port",thisServerPort);
                                jsonInfo.put("data",jsonInfoData);

                                // invokeAndKeepAlive keeps jsCallback usable, so every server
                                // notification reaches the same JS function.
                                jsCallback.invokeAndKeepAlive(jsonInfo);
                            }
                        }
                    });
                }

                @Override
                public void getThisServer(final String thisServerIP, final int thisServerPort, final int authSamCount) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != jsCallback) {
                                JSONObject jsonInfo = new JSONObject();
                                jsonInfo.put("type","getThisServer");
                                JSONObject jsonInfoData = new JSONObject();
                                jsonInfoData.put("ip",thisServerIP);
                                jsonInfoData.put("port",thisServerPort);
                                // The extra count is sent under the key "recouunt" exactly as
                                // spelled here, so JS must read that key.
                                jsonInfoData.put("recouunt",authSamCount);
                                jsonInfo.put("data",jsonInfoData);

                                jsCallback.invokeAndKeepAlive(jsonInfo);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Synchronized because worker threads and JS calls can both reach it; without the lock two
     * readers could be created.
     */
    private synchronized SRSerialPortCardReader getSerialPortReaderHelper() {
        if (mSerialPortReaderHelper == null) {
            mSerialPortReaderHelper = new SRSerialPortCardReader(mHandler, mUniSDKInstance.getContext());
        }
        return mSerialPortReaderHelper;
    }

    private void onCallbackIDCardResult(JSONObject object) {
        // The callback is cleared after one use, so a later Handler message with no new read
        // pending is dropped.
        if (null != mIDCardCallback) {
            mIDCardCallback.invoke(object);
            mIDCardCallback = null;
        }
    }
}
