/*
 * Exposes a Bluetooth card reader client to uni-app JavaScript. Each method fetches the client
 * through BtReadClient.getInstance() and passes its arguments straight through. Every method that
 * returns a value is marked uiThread = false and hands back a number, string or JSONObject, with
 * each IDCardItem going through KaerReadConverter.convertIDCardItem first. The three listener
 * setters wrap one UniJSCallback in an SDK listener that sends every event through
 * CallbackUtil.onKeepAliveCallback, tagged with the event's name. SDK-filled byte-array
 * out-parameters are copied into the returned JSON.
 */
package com.velrotor.kaerread.read;

import com.alibaba.fastjson.JSONObject;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.OnClientCallback;
import com.cyrelio.sdk.OnDataReceivedListener;
import com.cyrelio.sdk.bt.BtReadClient;
import com.cyrelio.sdk.bt.OnBluetoothListener;
import com.velrotor.kaerread.KaerReadConverter;
import com.velrotor.kaerread.manager.BTManager;
import com.velrotor.kaerread.util.CallbackUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class BtReadModule extends UniModule {

    /**
     * uiThread = false lets uni-app run this off the UI thread and return the boolean to JS
     * synchronously, so a slow connect does not hold up the UI.
     */
    @UniJSMethod(uiThread = false)
    public boolean connectBt(String address) {
        return BtReadClient.getInstance().connectBt(address);
    }

    @UniJSMethod
    public void disconnectBt() {
        BtReadClient.getInstance().disconnectBt();
    }

    @UniJSMethod(uiThread = false)
    public int connectServer(String serverHost, String serverPort, String authCode) {
        return BtReadClient.getInstance().connectServer(
                mUniSDKInstance.getContext(),
                serverHost, serverPort, authCode);
    }

    @UniJSMethod
    public void disconnectServer() {
        BtReadClient.getInstance().disconnectServer();
    }

    @UniJSMethod(uiThread = false)
    public JSONObject readCert(int waitTimeoutMs) {
        // waitTimeoutMs goes to the SDK unchanged; readCert1 below calls the SDK's readCert
        // without any timeout argument.
        IDCardItem item = BtReadClient.getInstance().readCert(waitTimeoutMs);
        return KaerReadConverter.convertIDCardItem(item);
    }

    @UniJSMethod
    public void setReadParams(String optionStr, String authCodeStr, String userName) {
        BtReadClient.getInstance().setReadParams(optionStr, authCodeStr, userName);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject readCertWithSignature(String address) {
        // The address string is first turned into a device object by BTManager, and that object,
        // not the string, is what the SDK receives.
        IDCardItem item = BtReadClient.getInstance().readCertWithSignature(BTManager.getInstance().getBluetoothDevice(address));
        return KaerReadConverter.convertIDCardItem(item);
    }

    @UniJSMethod
    public void setBluetoothListener(UniJSCallback jsCallback) {
        // connectResult forwards its boolean, while connectionLost has no value of its own and so
        // sends null as the payload.
        BtReadClient.getInstance().setBluetoothListener(new OnBluetoothListener() {
            @Override
            public void connectResult(boolean connectResult) {
                CallbackUtil.onKeepAliveCallback("connectResult", connectResult, jsCallback);
            }

            @Override
            public void connectionLost() {
                CallbackUtil.onKeepAliveCallback("connectionLost", null, jsCallback);
            }
        });
    }

    @UniJSMethod
    public void setClientCallback(UniJSCallback jsCallback) {
        // Events are tagged with the SDK's method names as spelled, including preExcute, so JS
        // must match those exact strings to tell them apart.
        BtReadClient.getInstance().setClientCallback(new OnClientCallback() {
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
    public String readICCID() {
        return BtReadClient.getInstance().readICCID();
    }

    @UniJSMethod(uiThread = false)
    public JSONObject ReadIMSI(byte inputType, byte[] inputPassword, byte[] outputTYPE, byte[] useSMSC, byte[] retryCount, byte[] imsi){
        // JS never sees the arrays it passed, so the outputs come back in the result.
        JSONObject result = new JSONObject();
        // ReadIMSI runs before the lines below it, so the arrays they read already hold whatever
        // the SDK wrote into them; its return value is stored under code.
        result.put("code", BtReadClient.getInstance().ReadIMSI(inputType, inputPassword, outputTYPE, useSMSC, retryCount, imsi));
        // Only element 0 of outputTYPE, useSMSC and retryCount is read, so each needs at least one
        // element or an ArrayIndexOutOfBoundsException is thrown; imsi is returned as the whole
        // array.
        result.put("outputTYPE", outputTYPE[0]);
        result.put("useSMSC", useSMSC[0]);
        result.put("retryCount", retryCount[0]);
        result.put("imsi", imsi);
        return result;
    }

    @UniJSMethod(uiThread = false)
    public int  WriteIMSI( byte[] password, byte[] imsi){
        return BtReadClient.getInstance().WriteIMSI(password,imsi);
    }

    @UniJSMethod(uiThread = false)
    public int WriteSMSC(String password, byte smsc){
        return BtReadClient.getInstance().WriteSMSC(password , smsc);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject readCert1() {
        // Same conversion as readCert, but the SDK's readCert is called with no timeout.
        IDCardItem item = BtReadClient.getInstance().readCert();
        return KaerReadConverter.convertIDCardItem(item);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject sendAPDU(byte[] iApdu, byte[] oApdu, short[] oFlag) {
        // Java evaluates sendApduCommand before entering convertApduResult, so the converter
        // receives the command's return value together with oApdu and oFlag after the SDK has
        // written into them.
        return KaerReadConverter.convertApduResult(
                BtReadClient.getInstance().sendApduCommand(iApdu, oApdu, oFlag), oApdu, oFlag);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject readCertWithSign(String optionStr){
        IDCardItem item = BtReadClient.getInstance().readCertWithSign(optionStr);
        return KaerReadConverter.convertIDCardItem(item);
    }

    @UniJSMethod
    public void setOnDataReceivedListener(UniJSCallback jsCallback) {
        // All five data events forward their raw byte array unchanged to the same JS callback,
        // told apart only by the event-name tag.
        BtReadClient.getInstance().setOnDataReceivedListener(new OnDataReceivedListener() {
            @Override
            public void onCardReceived(byte[] content) {
                CallbackUtil.onKeepAliveCallback("onCardReceived", content, jsCallback);
            }

            @Override
            public void onTempReceived(byte[] content) {
                CallbackUtil.onKeepAliveCallback("onTempReceived", content, jsCallback);
            }

            @Override
            public void onQRCodeReceived(byte[] content) {
                CallbackUtil.onKeepAliveCallback("onQRCodeReceived", content, jsCallback);
            }

            @Override
            public void onTempAndQRCodeReceived(byte[] content) {
                CallbackUtil.onKeepAliveCallback("onTempAndQRCodeReceived", content, jsCallback);
            }

            @Override
            public void onTempAndCardReceived(byte[] content) {
                CallbackUtil.onKeepAliveCallback("onTempAndCardReceived", content, jsCallback);
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public int configrationParameter(byte[] initData) {
        // initData goes to the SDK as given, and its int result comes back to JS as the call's
        // synchronous return.
        return BtReadClient.getInstance().configrationParameter(initData);
    }

    @UniJSMethod(uiThread = false)
    public int deviceTickControl(int controlCMDType){
        return BtReadClient.getInstance().deviceTickControl(controlCMDType);
    }

}
