// Part of the uni-app host runner (stands in for the app code that hands CardDevice a Handler): a
// main-looper Handler that prints every message it gets.
package host.mpos;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class PrintingHandler extends Handler {
    public PrintingHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        System.out.println("[handler] what " + msg.what + ": " + msg.obj);
    }
}
