/*
 * Process-wide client of the POS device service, reached through the Android service manager. Each
 * public call builds a data Parcel, package name first, and sends it as one Binder transaction
 * through transact(). transact() looks the service up again on each call and links the death
 * recipient whenever the binder object changes. Asynchronous results and events come back to the
 * single EventDispatcher binder that installListener hands to the service. This object is that
 * dispatcher's controller, so the service can set or clear the caller pid or make the app quit,
 * and a dead service reaches the dispatcher as a remote crash.
 */
package com.landicorp.android.eptapi.service;

import android.app.ActivityThread;
import android.app.Application;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.renletro.ipc.EventDispatcher;
import com.renletro.ipc.IpcController;

/**
 * Client of the POS device service (registered with the service manager as {@link #SERVICE_NAME}).
 * <p>Transactions: {@link #TX_REQUEST} [pkg, code, param...] answered by [int error, data...];
 * {@link #TX_ASYNC_REQUEST} [pkg, code, eventId, param...] answered by [int error], the result comes
 * later as event eventId to the listener binder; {@link #TX_INSTALL_LISTENER} [pkg, eventId, listener
 * binder]; {@link #TX_UNINSTALL_LISTENER} [pkg, eventId]; {@link #TX_SET_TASK_ID} [pkg, id]. Events
 * reach the listener binder ({@link EventDispatcher}) as [int eventId, payload...].
 */
public class MasterController implements IpcController {
    public static final String SERVICE_NAME = "eptapi_master";
    public static final int TX_REQUEST = 1;
    public static final int TX_ASYNC_REQUEST = 2;
    public static final int TX_INSTALL_LISTENER = 3;
    public static final int TX_UNINSTALL_LISTENER = 4;
    public static final int TX_SET_TASK_ID = 5;

    private static final Logger logger = Logger.getLogger(MasterController.class);
    private static final MasterController INSTANCE = new MasterController();

    private final EventDispatcher dispatcher = new EventDispatcher();
    private IBinder service;
    private volatile int invokePid;

    /**
     * Forwards the death of the linked service process to the dispatcher as a remote crash.
     */
    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            logger.error("device service died");
            dispatcher.handleRemoteCrash();
        }
    };

    /**
     * Gives the dispatcher this controller, whose IpcController methods it can then call.
     */
    private MasterController() {
        dispatcher.setController(this);
    }

    public static MasterController getInstance() {
        return INSTANCE;
    }

    /** The package name of this application. */
    public String getDefaultAppName() {
        Application app = ActivityThread.currentApplication();
        // Null before the process has an Application object, so callers may get null as the
        // package name.
        return app == null ? null : app.getPackageName();
    }

    /**
     * Looked up on every call, so a restarted service is picked up; synchronized so that comparing
     * and linking a new binder runs for one caller at a time.
     */
    private synchronized IBinder service() throws RequestException {
        IBinder b = ServiceManager.getService(SERVICE_NAME);
        if (b == null) {
            throw new RequestException("device service " + SERVICE_NAME + " not found");
        }
        // Links the death recipient only when the binder object differs from the one last seen;
        // repeated calls with the same binder link nothing more.
        if (b != service) {
            try {
                b.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                // linkToDeath throws RemoteException when the binder is already dead; this is
                // reported as a failed request.
                throw new RequestException("device service is dead", e);
            }
            service = b;
        }
        return b;
    }

    private void transact(int tx, Parcel data, Parcel reply) throws RequestException {
        try {
            // Flags 0 make this a blocking two-way call; a false return means the service did not
            // handle transaction code tx.
            if (!service().transact(tx, data, reply, 0)) {
                throw new RequestException("device service did not handle transaction " + tx);
            }
        } catch (RemoteException e) {
            throw new RequestException("device service call failed", e);
        }
        // Rewinds the reply so callers read it from its start, the int error code first.
        reply.setDataPosition(0);
    }

    /** Synchronous request: the reply comes back at position 0, an int error code then the data. */
    public void request(String packageName, int code, Parcel param, Parcel reply) throws RequestException {
        Parcel data = Parcel.obtain();
        try {
            data.writeString(packageName);
            data.writeInt(code);
            // Copies the whole of param after package and code; param must be non-null, and the
            // caller still owns and recycles it, as it does reply.
            data.appendFrom(param, 0, param.dataSize());
            transact(TX_REQUEST, data, reply);
        } finally {
            // Only the Parcel made here is recycled; reply belongs to the caller.
            data.recycle();
        }
    }

    /** Asynchronous request: its result arrives as the listener's event. */
    public void request(String packageName, int code, Parcel param, RemoteListener listener) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeString(packageName);
            data.writeInt(code);
            // The event id tells the service which event should carry the result back to the
            // dispatcher binder.
            data.writeInt(listener.getEventId());
            data.appendFrom(param, 0, param.dataSize());
            transact(TX_ASYNC_REQUEST, data, reply);
            // An empty reply counts as error -1. For example, an empty reply to code 4360 throws
            // "FELICA_COMMAND_ASYNC(4360) refused: -1", while a reply starting with 0 returns
            // normally.
            int error = reply.dataAvail() > 0 ? reply.readInt() : -1;
            if (error != 0) {
                throw new RequestException(RequestCode.getDescription(code) + " refused: " + error);
            }
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    public void installListener(String packageName, RemoteListener listener) throws RequestException {
        // The listener is registered with the dispatcher before the service is told; a
        // RequestException from the transaction leaves that registration in place.
        dispatcher.register(listener);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeString(packageName);
            data.writeInt(listener.getEventId());
            // The same dispatcher binder is sent for every listener; the event id written above is
            // what differs.
            data.writeStrongBinder(dispatcher);
            transact(TX_INSTALL_LISTENER, data, reply);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** Drops the listeners of the event id that {@link ServiceVariable#removeListener} returned. */
    public void uninstallListener(String packageName, int eventId) {
        // Listeners are dropped from the dispatcher first and regardless of the service; a failed
        // transaction is only logged, so this never throws RequestException.
        dispatcher.removeEventListeners(eventId);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeString(packageName);
            data.writeInt(eventId);
            transact(TX_UNINSTALL_LISTENER, data, reply);
        } catch (RequestException e) {
            logger.warn("uninstallListener: " + e.getMessage());
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    public void setTaskID(String packageName, int id) throws RequestException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeString(packageName);
            data.writeInt(id);
            transact(TX_SET_TASK_ID, data, reply);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Override
    public void setIPCInvokePid(int pid) {
        invokePid = pid;
    }

    @Override
    public void clearIPCInvokePid() {
        // 0 stands for no pid set.
        invokePid = 0;
    }

    @Override
    public void quitApp() {
        logger.warn("device service asks the app to quit");
        // Listeners are detached first, since nothing in this process runs after killProcess on
        // its own pid.
        dispatcher.detachAll();
        Process.killProcess(Process.myPid());
    }
}
