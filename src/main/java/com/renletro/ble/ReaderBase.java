/*
 * Shared base of the listener and reader types, holding a name and an Android Handler, both null
 * until set.
 */
package com.renletro.ble;

import android.os.Handler;

/**
 * 公共类
 */
public abstract class ReaderBase {

    public String name;
    public Handler handler;

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
