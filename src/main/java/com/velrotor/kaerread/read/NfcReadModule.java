/*
 * Exposes an NFC card reader client to uni-app JavaScript through NfcReadClient.getInstance().
 * connectServer and setClientCallback behave as in the Bluetooth module. enableDispatch and
 * disableDispatch hand the uni-app Context to the SDK, and readCardWithIntent reads from the
 * Intent of the hosting Activity. Card results become JSON through KaerReadConverter, and sendAPDU
 * returns the SDK's output arrays together with its status.
 */
package com.velrotor.kaerread.read;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.OnClientCallback;
import com.cyrelio.sdk.nfc.NfcReadClient;
import com.velrotor.kaerread.KaerReadConverter;
import com.velrotor.kaerread.util.CallbackUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 开尔NFC读取模块
 */
public class NfcReadModule extends UniModule {

    @UniJSMethod(uiThread = false)
    public int connectServer(String serverHost, String serverPort, String authCode) {
        return NfcReadClient.getInstance().connectServer(
                mUniSDKInstance.getContext(),
                serverHost, serverPort, authCode);
    }

    @UniJSMethod
    public void setClientCallback(UniJSCallback jsCallback) {
        NfcReadClient.getInstance().setClientCallback(new OnClientCallback() {
            @Override
            public void preExcute(long flag) {
                CallbackUtil.onKeepAliveCallback("preExcute", flag, jsCallback);
            }

            @Override
            public void updateProgress(int pro) {
                CallbackUtil.onKeepAliveCallback("updateProgress", pro, jsCallback);
            }

            @Override
            public void onConnectChange(int stat) {
                CallbackUtil.onKeepAliveCallback("onConnectChange", stat, jsCallback);
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public boolean enableDispatch() {
        // Both dispatch calls pass the Context of the uni-app instance that owns this module and
        // return the SDK's boolean unchanged.
        return NfcReadClient.getInstance().enableDispatch(mUniSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = false)
    public boolean disableDispatch() {
        return NfcReadClient.getInstance().disableDispatch(mUniSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = false)
    public JSONObject readCardWithIntent() {
        IDCardItem item = null;
        // An Intent is only reachable from an Activity; if the instance's Context is anything
        // else, no read takes place and item stays null when it is handed to the converter.
        if(mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            // getIntent() supplies whatever Intent the Activity currently holds.
            item = NfcReadClient.getInstance().readCardWithIntent(activity.getIntent());
        }
        return KaerReadConverter.convertIDCardItem(item);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject sendAPDU(byte[] iApdu, byte[] oApdu, short[] oFlag) {
        // The SDK fills oApdu and oFlag before the converter receives them, so JS gets the
        // response bytes and flags in the returned JSON.
        return KaerReadConverter.convertApduResult(
                NfcReadClient.getInstance().sendApduCommand(iApdu, oApdu, oFlag), oApdu, oFlag);
    }

}
