/*
 * Sets the card reader mode on a terminal whose IC card service is reached only through
 * reflection. setMode loads the service manager class by name, takes the "ICCard" system service
 * from the Context, calls its set_mode(int, int) with the two arguments and returns the int that
 * call gives back. A failed lookup or access becomes an InternalErrorException, and an exception
 * thrown inside set_mode becomes a TelpoException.
 */
package com.renletro.reader2;

import android.content.Context;

import com.telpo.tps550.api.InternalErrorException;
import com.telpo.tps550.api.TelpoException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TelpoReader {


    public Context context;


    public TelpoReader(Context context) {
        this.context = context;
    }

    /**
     * set reader mode
     */
    public synchronized int setMode(int cardType, int mode) throws TelpoException {
        Class<?> serviceClass = null;
        try {
            serviceClass = Class.forName("com.common.sdk.iccard.ICCardServiceManager");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        }
        Object service = context.getSystemService("ICCard");
        Method setModeMethod = null;
        try {
            setModeMethod = serviceClass.getMethod("set_mode", int.class, int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        }
        int result = 0;
        try {
            result = ((Integer) setModeMethod.invoke(service, cardType, mode)).intValue();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new InternalErrorException();
        } catch (InvocationTargetException e) {
            throwTelpoException(e);
        }
        // result is 0 only to satisfy definite assignment; success returns the service's own result.
        return result;
    }

    /**
     * Always throws a new TelpoException with no cause attached. Being static synchronized, it
     * locks the class rather than the TelpoReader instance that setMode locks.
     */
    public synchronized static void throwTelpoException(InvocationTargetException e) throws TelpoException {
        throw new TelpoException();
    }
}
