package com.landicorp.android.eptapi.service;

import com.landicorp.android.eptapi.listener.RemoteListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-package bookkeeping of the listeners of outstanding asynchronous requests. Ids start at 1,
 * so id 0 (a field not yet set) finds nothing.
 */
public final class ServiceVariable {
    private static final Map<String, Map<Integer, RemoteListener>> LISTENERS =
            new HashMap<String, Map<Integer, RemoteListener>>();
    private static int lastId;

    private ServiceVariable() {
    }

    public static synchronized int saveListener(String packageName, RemoteListener listener) {
        Map<Integer, RemoteListener> map = LISTENERS.get(packageName);
        if (map == null) {
            map = new HashMap<Integer, RemoteListener>();
            LISTENERS.put(packageName, map);
        }
        int id = ++lastId;
        map.put(id, listener);
        return id;
    }

    public static synchronized RemoteListener getListener(String packageName, int id) {
        Map<Integer, RemoteListener> map = LISTENERS.get(packageName);
        return map == null ? null : map.get(id);
    }

    /**
     * Removes the listener saved under id and returns what {@link MasterController#uninstallListener}
     * takes for it (its event id), or null when nothing was saved under id.
     */
    public static synchronized Integer removeListener(String packageName, int id) {
        Map<Integer, RemoteListener> map = LISTENERS.get(packageName);
        RemoteListener l = map == null ? null : map.remove(id);
        return l == null ? null : Integer.valueOf(l.getEventId());
    }
}
