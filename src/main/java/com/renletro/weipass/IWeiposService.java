/*
 * Binder client for a remote service that offers two calls: getService returns a named IBinder and
 * getVersion returns a string. Stub.asInterface returns the local implementation when the binder
 * lives in this process, and otherwise wraps it in Proxy. Each Proxy call writes the interface
 * token, makes a synchronous transact with a fixed transaction code, rethrows any remote exception
 * through readException, and then reads the result.
 */
package com.renletro.weipass;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWeiposService extends IInterface {
	public IBinder getService(String name) throws RemoteException ;
	public String getVersion() throws RemoteException ;
 
 abstract class Stub extends Binder implements IWeiposService {
	    
	    public static IWeiposService asInterface(IBinder obj) {
	       // A null binder yields null rather than a proxy.
	       if(obj == null) {
	          return null;
	       } else {
	          // queryLocalInterface returns an object only for a binder in this process that is
	          // registered under the same descriptor.
	          IInterface iin = obj.queryLocalInterface("cn.weipass.service.IWeiposService");
	          return iin != null && iin instanceof IWeiposService?(IWeiposService)iin:new IWeiposService.Stub.Proxy(obj);
	       }
	    }
	    
	    public static class Proxy implements IWeiposService {
	       public IBinder remote;
	       
	       public Proxy(IBinder remote) {
	          this.remote = remote;
	       }
	       
	       @Override
	       public IBinder asBinder() {
	          return this.remote;
	       }
	    
	 	    //getVersion
	 	    @Override
	 	    public String getVersion() throws RemoteException {
	 	       Parcel _data = Parcel.obtain();
	 	       Parcel _reply = Parcel.obtain();
	 	       
	 	       String _result;
	 	       try {
	 	          _data.writeInterfaceToken("cn.weipass.service.IWeiposService");
	 	          // Transaction code 2 selects getVersion and code 1 selects getService. These
	 	          // numbers must match the service's dispatcher.
	 	          this.remote.transact(2, _data, _reply, 0);
	 	          _reply.readException();
	 	          _result = _reply.readString();
	 	       } finally {
	 	          // The parcels are recycled in finally, so they go back to the pool even when
	 	          // transact or readException throws.
	 	          _reply.recycle();
	 	          _data.recycle();
	 	       }
	 	       
	 	       return _result;
	 	    }
	    
	       @Override
	       public IBinder getService(String name) throws RemoteException {
	          Parcel _data = Parcel.obtain();
	          Parcel _reply = Parcel.obtain();
	          
	          IBinder _result;
	          try {
	             _data.writeInterfaceToken("cn.weipass.service.IWeiposService");
	             _data.writeString(name);
	             this.remote.transact(1, _data, _reply, 0);
	             _reply.readException();
	             _result = _reply.readStrongBinder();
	          } finally {
	             _reply.recycle();
	             _data.recycle();
	          }
	          
	          return _result;
	       }
	    
	 	   
	    }
	 }
}
