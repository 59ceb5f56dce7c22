// Part of the uni-app host runner (stands in for an app using the POS library): a dual-screen
// connection listener that prints what happens, for the runner's direct calls.
package host.pos;

import com.landicorp.android.eptapi.dualscreen.DSMConnectListener;

public class PrintingDsmListener implements DSMConnectListener {
    @Override
    public void onReady(Object manager) {
        System.out.println("[dual-screen] onReady");
    }

    @Override
    public void onDisconnect() {
        System.out.println("[dual-screen] onDisconnect");
    }

    @Override
    public void onError() {
        System.out.println("[dual-screen] onError");
    }
}
