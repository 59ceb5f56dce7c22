package com.landicorp.android.eptapi.listener;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.landicorp.android.eptapi.utils.PausableHandler;

/**
 * A listener for one event of the POS device service. The event data reach {@link #onListened}
 * on the listener's handler thread (the main thread when no handler is given).
 */
public abstract class RemoteListener {
    private final Handler handler;
    private String packageName;

    public RemoteListener() {
        this(null);
    }

    public RemoteListener(PausableHandler handler) {
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    public abstract int getEventId();

    public abstract void onListened(Parcel data);

    public void onDetached() {
    }

    public void onCrash() {
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    /** Runs onListened with the data on the handler's thread, then recycles the data. */
    public void notifyData(final Parcel data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    onListened(data);
                } finally {
                    data.recycle();
                }
            }
        });
    }

    public void notifyRemoteCrash() {
        onCrash();
    }
}
