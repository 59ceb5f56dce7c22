package com.landicorp.android.eptapi.utils;

import android.os.Handler;
import android.os.Looper;

import com.renletro.handler.MessageHandlerApi;

/**
 * The handler on whose thread a {@link com.landicorp.android.eptapi.listener.RemoteListener}
 * receives its events.
 */
public class PausableHandler extends Handler implements MessageHandlerApi {
    public PausableHandler(Looper looper) {
        super(looper);
    }
}
