/*
 * Exposes an NFC identity-card reader to uni-app JavaScript. init configures the SrReader,
 * startReadCard runs a background polling loop, and stopReadCard ends it. The SrReader and the
 * INfcCardReader it wraps are both created lazily from the SDK context and reused across calls, so
 * the reader given to SrReader is the same one the loop polls. The volatile mIsStop flag is the
 * only link between the JS-facing methods and the loop thread. Loop events go to one kept-alive
 * callback on the UI thread, typed onReadCardStart, onReadCardData or onReadCardError.
 */
package com.velrotor.srnfcreader;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renletro.idcardsrv.INfcCardReader;
import com.renletro.idcardsrv.SrReader;
import com.velrotor.srnfcreader.dev.ReaderStdNfc;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class SRNfcReaderModule extends UniModule {

    private INfcCardReader mNfcCardReader = null;
    private SrReader mReader = null;
    /**
     * True while no loop runs; startReadCard clears it, stopReadCard sets it, and the loop checks
     * it on each pass.
     */
    private volatile boolean mIsStop = true;

    /**
     * getReader also calls this, so SrReader and the polling loop share one NFC reader.
     */
    private INfcCardReader getNfcCardReader() {
        if (mNfcCardReader == null) {
            mNfcCardReader = new ReaderStdNfc(mUniSDKInstance.getContext());
        }
        return mNfcCardReader;
    }

    private SrReader getReader() {
        if (mReader == null) {
            mReader = new SrReader(mUniSDKInstance.getContext(), getNfcCardReader());
        }
        return mReader;
    }

    @UniJSMethod
    public void init(String appKey, String appSecret, String password, String activationCode, UniJSCallback jsCallback) {
        // Without an Activity context, init returns without ever calling the callback, because
        // results are posted back through runOnUiThread.
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) mUniSDKInstance.getContext();
        SrReader reader = getReader();

        // reader.init runs on its own thread, and its Integer result is passed to the callback
        // unchanged.
        new Thread() {
            public void run() {

                Integer result = reader.init(appKey, appSecret, password, activationCode);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (jsCallback != null) {
                            jsCallback.invoke(result);
                        }
                    }
                });
            }
        }.start();

    }

    @UniJSMethod
    public void startReadCard(UniJSCallback jsCallback) {
        // A second call while a loop is running is ignored, and its callback never receives
        // events.
        if (!mIsStop) return;

        mIsStop = false;

        INfcCardReader nfcCardReader = getNfcCardReader();
        SrReader reader = getReader();

        new Thread() {
            public void run() {
                nfcCardReader.open();
                while (true) {
                    if (mIsStop) {
                        break;
                    }

                    if (nfcCardReader.isHaveCard()) {
                        onKeepAliveCallback("onReadCardStart",null, jsCallback);

                        // The progress callback is left empty, so only the final result or error
                        // is reported.
                        byte[] info = reader.readCard(5000, new SrReader.IReadProgress() {
                            @Override
                            public void onProgress(int current) {
                            }
                        });

                        if (info != null) {
                            // The bytes are decoded with the platform default charset and parsed
                            // as a JSON object, which becomes the data of onReadCardData.
                            String strInfo = new String(info);
                            JSONObject obj = JSON.parseObject(strInfo);
                            onKeepAliveCallback("onReadCardData", obj, jsCallback);
                        } else {
                            int stateCode = reader.getErrorCode();
                            JSONObject obj = new JSONObject();
                            obj.put("errorCode", stateCode);

                            // Codes of 200 and up get the activation message with the hardware
                            // fingerprint, -2 gets the not-initialized message, and any other code
                            // gets a retry message; for example, 201 takes the first branch.
                            if (stateCode >= 200) {
                                obj.put("errorMsg", "设备未激活, 激活信息： " + stateCode + " 硬件指纹：" + reader.getHardwareFingerprint());
                            } else if (stateCode == -2) {
                                obj.put("errorMsg", "未初始化！！！");
                            } else {
                                obj.put("errorMsg", "读取失败,请重试:" + stateCode);
                            }

                            onKeepAliveCallback("onReadCardError", obj, jsCallback);
                        }

                        // Wait until the card is removed before reading again
                        while (!mIsStop) {
                            // After each attempt, whether it succeeded or failed, the loop waits
                            // here until the card is removed or stopping is requested, so a card
                            // left in place is read only once.
                            if (nfcCardReader.isHaveCard()) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                break;
                            }
                        }
                    } else {
                        // Interruptions are only logged, and the loop goes on until mIsStop is
                        // set.
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    @UniJSMethod
    public void stopReadCard() {
        if (mIsStop) {
            return;
        }
        // Setting the flag makes the loop exit at its next check; close is then called on the
        // shared NFC reader.
        mIsStop = true;
        getNfcCardReader().close();
    }

    /**
     * Drops the event when there is no callback or no Activity context. The JSONObject is built on
     * the calling thread and delivered on the UI thread with invokeAndKeepAlive, so the callback
     * can fire repeatedly.
     */
    private void onKeepAliveCallback(String type, Object data, UniJSCallback jsCallback) {
        if (jsCallback == null) return;
        if (!(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) mUniSDKInstance.getContext();

        final JSONObject obj = new JSONObject();
        obj.put("type", type);
        if (data != null) {
            obj.put("data", data);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (jsCallback != null) {
                    jsCallback.invokeAndKeepAlive(obj);
                }
            }
        });
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();

        // Stops any running loop first. The NFC reader is only dereferenced while SrReader is
        // released, and the next call recreates both lazily.
        this.stopReadCard();

        if (mNfcCardReader != null) {
            mNfcCardReader = null;
        }

        if (mReader != null) {
            mReader.release();
            mReader = null;
        }
    }

}
