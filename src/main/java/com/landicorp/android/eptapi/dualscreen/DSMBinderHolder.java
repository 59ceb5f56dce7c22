package com.landicorp.android.eptapi.dualscreen;

import android.os.IBinder;

/** Holds the binder of the dual-screen manager service. */
public final class DSMBinderHolder {
    private static final DSMBinderHolder INSTANCE = new DSMBinderHolder();
    private volatile IBinder binder;

    private DSMBinderHolder() {
    }

    public static DSMBinderHolder getInstance() {
        return INSTANCE;
    }

    /** Forgets the binder. */
    public void clearBinder() {
        binder = null;
    }

    /** Keeps the binder. */
    public void setBinder(IBinder binder) {
        this.binder = binder;
    }
}
