/*
 * Connects to a remote system service and reports the outcome to a WeiposClient.Callback on the
 * main thread. init first asks the hidden ServiceManager for the service by name through
 * reflection and connects at once if it finds it. Otherwise init binds with an intent, and
 * onServiceConnected starts waitForService, which polls until the nested "service_biz" entry
 * answers and then calls connectedWeiposService. The volatile state field gates all these paths.
 * Every outcome goes through the main-looper handler, as message 1 (ready) or message 0 (error
 * text). When the binder dies, the connection is released and init runs again; refused binds are
 * retried with growing delays.
 */
package com.renletro.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.renletro.api.LocalService;
import com.renletro.api.Scanner;
import com.renletro.api.WeiposClient;
import com.renletro.exception.ServiceException;
import com.renletro.weipass.IWeiposService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WeiposServiceClient implements WeiposClient, Handler.Callback
{
    public Context context;
    public WeiposClient.Callback callback;
    public Handler handler = null;
    /**
     * Remote interface, null while disconnected; the polling thread in waitForService also writes
     * it.
     */
    public IWeiposService service;
    public String packageName;
    // 0 = disconnected, 1 = binding, 2 = connected
    public volatile int state = 0;
    /**
     * Set only when the lookup by name found nothing; bindRemoteService does nothing unless it is
     * true.
     */
    public boolean needsBind = false;
    /**
     * Counts scheduled bind retries; scheduleRetry stops after five. A connection starts the count
     * again.
     */
    public int retryCount = 0;
    public static WeiposServiceClient instance;

    public Runnable retryRunnable = new Runnable()
    {
        public void run()
        {
            // Skips the retry if the state has left 0 in the meantime.
            if (state == 0)
                init(context, callback);
        }
    };

    public ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            Log.d("Weipos_SDK", "onServiceConnected:" + binder);
            // Readiness is polled on its own thread, because the sleeps in the poll would
            // otherwise block the main thread that delivers this callback.
            waitForService(binder);
        }

        public void onServiceDisconnected(ComponentName name)
        {
            Log.d("Weipos_SDK", "onServiceDisconnected:" + name);
            // Resets the state to 0 and calls onDestroy; no rebind is started from here.
            releaseService();
        }
    };

    public IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient()
    {
        public void binderDied()
        {
            Log.e("Weipos_SDK", "binderDied!restart bind Service!");
            // The state is reset first; init would otherwise return early on state 2. The callback
            // is kept aside, since releaseService drops it.
            Callback cb = callback;
            releaseService();
            init(context, cb);
        }
    };

    public void init(Context ctx, Callback callback)
    {
        Log.d("Weipos_SDK", "init:" + ctx);
        // The callback is stored before the null check so that the error below can reach it
        // through handleMessage.
        this.callback = callback;

        if (ctx == null) {
            reportError("Context 不能为空，请传入正确的参数！");
            return;
        }

        this.context = ctx.getApplicationContext();
        Log.d("Weipos_SDK", "current state:" + state);

        // Calls made while connected or connecting return here, after they have already replaced
        // the stored callback and context.
        if (state == 2) {
            Log.w("Weipos_SDK", "旺UI服务已经启动！");
            return;
        }

        if (state == 1) {
            Log.w("Weipos_SDK", "正在连接旺UI服务，请等待！");
            return;
        }

        this.packageName = context.getPackageName();
        // A non-null binder from the direct lookup skips both binding and polling.
        IBinder binder = getServiceBinder("WeiposService");
        Log.d("Weipos_SDK", "find WUI service:" + binder);
        needsBind = binder == null;

        if (binder != null)
            connectedWeiposService(binder);
        else
            bindRemoteService();
    }

    public Object resolveService(Class iface)
    {
        // Resolved through the shared ServiceRegistry; the result is null if creating the object
        // failed.
        return ServiceRegistry.getInstance().getImpl(iface);
    }

    public Scanner getCardReader()
    {
        Object scanner = resolveService(Scanner.class);
        NullChecks.assertNull(scanner);
        // A null result passes the cast and is returned as null.
        return (Scanner) scanner;
    }

    public String getVersion()
    {
        try {
            // Returns null while no service is connected; a RemoteException is rethrown as
            // ServiceException with its message.
            return service != null ? service.getVersion() : null;
        } catch (RemoteException ex)
        {
            ex.printStackTrace();
            throw new ServiceException(ex.getMessage());
        }
    }

    public final IBinder getServiceBinder(String name)
    {
        IBinder binder = null;

        try
        {
            // ServiceManager is not part of the public SDK, so its static getService(String) is
            // reached by reflection and invoked with a null receiver.
            Class clazz = Class.forName("android.os.ServiceManager");
            Method method = clazz.getMethod("getService", new Class[]{String.class});
            binder = (IBinder) method.invoke(null, new Object[]{name});
        } catch (NoSuchMethodException ex)
        {
            // Each reflection failure is printed and leaves binder null, so init falls back to
            // binding.
            ex.printStackTrace();
        } catch (ClassNotFoundException ex)
        {
            ex.printStackTrace();
        } catch (IllegalAccessException ex)
        {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex)
        {
            ex.printStackTrace();
        } catch (InvocationTargetException ex)
        {
            ex.printStackTrace();
        }

        return binder;
    }

    public final void releaseService()
    {
        // Clears the interface, notifies onDestroy and then drops the callback, so handleMessage
        // ignores later messages until init sets a callback again.
        service = null;

        if (callback != null)
            callback.onDestroy();

        callback = null;
        synchronized (this) {
            state = 0;
        }
    }

    public void reportError(String msg)
    {
        handler.sendMessage(handler.obtainMessage(0, msg));
    }

    public final void connectedWeiposService(final IBinder iBinder)
    {
        synchronized (this) {
            Log.d("Weipos_SDK", "connectedWeiposService:" + state);

            // Calls that arrive after the connection is established change nothing.
            if (state == 2)
                return;

            try
            {
                // A dead binder later triggers release and a new init through deathRecipient; if
                // linking fails, the failure is printed and the connection still proceeds.
                iBinder.linkToDeath(deathRecipient, 0);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

            service = IWeiposService.Stub.asInterface(iBinder);
            synchronized (this) {
                // A non-null proxy moves the state to 2 and restarts the retry count; a null proxy
                // leaves the state at 0.
                state = (service == null) ? 0 : 2;
                if (state == 2)
                    retryCount = 0;
            }
            // handleMessage turns message 1 into onInitOk on the main thread.
            handler.sendEmptyMessage(1);
        }
    }

    public final void bindRemoteService()
    {
        if (needsBind) {
            try {
                // Binds only from the disconnected state, so a pending bind or a live connection
                // is left alone.
                if (state != 0)
                    return;

                Intent intent = new Intent("cn.weipass.action.bizservice");
                intent.setPackage("cn.weipass.service");
                // BIND_AUTO_CREATE lets the system start the target service; a true result only
                // means the bind is under way, and the binder arrives later in onServiceConnected.
                boolean willBind = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                Log.d("Weipos_SDK", "willBind:" + willBind);

                if (willBind) {
                    synchronized (this) {
                        state = 1;
                    }
                } else {
                    scheduleRetry();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                // Any throwable from building the intent or binding is printed, and its message is
                // sent to onError.
                reportError(ex.getMessage());
            }
        }
    }

    public final void scheduleRetry()
    {
        // The delay grows linearly: the first retry waits 30000 ms, the second 60000 ms, up to
        // 150000 ms for the fifth; the refusal after that reports an error instead.
        if (retryCount < 5)
            handler.postDelayed(retryRunnable, 30000 * ++retryCount);
        else
            reportError("连接旺UI服务失败，请重启设备后重试，如果还不行则请联系技术支持！");
    }

    // Polls the bound service for up to five minutes until its business service responds
    public final void waitForService(final IBinder iBinder)
    {
        new Thread()
        {
            public void run()
            {
                // The deadline of 300000 ms is checked before each attempt, with a one-second
                // pause between attempts.
                long endTime = System.currentTimeMillis() + 300000L;

                while (System.currentTimeMillis() < endTime) {
                    service = IWeiposService.Stub.asInterface(iBinder);

                    if (service != null && service.asBinder().pingBinder()) {
                        try {
                            IBinder binder = service.getService("service_biz");

                            // The service counts as ready only when the nested binder exists, is
                            // alive and answers a ping.
                            if (binder != null && binder.isBinderAlive() && binder.pingBinder()) {
                                // The outer binder is passed, not the nested one, so linkToDeath
                                // watches the main service.
                                connectedWeiposService(iBinder);
                                break;
                            }
                        } catch (RemoteException ex)
                        {
                            ex.printStackTrace();
                        }
                    }

                    try
                    {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ex)
                    {
                        // An interrupt is printed, and polling goes on until the deadline.
                        ex.printStackTrace();
                    }

                }

                if (state != 2)
                    reportError("连接旺UI服务失败，请重启设备后重试，如果还不行则请联系技术支持！");
            }
        }.start();
    }

    public boolean handleMessage(Message msg)
    {
        // Messages that arrive while no callback is set are dropped.
        if (callback != null) {
            switch (msg.what) {
                case 0:
                    callback.onError((String) msg.obj);
                    break;
                case 1:
                    callback.onInitOk();
                    break;
            }
        }
        // Returning false passes the message on to Handler.handleMessage, which does nothing for a
        // plain Handler.
        return false;
    }

    public LocalService getPrinter()
    {
        Object printer = resolveService(LocalService.class);
        NullChecks.assertNull(printer);
        return (LocalService) printer;
    }

    public WeiposServiceClient()
    {
        // Because the looper is given explicitly, the client can be built on any thread, and all
        // callbacks still run on the main thread.
        handler = new Handler(Looper.getMainLooper(), this);
    }

    public static final WeiposClient getInstance()
    {
        if (instance == null)
            instance = new WeiposServiceClient();

        return instance;
    }
}
