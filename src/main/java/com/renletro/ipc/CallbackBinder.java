/*
 * Binder that, on transaction code 2, runs a stored Runnable while the IpcController holds the
 * calling process id, so the action can ask which process triggered it.
 */
package com.renletro.ipc;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public class CallbackBinder extends Binder
{
    public Runnable action;
    
    public CallbackBinder(IpcController controller, Runnable action)
    {
        this.action = action;
        this.controller = controller;
    }
    
    public IpcController controller;
    
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
    {
        // Code 2 runs the action on behalf of the calling process
        if (code == 2)
        {
            // The caller's pid is set just before the action and cleared just after, so it is
            // visible only during action.run().
            int callingPid = Binder.getCallingPid();
            
            controller.setIPCInvokePid(callingPid);
            action.run();
            controller.clearIPCInvokePid();
        }
        // Every code, 2 included, then goes on to Binder's default handling, whose result is
        // returned.
        return super.onTransact(code, data, reply, flags);
    }
}
