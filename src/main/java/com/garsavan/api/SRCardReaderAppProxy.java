package com.garsavan.api;

import android.app.Application;

import com.velrotor.srnfcreader.SRNfcReaderModule;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;

public class SRCardReaderAppProxy implements UniAppHookProxy {
    @Override
    public void onCreate(Application application) {

        // These strings are the module names JS uses to look the modules up. All of them share one
        // try, so a failure skips the registrations after it.
        try {
            //noinspection deprecation
            UniSDKEngine.registerUniModule("Nfc-CardReader",SRNfcCardReaderModule.class);
            UniSDKEngine.registerUniModule("Otg-CardReader",SROtgCardReaderModule.class);
            UniSDKEngine.registerUniModule("SerialPort-CardReader", SRSerialPortCardReaderModule.class);
            UniSDKEngine.registerUniModule("Bluetooth-CardReader", MultiIntegratorMachineModule.class);
            UniSDKEngine.registerUniModule("SRNfcReader", SRNfcReaderModule.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * No modules are registered in sub processes.
     */
    @Override
    public void onSubProcessCreate(Application application) {

    }
}
