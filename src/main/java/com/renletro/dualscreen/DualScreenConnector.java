/*
 * Process-wide singleton that binds to the dual-screen manager service and reports the outcome to
 * one DSMConnectListener. connect either reports ready at once when the held binder is alive or
 * binds to the service. The service connection and a death recipient then store or clear the
 * binder, mirror it into DSMBinderHolder and notify the listener. Each notify method drops the
 * listener after calling it, so a listener gets at most one callback. setContext must be called
 * before connect or disconnect.
 */
package com.renletro.dualscreen;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.landicorp.android.eptapi.dualscreen.DSMConnectListener;
import com.landicorp.android.eptapi.log.Logger;

public class DualScreenConnector {

	public static final Logger logger = Logger.getLogger(DualScreenConnector.class);
	public static final DualScreenConnector instance = new DualScreenConnector();
	
	public IBinder binder ;
	// Set while a bindService call holds the connection, even when its binder died or is still
	// pending; disconnect unbinds on it.
	public boolean bound;
	public DSMConnectListener listener;
	public Context context;
	public Handler handler = new Handler(Looper.getMainLooper());
	
	public void setContext(Context context){
		this.context = context;
	}
	
	public static DualScreenConnector getInstance(){
		return instance;
	}
	
    public final void notifyReady() {
        if (listener != null) {
            listener.onReady(null);
            listener = null;
        }
    }
    
    public final void notifyDisconnect() {
        if (listener != null) {
            listener.onDisconnect();
            listener = null;
        }
    }

    public final void notifyError() {
        if (listener != null) {
            listener.onError();
            listener = null;
        }
    }
    
    /**
     * A binder that has died but has not yet been cleared counts as disconnected.
     */
    public final boolean isConnected() {
        return binder != null && binder.isBinderAlive() ;
    }
    
    /**
     * Must stay paired with setBinder, which passes the binder to the same DSMBinderHolder.
     */
    public final void clearBinder() {
        binder = null;
		com.landicorp.android.eptapi.dualscreen.DSMBinderHolder.getInstance().clearBinder();
    }
    public ServiceConnection serviceConnection = new ServiceConnection() {
    	
    	@Override
    	public void onServiceConnected(ComponentName name, IBinder service) {
    	    logger.debug("------------- service [com.android.dualscreenmanager] connected! -------------");
    	    // The binder is stored and watched before the listener hears onReady, so isConnected
    	    // is already true inside that callback.
    	    setBinder(service);
    	    notifyReady();
    	}
    	
    	@Override
    	public void onServiceDisconnected(ComponentName name) {
    	    logger.error("------------- service [com.android.dualscreenmanager] disconnected! -------------");
    		clearBinder();
    		notifyDisconnect();
    	}
    };

    /**
     * Death arrives separately from onServiceDisconnected and takes the same path; if the binder
     * is already dead, linkToDeath throws RemoteException, which is only printed.
     */
    public final void watchBinderDeath(IBinder binder) {
        if (binder != null) {
            try {
                binder.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
						logger.error("------------- service [com.android.dualscreenmanager] binder died!!!-------------");
                        clearBinder();
                        notifyDisconnect();
                    }
                }, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    public final void setBinder(IBinder binder) {
        this.binder = binder;
        com.landicorp.android.eptapi.dualscreen.DSMBinderHolder.getInstance().setBinder(binder);
        watchBinderDeath(this.binder);
    }
    
    /**
     * unbindService does not call onServiceDisconnected, so the listener is dropped first and gets
     * no callback.
     */
    public void disconnect() {
        if (bound) {
            logger.warn("----------------- unbind service[com.android.dualscreenmanager] ---------------------");
            context.unbindService(serviceConnection);
            bound = false;
            listener = null;
            clearBinder();
        }
    }

	public void connect(DSMConnectListener listener) {
		// A later connect replaces any listener still waiting for a callback.
		this.listener = listener;
		if(isConnected()) {
			notifyReady();
			return;
		}
		Intent serviceIntent = new Intent();
		serviceIntent.setClassName("com.android.dualscreenmanager", "com.android.dualscreenmanager.DualScreenManagerService");
		boolean bindResult =context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		// The OR keeps bound true after an earlier successful bind, so a failed retry cannot lose
		// the need to unbind.
		bound |= bindResult;
        logger.warn("----------------- bind service[com.android.dualscreenmanager] " +(bindResult ? "success" : "fail")+ "---------------------");
		// A failed bind is reported through onError, and the listener is then dropped.
		if(!bindResult){
			this.notifyError();
		}
	}

}
