// '@' commands of the library stand-ins (issue 12): the Weipos service app, the serial device at
// /dev/ttyGS0, and the scan screen / system scan service that answers BarcodeScanner.
package host.at;

import android.app.Activity;
import android.content.Intent;

import com.renletro.api.WeiposClient;
import com.renletro.callback.BarcodeCallback;
import com.renletro.device.BarcodeReceiver;
import com.renletro.scan.ScanActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Host;
import host.HostCommands;
import standin.SerialDeviceStandIn;
import standin.WeiposServiceStandIn;

public class LibraryCommands implements HostCommands {
    private static Host current;
    private WeiposServiceStandIn weipos;
    private SerialDeviceStandIn serial;

    @Override
    public void start(Host host) {
        current = host;
        weipos = new WeiposServiceStandIn("2.3.1");
        weipos.install(host.getApplication());
        serial = new SerialDeviceStandIn("/dev/ttyGS0");
    }

    @Override
    public Map<String, String> commands() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("weipos-die", ": the Weipos service process dies (linked clients hear of it)");
        m.put("tty-send", "hex: the device on /dev/ttyGS0 sends these bytes (it also echoes what it gets)");
        m.put("tty-received", ": the bytes the device on /dev/ttyGS0 has got");
        m.put("scan", "text: the scan screen BarcodeScanner started (or the system scan service) reads text");
        return m;
    }

    @Override
    public String run(String name, String args, Host host) throws Exception {
        switch (name) {
            case "weipos-die":
                return "weipos service died; " + weipos.die() + " client(s) told";
            case "tty-send":
                serial.send(Host.hex(args));
                return "device sent " + args;
            case "tty-received":
                return Host.show(serial.received());
            case "scan": {
                Intent started = Shadows.shadowOf(host.getApplication()).getNextStartedActivity();
                if (started != null && started.getComponent() != null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
                    ScanActivity a = (ScanActivity) Robolectric.buildActivity(c, started).setup().get();
                    a.onDecoded(args);
                    return c.getSimpleName() + " read " + args;
                }
                Intent result = new Intent("BarcodeResultAction");
                result.putExtra(BarcodeReceiver.EXTRA_CODE, args);
                host.getApplication().sendBroadcast(result);
                return "scan service read " + args;
            }
            default:
                return null;
        }
    }

    /** A Weipos callback for the runner: {@code $wcb = java host.at.LibraryCommands.weiposCallback()}. */
    public static WeiposClient.Callback weiposCallback() {
        return new WeiposClient.Callback() {
            public void onInitOk() {
                current.out().println("[weipos] onInitOk" + (Host.onMain() ? " (main thread)" : ""));
            }

            public void onError(String message) {
                current.out().println("[weipos] onError " + message);
            }

            public void onDestroy() {
                current.out().println("[weipos] onDestroy");
            }
        };
    }

    /** A scan callback for the runner: {@code $bcb = java host.at.LibraryCommands.barcodeCallback()}. */
    public static BarcodeCallback barcodeCallback() {
        return new BarcodeCallback() {
            public void onSuccess(String code) {
                current.out().println("[scan] onSuccess " + code);
            }

            public void onError(String message) {
                current.out().println("[scan] onError " + message);
            }
        };
    }
}
