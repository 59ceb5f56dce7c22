/*
 * Exposes the Bluetooth side of reading to JS: location-permission checks, discovery, bonding and
 * pairing, all handed to the shared BTManager and PermissionUtil. JS should call setBtCallback
 * first, since it registers the broadcast receiver and stores the callback that events and errors
 * arrive on. The receiver is unregistered when the activity is destroyed.
 */
package com.velrotor.kaerread;

import android.app.Activity;

import com.alibaba.fastjson.JSONArray;
import com.velrotor.kaerread.manager.BTManager;
import com.velrotor.kaerread.util.CallbackUtil;
import com.velrotor.kaerread.util.PermissionUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class KaerReadModule extends UniModule {

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Undoes the registration done by setBtCallback. If that was never called, the manager
        // catches the resulting error.
        BTManager.getInstance().unregisterReceiver(mUniSDKInstance.getContext());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the listener passed in checkLocationPermission learns the user's answer.
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // ========================================== 蓝牙 ==========================================

    @UniJSMethod
    public void checkLocationPermission(final UniJSCallback jsCallback) {
        // With a context that is not an Activity, no request is made and jsCallback is never
        // answered.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            PermissionUtil.getInstance().requestPermissions(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean isSuccess, String msg) {
                    // Code 0 means granted and -1 not granted, with PermissionUtil's message
                    // attached.
                    CallbackUtil.onCallback(isSuccess ? 0 : -1, msg, jsCallback);
                }
            });
        }
    }

    @UniJSMethod
    public void setBtCallback(UniJSCallback callback) {
        BTManager.getInstance().setBtCallback(mUniSDKInstance.getContext(), callback);
    }

    /**
     * Runs off the UI thread and returns the array directly. It also caches the devices, so later
     * bond calls by address can find them.
     */
    @UniJSMethod(uiThread = false)
    public JSONArray getBondedDevices() {
        return BTManager.getInstance().getBondedDevices();
    }

    @UniJSMethod
    public void startDiscovery() {
        BTManager.getInstance().startDiscovery();
    }

    @UniJSMethod
    public void cancelDiscovery() {
        BTManager.getInstance().cancelDiscovery();
    }

    @UniJSMethod(uiThread = false)
    public boolean createBondDevice(String deviceAddress) {
        return BTManager.getInstance().createBondDevice(deviceAddress);
    }

    @UniJSMethod(uiThread = false)
    public boolean removeBondDevice(String deviceAddress) {
        return BTManager.getInstance().removeBondDevice(deviceAddress);
    }

    @UniJSMethod(uiThread = false)
    public boolean setPin(String deviceAddress, String pin) {
        return BTManager.getInstance().setPin(deviceAddress, pin);
    }
}
