// Part of the uni-app host runner: starts the POS device service and dual-screen manager stand-ins
// (package host.pos) and adds the '@' commands that drive them.
package host.at;

import com.renletro.hex.HexUtils;

import host.Host;
import host.HostCommands;
import host.pos.DualScreenManagerService;
import host.pos.PosDeviceService;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Installs the POS device service and the dual-screen manager, then changes or prints the
 * service's fields while holding its lock. felica-card accepts only an 8-byte hex IDm and clears
 * the stored blocks when the IDm changes; empty input puts back the previous IDm. dock takes the
 * terminal off only for "off". Other names print the state.
 */
public class PosCommands implements HostCommands {
    private PosDeviceService service;

    @Override
    public void start(Host host) {
        service = PosDeviceService.install();
        DualScreenManagerService.install(host.getApplication());
    }

    @Override
    public Map<String, String> commands() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("pos", ": show the POS device service's state (digit display, lights, beeper, fiscal, FeliCa, dock)");
        m.put("felica-card", "<IDm hex>|off : put a FeliCa card with that IDm on the reader, or take it off");
        m.put("dock", "on|off : put the terminal on the Wi-Fi dock or take it off");
        return m;
    }

    @Override
    public String run(String name, String args, Host host) {
        PosDeviceService s = service;
        synchronized (s) {
            switch (name) {
                case "felica-card":
                    if (args.equals("off")) {
                        s.cardPresent = false;
                        return "FeliCa card taken off";
                    }
                    if (!args.isEmpty()) {
                        byte[] idm = Host.hex(args);
                        if (idm.length != 8) {
                            return "IDm must be 8 bytes";
                        }
                        s.idm = idm;
                        s.blocks.clear();
                    }
                    s.cardPresent = true;
                    return "FeliCa card " + HexUtils.encodeHex(s.idm, 0, 8) + " on the reader";
                case "dock":
                    s.dockPresent = !args.equals("off");
                    return s.dockPresent ? "terminal on the dock" : "terminal off the dock";
                default:
                    return "digits " + Arrays.toString(s.lines) + " lights " + Arrays.toString(s.lightStatus)
                            + "\nbeep " + s.beepFrequency + " Hz " + s.beepMillis + " ms (" + s.beepCount + " beeps)"
                            + "\nfiscal powered " + s.fiscalPowered + "\nfelica open " + s.felicaMode
                            + " card " + (s.cardPresent ? HexUtils.encodeHex(s.idm, 0, 8) : "none")
                            + "\ndock " + (s.dockPresent ? "present" : "absent") + " paired " + s.dockPaired
                            + " networks " + s.networks + " pair activity " + s.pairActivityCalls
                            + "\ntask ids " + s.taskIds;
            }
        }
    }
}
