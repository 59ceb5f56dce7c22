// Part of the uni-app host runner (stands in for an app using the POS library): a dock pairing
// listener that prints its result, for the runner's direct calls.
package host.pos;

import com.landicorp.android.eptapi.dock.WifiDocker;

public class PrintingPairListener extends WifiDocker.OnPairResultListener {
    @Override
    public void onPaired() {
        System.out.println("[dock] onPaired");
    }

    @Override
    public void onError(int errorCode) {
        System.out.println("[dock] onError " + errorCode);
    }
}
