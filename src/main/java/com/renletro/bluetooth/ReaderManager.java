/*
 * Holds the process-wide ReaderSettings that drivers share, created on first use with fresh
 * settings and auto-connect enabled. It also stores a server index in SharedPreferences and a
 * started flag that readWithTimeout sets while a read waits. A connectivity receiver resets the
 * fetch and check times and wakes one thread waiting on lock whenever the network is connected.
 */
package com.renletro.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ReaderManager  {
    public static ReaderManager instance;
    public static String TAG = "ReaderManagerService";
    public ReaderSettings settings;
    public List serverList = new ArrayList();
    public boolean autoRefresh = true;
    public Object lock = new Object();
    public long serverListTtl = 86400000L;// 24小时
    public long retryInterval = 1800000L;// 30分钟
    public long lastFetchTime = 0L;
    public long lastCheckTime = 0L;
    public Comparator serverComparator = null;
    public boolean started;


    public ReaderSettings getSettings(){
        return settings;
    }

    /**
     * Does nothing for a null context or an unconnected network. Exceptions are only logged.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (context == null) {
                return;
            }

            try {
                if (ReaderManager.this.isNetworkConnected(context)) {
                    // Both times are set to zero before the lock is notified, so the woken thread
                    // sees them cleared.
                    lastFetchTime = 0L;
                    lastCheckTime = 0L;
                    synchronized(ReaderManager.this.lock) {
                        ReaderManager.this.lock.notify();
                    }
                }
            } catch (Exception e) {
                SrLog.error(ReaderManager.TAG, e.getMessage());
            }

        }
    };

    /**
     * True only when there is an active network that is both available and connected.
     */
    public final boolean isNetworkConnected(Context cxt) {
        if (cxt == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager)cxt.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ns = cm.getActiveNetworkInfo();

        if (ns != null && ns.isAvailable()) {
            return ns.isConnected();
        } else {
            return false;
        }
    }

    /**
     * The first call creates the instance with new settings; later calls return that same
     * instance.
     */
    public static ReaderManager getInstance() {
        if (instance == null){
            createInstance(null);
        }
        return instance;
    }

    /**
     * The context matters only on the first call, and the constructor does not keep it.
     */
    public static ReaderManager getInstance(Context context) {
        if (instance == null){
            createInstance(context);
        }
        return instance;
    }


    /**
     * Returns 0 for a null context, for a missing key, or when reading the preferences throws,
     * because finally returns the current index.
     */
    public int getServerIndex(Context cxt) {
        int index = 0;
        if (cxt != null) {

            try {
                SharedPreferences pref = cxt.getSharedPreferences("READERMANAGER_SERVER_LIST", Context.MODE_PRIVATE);
                index = pref.getInt("SERVER_INDEX", 0);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                return index;
            }
        }

        return index;
    }

    public ReaderManager setServer(String ip, int port) {
        // Changes only the port of the server that the settings find for this host.
        settings.findServer(ip).setPort(port);
        return this;
    }


    public void saveServerIndex(Context cxt, int index) {
        if (cxt != null) {
            SrLog.info(TAG, "" + index);
            SharedPreferences.Editor editor = cxt.getSharedPreferences("READERMANAGER_SERVER_LIST", Context.MODE_PRIVATE).edit();
            editor.putInt("SERVER_INDEX", index);
            // commit writes synchronously. A null context skips saving.
            editor.commit();
        }

    }

    public void setStarted(boolean started) {
        this.started = started;
    }


    public ReaderManager setSettings(ReaderSettings settings) {
        this.settings =  settings;
        return this;
    }

    /**
     * The comparator orders servers by ascending priority, so a server with priority 1 sorts
     * before one with priority 3.
     */
    public ReaderManager(Context context, ReaderSettings settings) {
        this.settings =  settings;
        this.serverComparator = new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return ((ServerInfo)lhs).getPriority() - ((ServerInfo)rhs).getPriority();
            }
        };
    }

    public static void createInstance(Context context){
        // Replaces any existing instance with one that has new settings, then enables auto-connect
        // on those settings.
        instance = new ReaderManager(context,new ReaderSettings());
        ReaderManager.getInstance().getSettings().setAutoConnect(true);
        Tracer.note("");
    }
}
