/*
 * Hand-written AIDL-style Binder interface. Stub.asInterface turns an IBinder into an AidlService,
 * using the local object when the binder lives in this process and a Proxy otherwise. The Proxy
 * performs transaction 1 and wraps the returned binder with ShidaService.Stub.asInterface.
 */
package com.renletro.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.renletro.shida.ShidaService;

/**
 * Binder client interface of the Shida POS service (action com.start.smartpos.AIDL_SERVICE).
 * Transaction 1 returns the binder of the card slot service.
 */
public interface AidlService extends IInterface {
    public static final String DESCRIPTOR = "com.renletro.aidl.AidlService";

    public ShidaService getShidaService() throws RemoteException;

    abstract class Stub extends Binder implements AidlService {

        public static AidlService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the object only for a same-process binder registered
            // under DESCRIPTOR; for a remote binder it gives null, so a Proxy is made.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof AidlService ? (AidlService) iin : new AidlService.Stub.Proxy(obj);
        }

        public static class Proxy implements AidlService {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public ShidaService getShidaService() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The interface token must match the one the service checks, and readException
                    // rethrows any exception the service wrote into the reply.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    return ShidaService.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    // Both Parcels are recycled even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
