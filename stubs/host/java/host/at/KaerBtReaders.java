// '@' commands of the Kaer Bluetooth stand-ins (host.kaer SPP/BLE readers, host.bt radio shadows):
// the simulated Bluetooth devices near the phone, the card on them, terminal events, a lost link.
package host.at;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Host;
import host.HostCommands;
import host.bt.ShadowDiscoveryAdapter;
import host.bt.ShadowPairingDevice;
import host.bt.ShadowSppSocket;
import host.kaer.BleKaerReader;
import host.kaer.KaerCard;
import host.kaer.KaerReader;
import host.kaer.SppKaerReader;

/**
 * Sets up the simulated Kaer Bluetooth readers and answers the '@' commands that drive them. setUp
 * grants the Bluetooth and location permissions and switches the Robolectric adapter on. It then
 * clears the discovery sets and registers both SPP readers as socket peers with PIN 1234 and their
 * names, bonds only kt8000, makes only kt8003 discoverable, and installs the BLE reader.
 * kaer-bt-event maps card..temp-card to 0x31..0x35 and throws on any other word. kaer-bt-drop cuts
 * both SPP links at once for "now" or empty input, and otherwise sets dropAt from the hex
 * argument. Unknown names return null.
 */
public class KaerBtReaders implements HostCommands {
    /** A paired KT8000 reader, a KT8003 terminal that is discoverable and not paired, a BLE reader. */
    public final SppKaerReader kt8000 = new SppKaerReader(new KaerReader(KaerCard.resident()), "00:15:83:00:80:00", "KT8000-0001");
    public final SppKaerReader kt8003 = new SppKaerReader(new KaerReader(KaerCard.resident()), "00:15:83:00:80:03", "KT8003-0003");
    public final BleKaerReader ble = new BleKaerReader(new KaerReader(KaerCard.resident()), "00:15:83:00:B1:E0", "KT8000-BLE");

    /** Switches Bluetooth on, grants the app its Bluetooth and location permissions, and places the devices. */
    @Override
    public void start(Host host) {
        setUp(host.getApplication());
    }

    public KaerBtReaders setUp(Application app) {
        ((ShadowApplication) Shadow.extract(app)).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        ShadowDiscoveryAdapter.KNOWN.clear();
        ShadowDiscoveryAdapter.DISCOVERABLE.clear();
        for (SppKaerReader r : new SppKaerReader[]{kt8000, kt8003}) {
            ShadowSppSocket.PEERS.put(r.address, r);
            ShadowPairingDevice.PINS.put(r.address, "1234");
            ShadowDiscoveryAdapter.KNOWN.add(r.address);
            ((ShadowBluetoothDevice) Shadow.extract(adapter.getRemoteDevice(r.address))).setName(r.name);
        }
        ((ShadowBluetoothDevice) Shadow.extract(adapter.getRemoteDevice(kt8000.address))).setBondState(BluetoothDevice.BOND_BONDED);
        ShadowDiscoveryAdapter.DISCOVERABLE.add(kt8003.address);
        ble.install(adapter);
        return this;
    }

    @Override
    public Map<String, String> commands() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("kaer-bt", ": list the simulated Bluetooth readers");
        m.put("kaer-bt-card", "resident|foreign|hkmo|none: the ID card on the Bluetooth and BLE readers");
        m.put("kaer-bt-event", "card|temp|qr|temp-qr|temp-card text: the KT8003 terminal pushes an event");
        m.put("kaer-bt-drop", "[now|cmd hex]: the connected readers lose the link now or at that A command (e.g. 2001)");
        return m;
    }

    @Override
    public String run(String name, String args, Host host) throws Exception {
        args = args == null ? "" : args.trim();
        switch (name) {
            case "kaer-bt":
                return "SPP " + kt8000.address + " " + kt8000.name + " (paired), SPP " + kt8003.address + " "
                        + kt8003.name + " (discoverable, PIN 1234), BLE " + ble.address + " " + ble.name;
            case "kaer-bt-card":
                for (KaerReader r : new KaerReader[]{kt8000.reader, kt8003.reader, ble.reader}) {
                    r.card = KaerCard.named(args);
                }
                return "card: " + args;
            case "kaer-bt-event": {
                String[] a = args.split("\\s+", 2);
                int cmd = java.util.Arrays.asList("card", "temp", "qr", "temp-qr", "temp-card").indexOf(a[0]) + 0x31;
                if (cmd < 0x31) {
                    throw new IllegalArgumentException("unknown event " + a[0]);
                }
                kt8003.push(cmd, (a.length > 1 ? a[1] : "").getBytes(StandardCharsets.UTF_8));
                return "KT8003 event " + a[0];
            }
            case "kaer-bt-drop":
                for (SppKaerReader r : new SppKaerReader[]{kt8000, kt8003}) {
                    if (args.isEmpty() || args.equals("now")) {
                        r.drop();
                    } else {
                        r.dropAt = Integer.parseInt(args, 16);
                    }
                }
                return "link drop " + (args.isEmpty() ? "now" : args);
            default:
                return null;
        }
    }
}
