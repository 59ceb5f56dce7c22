// Stand-in for the dual-screen manager service (com.android.dualscreenmanager/.DualScreenManagerService)
// that com.renletro.dualscreen.DualScreenConnector binds: a Binder served to bindService through
// Robolectric's ShadowApplication.
package host.pos;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;

import static org.robolectric.Shadows.shadowOf;

public class DualScreenManagerService extends Binder {
    public static final ComponentName COMPONENT =
            new ComponentName("com.android.dualscreenmanager", "com.android.dualscreenmanager.DualScreenManagerService");

    /** Serves a new service to bindService of the component. */
    public static DualScreenManagerService install(Application app) {
        DualScreenManagerService s = new DualScreenManagerService();
        Intent intent = new Intent();
        intent.setClassName(COMPONENT.getPackageName(), COMPONENT.getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, COMPONENT, s);
        return s;
    }
}
