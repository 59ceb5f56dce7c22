// Stand-in for the Weipos system service app (cn.weipass.service): the Binder that
// WeiposServiceClient reaches through bindService(cn.weipass.action.bizservice). It answers
// IWeiposService tx 1 getService(name) and tx 2 getVersion(), and it can die like a service process.
package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeiposServiceStandIn extends Binder {
    public static final String ACTION = "cn.weipass.action.bizservice";
    public static final String PACKAGE = "cn.weipass.service";
    public static final String DESCRIPTOR = "cn.weipass.service.IWeiposService";

    public final String version;
    private final Map<String, IBinder> services = new HashMap<>();
    private final List<DeathRecipient> recipients = new CopyOnWriteArrayList<>();

    public WeiposServiceStandIn(String version) {
        this.version = version;
        services.put("service_biz", new Binder());
    }

    /** Serves this binder to bindService(ACTION, PACKAGE) of the application. */
    public void install(Application app) {
        Intent intent = new Intent(ACTION);
        intent.setPackage(PACKAGE);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(PACKAGE, PACKAGE + ".BizService"), this);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                data.enforceInterface(DESCRIPTOR);
                IBinder service = services.get(data.readString());
                reply.writeNoException();
                reply.writeStrongBinder(service);
                return true;
            case 2:
                data.enforceInterface(DESCRIPTOR);
                reply.writeNoException();
                reply.writeString(version);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        recipients.add(recipient);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return recipients.remove(recipient);
    }

    /** The service process dies: each linked recipient hears of it on a binder thread; returns how many. */
    public int die() throws InterruptedException {
        List<DeathRecipient> linked = new java.util.ArrayList<>(recipients);
        recipients.clear();
        Thread t = new Thread(() -> linked.forEach(DeathRecipient::binderDied), "binder-death");
        t.start();
        t.join();
        return linked.size();
    }
}
