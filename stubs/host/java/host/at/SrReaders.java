// Part of the uni-app host runner: the '@' commands of the SR USB OTG and serial-port reader
// stand-ins (host.sr.SrReaderSim behind USB and behind a serial port path). Both transports lead to
// the same simulated reader, which holds the sample ID card and a SIM card.
package host.at;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Host;
import host.HostCommands;
import host.sr.SerialSrReader;
import host.sr.SrIdCard;
import host.sr.SrReaderSim;
import host.sr.UsbSrReader;

public class SrReaders implements HostCommands {
    private final SrReaderSim reader = new SrReaderSim(SrIdCard.sample(), null);
    private SerialSrReader serial;
    private UsbSrReader usb;

    @Override
    public void start(Host host) {
        serial = new SerialSrReader(reader, SerialSrReader.defaultPath());
    }

    @Override
    public Map<String, String> commands() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("sr-usb", "[noperm]: plug the SR USB reader (noperm: the user has not allowed it yet)");
        m.put("sr-usb-unplug", ": unplug the SR USB reader");
        m.put("sr-serial", "[path]: the SR serial reader's port path (moves it to path when given)");
        m.put("sr-idcard", "on|off: the sample ID card on the SR reader");
        m.put("sr-mute", "on|off: the SR reader stops answering");
        return m;
    }

    @Override
    public String run(String name, String args, Host host) {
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
            case "sr-mute":
                reader.mute = args.equals("on");
                return "SR reader " + (reader.mute ? "silent" : "answering");
            default:
                return null;
        }
    }
}
