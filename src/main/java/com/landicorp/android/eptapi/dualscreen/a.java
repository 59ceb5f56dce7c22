package com.landicorp.android.eptapi.dualscreen;

import android.os.IBinder;

/** Holds the binder of the dual-screen manager service. */
public final class a {
    private static final a INSTANCE = new a();
    private volatile IBinder binder;

    private a() {
    }

    public static a b() {
        return INSTANCE;
    }

    /** Forgets the binder. */
    public void a() {
        binder = null;
    }

    /** Keeps the binder. */
    public void a(IBinder binder) {
        this.binder = binder;
    }
}
