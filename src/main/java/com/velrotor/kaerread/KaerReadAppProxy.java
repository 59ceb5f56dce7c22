/*
 * Registers the reader modules with the uni-app engine when the app starts, each under the JS name
 * it is looked up by. Sub-process creation does nothing.
 */
package com.velrotor.kaerread;

import android.app.Application;

import com.velrotor.kaerread.read.BtReadModule;
import com.velrotor.kaerread.read.NfcReadModule;
import com.velrotor.kaerread.read.OtgReadModule;
import com.velrotor.kaerread.read.SerialReadModule;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;

/**
 * AppProxy，启动时注册各读卡模块
 */
public class KaerReadAppProxy implements UniAppHookProxy {
    @Override
    public void onSubProcessCreate(Application application) {

    }

    @Override
    public void onCreate(Application application) {
        // All five registrations share one try block and the exception is only printed, so one
        // failure skips every registration after it.
        try {
            UniSDKEngine.registerUniModule("BtRead", BtReadModule.class);
            UniSDKEngine.registerUniModule("OtgRead", OtgReadModule.class);
            UniSDKEngine.registerUniModule("NfcRead", NfcReadModule.class);
            UniSDKEngine.registerUniModule("SerialRead", SerialReadModule.class);
            UniSDKEngine.registerUniModule("KaerRead", KaerReadModule.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
