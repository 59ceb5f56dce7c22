// Part of the uni-app host runner: the '@' commands of the SR Bluetooth reader stand-ins
// (host.sr.SrBluetoothReader: a classic SPP reader and a BLE reader, each holding the sample ID card
// and a sample SIM card), and an SR decoding server stand-in on 127.0.0.1 for them, set as the
// reader engine's server (the Bluetooth module has no setTheServer).
package host.at;

import com.renletro.bluetooth.ReaderConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Host;
import host.HostCommands;
import host.sim.SimCard;
import host.sr.SrBluetoothReader;
import host.sr.SrDecodeServer;
import host.sr.SrIdCard;

public class SrBluetoothCommands implements HostCommands {
    public static final String SPP_ADDRESS = "00:11:22:33:44:01";
    public static final String BLE_ADDRESS = "00:11:22:33:44:02";

    private SrBluetoothReader spp;
    private SrBluetoothReader ble;
    private SrDecodeServer server;

    @Override
    public void start(Host host) throws Exception {
        server = new SrDecodeServer();
        ReaderConfig.getInstance().setServer("127.0.0.1", server.port());
        spp = new SrBluetoothReader(SPP_ADDRESS, false, SrIdCard.sample(), SimCard.sample());
        ble = new SrBluetoothReader(BLE_ADDRESS, true, SrIdCard.sample(), SimCard.sample());
        host.out().println("SR Bluetooth readers: SPP " + SPP_ADDRESS + ", BLE " + BLE_ADDRESS
                + "; their decoding server 127.0.0.1:" + server.port());
    }

    @Override
    public Map<String, String> commands() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("srbt", ": the SR Bluetooth readers (address, kind, on/off, links made)");
        m.put("srbt-server", "[ok|flag|unknown|close|refuse]: the Bluetooth readers' decoding server mode; sets it as the engine's server again");
        m.put("srbt-idcard", "on|off: the sample ID card on both SR Bluetooth readers");
        m.put("srbt-power", "spp|ble on|off: switch an SR Bluetooth reader on or off");
        return m;
    }

    @Override
    public String run(String name, String args, Host host) {
        args = args == null ? "" : args.trim();
        switch (name) {
            case "srbt":
                return describe(spp) + "; " + describe(ble);
            case "srbt-server":
                if (!args.isEmpty()) {
                    server.mode = args;
                }
                ReaderConfig.getInstance().setServer("127.0.0.1", server.port());
                return "decoding server 127.0.0.1:" + server.port() + " mode " + server.mode + ", last session: " + server.lastResult;
            case "srbt-idcard":
                spp.idCard = args.equals("off") ? null : SrIdCard.sample();
                ble.idCard = args.equals("off") ? null : SrIdCard.sample();
                return "ID card " + (args.equals("off") ? "off" : "on") + " the SR Bluetooth readers";
            case "srbt-power": {
                String[] a = args.split("\\s+");
                SrBluetoothReader r = a[0].equals("ble") ? ble : spp;
                r.setOn(a.length < 2 || !a[1].equals("off"));
                return describe(r);
            }
            default:
                return null;
        }
    }

    private static String describe(SrBluetoothReader r) {
        return r.address + " " + (r.ble ? "BLE" : "SPP") + " " + (r.on ? "on" : "off") + ", links " + r.links
                + (r.idCard == null ? ", no ID card" : "");
    }
}
