package com.velrotor.kaerread.read;

import com.alibaba.fastjson.JSONObject;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.OnClientCallback;
import com.cyrelio.sdk.otg.OtgReadClient;
import com.velrotor.kaerread.KaerReadConverter;
import com.velrotor.kaerread.util.CallbackUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 开尔OTG读取模块
 */
public class OtgReadModule extends UniModule {

    /**
     * Host and port make the server's ws:// URL; the auth code is the account it signs in with.
     */
    @UniJSMethod(uiThread = false)
    public int connectServer(String serverHost, String serverPort, String authCode) {
        return OtgReadClient.getInstance().connectServer(
                mUniSDKInstance.getContext(),
                "ws://" + serverHost + ":" + serverPort, authCode, "");
    }

    @UniJSMethod
    public void setClientCallback(UniJSCallback jsCallback) {
        // The tags preExcute, updateProgress and onConnectChange are the same ones the other
        // modules send, so one JS handler can serve any reader type.
        OtgReadClient.getInstance().setClientCallback(new OnClientCallback() {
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
    public int connectDevice() {
        return OtgReadClient.getInstance().connectDevice(
                mUniSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = false)
    public boolean disconnectOtg() {
        return OtgReadClient.getInstance().disconnectOtg();
    }

    @UniJSMethod(uiThread = false)
    public JSONObject readCertWithNet() {
        // readCertWithNet and readCertWithoutNet differ only in which SDK read they call; both
        // results pass through the same converter.
        IDCardItem item = OtgReadClient.getInstance().readCertWithNet();
        return KaerReadConverter.convertIDCardItem(item);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject readCertWithoutNet() {
        IDCardItem item = OtgReadClient.getInstance().readCertWithoutNet();
        return KaerReadConverter.convertIDCardItem(item);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject sendAPDU(byte[] iApdu, byte[] oApdu, short[] oFlag) {
        // sendApduCommand writes into oApdu and oFlag before the converter reads them, so the
        // returned JSON carries the response alongside the status code.
        return KaerReadConverter.convertApduResult(
                OtgReadClient.getInstance().sendApduCommand(iApdu, oApdu, oFlag), oApdu, oFlag);
    }

}
