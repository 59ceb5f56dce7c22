// Part of the uni-app host runner (stands in for an app using the POS library): a FeliCa command
// listener that prints its result, for the runner's direct calls.
package host.pos;

import com.landicorp.android.eptapi.device.FelicaReader;
import com.renletro.hex.HexUtils;

public class PrintingCommandListener extends FelicaReader.OnCommandListener {
    @Override
    public void onSuccess(byte[] recv) {
        System.out.println("[felica] onSuccess " + HexUtils.encodeHex(recv, 0, recv.length));
    }

    @Override
    public void onError(int errorCode) {
        System.out.println("[felica] onError " + errorCode);
    }
}
