// Part of the uni-app host runner: the '@' commands of the SR USB OTG and serial-port reader
// stand-ins (host.sr.SrReaderSim behind USB and behind a serial port path). Both transports lead to
// the same simulated reader, which holds the sample ID card and the sample SIM card (host.sim.SimCard).
package host.at;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Host;
import host.HostCommands;
import host.sr.SerialSrReader;
import host.sr.SrIdCard;
import host.sr.SrReaderSim;
import host.sr.UsbSrReader;
import host.sim.SimCard;

/**
 * Registers the SR reader commands, and every command acts on the one simulated reader shared by
 * the USB and serial transports. sr-serial uses the serial reader made in start, so start must run
 * first. run returns null for any name it does not handle.
 */
public class SrReaders implements HostCommands {
    private final SrReaderSim reader = new SrReaderSim(SrIdCard.sample(), SimCard.sample());
    private SerialSrReader serial;
    private UsbSrReader usb;

    @Override
    public void start(Host host) throws Exception {
        serial = new SerialSrReader(reader, SerialSrReader.defaultPath());
    }

    @Override
    public Map<String, String> commands() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("sr-usb", "[noperm]: plug the SR USB reader (noperm: the user has not allowed it yet)");
        m.put("sr-usb-unplug", ": unplug the SR USB reader");
        m.put("sr-serial", "[path]: the SR serial reader's port path (moves it to path when given)");
        m.put("sr-idcard", "on|off: the sample ID card on the SR reader");
        m.put("sr-sim", "[blank|out]: the sample SIM card (or a blank white card) in the SR reader's slot, or none");
        m.put("sr-mute", "on|off: the SR reader stops answering");
        return m;
    }

    @Override
    public String run(String name, String args, Host host) throws Exception {
        args = args == null ? "" : args.trim();
        switch (name) {
            case "sr-usb":
                if (usb != null) {
                    usb.unplug(host.getApplication());
                }
                usb = UsbSrReader.plug(host.getApplication(), reader, !args.equals("noperm"));
                return "SR USB reader plugged: " + usb.device.getDeviceName() + (args.equals("noperm") ? " (no permission)" : "");
            case "sr-usb-unplug":
                if (usb != null) {
                    usb.unplug(host.getApplication());
                    usb = null;
                }
                return "SR USB reader unplugged";
            case "sr-serial":
                if (!args.isEmpty()) {
                    serial.detach();
                    serial = new SerialSrReader(reader, args);
                }
                return "SR serial reader at " + serial.path;
            case "sr-idcard":
                reader.idCard = args.equals("off") ? null : SrIdCard.sample();
                return "ID card " + (reader.idCard == null ? "off" : "on") + " the SR reader";
            case "sr-sim":
                reader.simCard = args.equals("out") ? null : args.equals("blank") ? SimCard.blank() : SimCard.sample();
                return reader.simCard == null ? "SR reader's SIM slot empty" : "SIM card in the SR reader: " + reader.simCard.describe();
            case "sr-mute":
                reader.mute = args.equals("on");
                return "SR reader " + (reader.mute ? "silent" : "answering");
            default:
                return null;
        }
    }
}
