/*
 * Maps each API interface to a base class and hands out one cached object per interface. The
 * constructor fills implClasses with fourteen pairs. getImpl looks in instances first and, on a
 * miss, creates the mapped class by reflection and stores the result. getInstance keeps one shared
 * registry in a static field, created on the first call, and WeiposServiceClient reaches its
 * implementations through it.
 */
package com.renletro.base;

import com.renletro.api.CallbackHandler;
import com.renletro.api.CardHandler;
import com.renletro.api.CardTask;
import com.renletro.api.DeviceHandler;
import com.renletro.api.Ledger;
import com.renletro.api.LocalService;
import com.renletro.api.MessageService;
import com.renletro.api.NetworkHandler;
import com.renletro.api.PrinterHandler;
import com.renletro.api.Reader;
import com.renletro.api.ReaderHandler;
import com.renletro.api.Scanner;
import com.renletro.api.SecureReader;
import com.renletro.api.ServiceHandler;

import java.util.HashMap;

public final class ServiceRegistry
{
    public static ServiceRegistry instance;
    /**
     * Interface-to-object cache that getImpl fills; an entry is added only after creation
     * succeeds.
     */
    public final HashMap instances = new HashMap();
    /**
     * Interface-to-class table, filled in the constructor.
     */
    public final HashMap implClasses = new HashMap();

    public static final ServiceRegistry getInstance()
    {
        if (instance == null)
            instance = new ServiceRegistry();

        return instance;
    }

    // Creates the registered implementation on first use and caches it
    public final Object getImpl(Class iface)
    {
        Object impl = instances.get(iface);

        // A null entry means the object has not been created yet, so nothing is cached when
        // creation throws, and the next call tries again.
        if (impl == null) {
            Class implClass = (Class) implClasses.get(iface);

            try {
                impl = implClass.newInstance();
                instances.put(iface, impl);
            } catch (Exception ex)
            {
                // Every exception is printed and null is returned, including the
                // NullPointerException raised for an interface that has no mapped class.
                ex.printStackTrace();
            }
        }

        return impl;
    }

    public ServiceRegistry()
    {
        implClasses.put(Reader.class, BaseReader.class);
        implClasses.put(CardTask.class, BaseCardTask.class);
        implClasses.put(SecureReader.class, BaseSecureReader.class);
        implClasses.put(CardHandler.class, BaseCardHandler.class);
        implClasses.put(CallbackHandler.class, BaseCallbackHandler.class);
        implClasses.put(ReaderHandler.class, BaseReaderHandler.class);
        implClasses.put(NetworkHandler.class, BaseNetworkHandler.class);
        implClasses.put(Ledger.class, BaseLedger.class);
        implClasses.put(Scanner.class, BaseScanner.class);
        implClasses.put(LocalService.class, BaseLocalService.class);
        implClasses.put(MessageService.class, BaseMessageService.class);
        implClasses.put(DeviceHandler.class, BaseDeviceHandler.class);
        implClasses.put(PrinterHandler.class, BasePrinterHandler.class);
        implClasses.put(ServiceHandler.class, BaseServiceHandler.class);
    }
}
