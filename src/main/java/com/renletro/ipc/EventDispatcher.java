/*
 * Routes event transactions from other processes to local listeners keyed by event id. register
 * and unregister keep a SparseArray of per-event LinkedLists, and onTransact reads the event id
 * from the incoming Parcel and passes the rest of the payload to the first listener for that id.
 * detachAll and handleRemoteCrash notify every listener and then empty the table. All table access
 * is synchronized on the listeners object, and an optional IpcController is told the calling pid
 * around each dispatch.
 */
package com.renletro.ipc;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.SparseArray;

import com.landicorp.android.eptapi.listener.EventCode;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;

import java.util.Iterator;
import java.util.LinkedList;

public class EventDispatcher
     extends Binder
{
    /**
     * Maps event id to a LinkedList of RemoteListener; unregister drops a list once it empties.
     */
    public SparseArray listeners = new SparseArray();
    
    /**
     * Null until setController; every use checks for null, so dispatch works without a controller.
     */
    public IpcController controller = null;
    
    public static final Logger logger = Logger.getLogger(EventDispatcher.class);
    
    public void register(RemoteListener listener)
    {
        synchronized (this.listeners)
        {
            LinkedList list = (LinkedList)this.listeners.get(listener.getEventId());
            if (list == null)
            {
                list = new LinkedList();
                this.listeners.put(listener.getEventId(), list);
            }
            else
            {
                // A listener already in the list, by equals, is not added again, so one remove in
                // unregister takes it out fully.
                if (list.contains(listener)) {
                    return;
                }
            }
            list.add(listener);
        }
    }
    
    public void detachAll()
    {
        LinkedList list;
        synchronized (this.listeners)
        {
            int size = this.listeners.size();
            for (int i = 0; i < size; i++)
            {
                list = (LinkedList)this.listeners.valueAt(i);
                Iterator iterator = list.iterator();
                while (iterator.hasNext())
                {
                    RemoteListener listener = (RemoteListener)iterator.next();
                    if (listener != null) {
                        // Each listener in every list gets onDetached, then the whole table is
                        // cleared in one step.
                        listener.onDetached();
                    }
                }
            }
            this.listeners.clear();
        }
    }
    
    public void handleRemoteCrash()
    {
        LinkedList list;
        synchronized (this.listeners)
        {
            int size = this.listeners.size();
            for (int i = 0; i < size; i++)
            {
                list = (LinkedList)this.listeners.valueAt(i);
                Iterator iterator = list.iterator();
                while (iterator.hasNext())
                {
                    RemoteListener listener = (RemoteListener)iterator.next();
                    if (listener != null) {
                        // Same walk as detachAll, but listeners are told the remote side crashed
                        // rather than detached.
                        listener.notifyRemoteCrash();
                    }
                }
            }
            this.listeners.clear();
        }
    }
    
    public void unregister(RemoteListener listener)
    {
        synchronized (this.listeners)
        {
            LinkedList list = (LinkedList)this.listeners.get(listener.getEventId());
            if (list != null)
            {
                list.remove(listener);
                // onDetached runs whenever a list exists for the listener's event id, even if this
                // listener was not in it.
                listener.onDetached();
                // Dropping the emptied list makes get return null for this id, so the next
                // register creates a fresh list.
                if (list.isEmpty()) {
                    this.listeners.remove(listener.getEventId());
                }
            }
        }
    }
    
    public void setController(IpcController controller)
    {
        this.controller = controller;
    }
    
    public void removeEventListeners(int eventId)
    {
        LinkedList list;
        synchronized (this.listeners)
        {
            list = (LinkedList)this.listeners.get(eventId);
            // The entry is removed before its listeners get onDetached; an unknown id changes
            // nothing.
            this.listeners.remove(eventId);
            if (list != null)
            {
                Iterator iterator = list.iterator();
                while (iterator.hasNext())
                {
                    RemoteListener listener = (RemoteListener)iterator.next();
                    listener.onDetached();
                }
            }
        }
    }
    
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
    {
        logger.debug("onTransact | code :0x" + Integer.toHexString(code));
        // Code 256 asks the app to quit
        if (code == 256)
        {
            if (this.controller != null) {
                this.controller.quitApp();
            }
            // The quit path returns without reading the payload or setting the calling pid.
            return super.onTransact(code, data, reply, flags);
        }
        int callingPid = Binder.getCallingPid();
        logger.info("------------------RECEIVED-----------[" + code + "] callingPid=" + callingPid);
        try
        {
            if (this.controller != null) {
                // The pid is set before the lock is taken and cleared in the finally block, so it
                // is cleared even if reading or notifying throws.
                this.controller.setIPCInvokePid(callingPid);
            }
            synchronized (this.listeners)
            {
                // The first int of the payload is the event id; reading it moves the data position
                // past it.
                int eventId = data.readInt();
                logger.info("# [MC EVENT] -> " + EventCode.getDescription(eventId));
                LinkedList list = (LinkedList)this.listeners.get(eventId);
                if ((list != null) && (!list.isEmpty()))
                {
                    logger.info("------------------LISTENER IS OK--------------");
                    
                    // Only the first listener for the id is notified; later ones in the list get
                    // nothing from this dispatch.
                    RemoteListener first = (RemoteListener)list.getFirst();
                    if (first != null)
                    {
                        // Hand the listener a copy of the rest of the payload
                        Parcel copy = Parcel.obtain();
                        // For a 20-byte payload read to position 4, 16 bytes are appended, and the
                        // position is reset to 0 so the listener reads from the start of the copy.
                        copy.appendFrom(data, data.dataPosition(), data.dataSize() - data.dataPosition());
                        copy.setDataPosition(0);
                        // notifyData runs while the listeners lock is held, so another thread
                        // calling register or unregister waits until it returns.
                        first.notifyData(copy);
                        
                        logger.info("------------------LISTENER done--------------");
                    }
                    else
                    {
                        logger.info("------------------LISTENER IS null--------------");
                    }
                }
                else
                {
                    logger.info("------------------LISTENER IS null--------------");
                }
                return super.onTransact(code, data, reply, flags);
            }
        }
        finally
        {
            if (this.controller != null) {
                this.controller.clearIPCInvokePid();
            }
        }
    }
}
