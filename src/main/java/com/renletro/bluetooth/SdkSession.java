package com.renletro.bluetooth;

import sunrise.api.CommonUtil;

/**
 * The SDK's session: its configuration is the process-wide credentials (CommonUtil); the auth key
 * is the appKey.
 */
public class SdkSession {
    public static final SdkSession INSTANCE = new SdkSession();

    public static SdkSession getInstance() {
        return INSTANCE;
    }

    public SdkSession getConfig() {
        return this;
    }

    public String getAuthKey() {
        return CommonUtil.getInstance().getAppKey();
    }
}
