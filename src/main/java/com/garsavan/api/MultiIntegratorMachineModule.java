/*
 * Exposes a Bluetooth ID and SIM card reader to uni-app JavaScript through one lazily created
 * SRBluetoothCardReader. initSDK stores the key, secret and password in the CommonUtil singleton
 * and creates the reader, so it must run before the other methods, which otherwise dereference a
 * null reader. SIM reads answer their callback directly with the reader's return value.
 * readIDCardInfo only starts a read: the result arrives as a Message on IDCardHandler, is turned
 * into JSON and sent to the callback saved in mCallback.
 */
package com.garsavan.api;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garsavan.idhelper.ConsantHelper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.json.JSONException;
import org.json.JSONObject;

import sunrise.api.CommonUtil;
import sunrise.bluetooth.SRBluetoothCardReader;

public class MultiIntegratorMachineModule extends UniModule {
    /**
     * Given to the reader when it is constructed; its messages carry the ID card outcome, with
     * msg.what as the result code.
     */
    private Handler idCardReadyHandler = new IDCardHandler();
    private static final String TAG = "MultMachineModule";
    private SRBluetoothCardReader srBluetoothCardReader;
    private Context mContext;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Callback of the latest readIDCardInfo call; it is never cleared here, so every later handler
     * message also goes to it.
     */
    private UniJSCallback mCallback;

    @UniJSMethod(uiThread = true)
    public void initSDK(String appKey, String appSecret, String psw){
        if (mContext == null) {
            mContext = mUniSDKInstance.getContext();
        }
        CommonUtil.getInstance().setPassword(psw);
        CommonUtil.getInstance().setAppKey(appKey);
        CommonUtil.getInstance().setAppSecret(appSecret);
        // Created once; later initSDK calls only refresh the CommonUtil credentials.
        if (srBluetoothCardReader == null){
            srBluetoothCardReader = new SRBluetoothCardReader(idCardReadyHandler,mContext);
        }
    }

    @UniJSMethod(uiThread = false)
    public void connectReader(String address, UniJSCallback uniJSCallback){
        if (mContext == null) {
            mContext = mUniSDKInstance.getContext();
        }
        uniJSCallback.invoke(srBluetoothCardReader.registerBlueCard(address));
    }

    @UniJSMethod(uiThread = false)
    public void disconnectReader(){
        if (mContext == null) {
            mContext = mUniSDKInstance.getContext();
        }
        srBluetoothCardReader.unRegisterBlueCard();
    }

    @UniJSMethod(uiThread = false)
    public void readIDCardInfo(UniJSCallback uniJSCallback){
        if (mContext == null) {
            mContext = mUniSDKInstance.getContext();
        }
        mCallback = uniJSCallback;
        srBluetoothCardReader.readIDCardByJson();
    }

    @UniJSMethod(uiThread = false)
    public void readSimCardSN(UniJSCallback uniJSCallback){
        if (mContext == null) {
            mContext = mUniSDKInstance.getContext();
        }
        uniJSCallback.invoke(srBluetoothCardReader.readMobileICCardSN());
    }

    @UniJSMethod(uiThread = false)
    public void readSimCardICCID(UniJSCallback uniJSCallback){
        if (mContext == null) {
            mContext = mUniSDKInstance.getContext();
        }
        uniJSCallback.invoke(srBluetoothCardReader.readICCID());
    }


    //读取卡信息回调
    private void callbackIDCardResult(JSONObject idInfo) {
        if (mCallback != null) {
            // A null result is sent as an empty string; otherwise the JSON text of the result is
            // sent.
            mCallback.invoke(idInfo != null ? idInfo.toString() : "");
        }
    }

    private class IDCardHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ConsantHelper.READ_CARD_SUCCESS://读取成功
                    try {
                        String idInfoStr = (String) msg.obj;
                        JSONObject resultMsg = new JSONObject(idInfoStr);
                        resultMsg.put("resCode", msg.what);
                        callbackIDCardResult(resultMsg);
                    } catch (JSONException e) {
                        // A malformed success payload is only logged, so the JS callback gets no
                        // answer for that read.
                        e.printStackTrace();
                    }
                    break;
                // Every code other than READ_CARD_SUCCESS becomes {resCode, message} with the same
                // retry text.
                default:
                    try {
                        JSONObject errorMsg = new JSONObject();
                        errorMsg.put("resCode", msg.what);
                        errorMsg.put("message", "请重试");
                        callbackIDCardResult(errorMsg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (srBluetoothCardReader != null) {
            srBluetoothCardReader.unRegisterBlueCard();
        }
        CommonUtil.clear();
    }

}
