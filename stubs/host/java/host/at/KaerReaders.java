// '@' commands of the Kaer reader stand-ins (host.kaer): the card on the readers, the simulated
// serial reader's port path, and plugging the simulated USB OTG reader.
package host.at;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Host;
import host.HostCommands;
import host.kaer.KaerCard;
import host.kaer.KaerReader;
import host.kaer.SerialKaerReader;
import host.kaer.UsbKaerReader;

public class KaerReaders implements HostCommands {
    private final KaerReader serialReader = new KaerReader(KaerCard.resident());
    private final KaerReader usbReader = new KaerReader(KaerCard.resident());
    private SerialKaerReader serial;
    private UsbKaerReader usb;

    @Override
    public void start(Host host) throws Exception {
        serial = new SerialKaerReader(serialReader, SerialKaerReader.defaultPath());
    }

    @Override
    public Map<String, String> commands() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("kaer-card", "resident|foreign|hkmo|none: the ID card on the Kaer serial and USB readers");
        m.put("kaer-serial", "[path]: the Kaer serial reader's port path (moves it to path when given)");
        m.put("kaer-usb", "[frame|pack] [drop=i,j]: plug the Kaer USB reader (pack mode may drop packs once)");
        m.put("kaer-usb-unplug", ": unplug the Kaer USB reader");
        return m;
    }

    @Override
    public String run(String name, String args, Host host) throws Exception {
        args = args == null ? "" : args.trim();
        switch (name) {
            case "kaer-card":
                serialReader.card = KaerCard.named(args);
                usbReader.card = KaerCard.named(args);
                return "card: " + args;
            case "kaer-serial":
                if (!args.isEmpty()) {
                    serial.detach();
                    serial = new SerialKaerReader(serialReader, args);
                }
                return "Kaer serial reader at " + serial.path;
            case "kaer-usb":
                usbReader.packMode = false;
                for (String a : args.split("\\s+")) {
                    if (a.equals("pack")) {
                        usbReader.packMode = true;
                    } else if (a.startsWith("drop=")) {
                        for (String i : a.substring(5).split(",")) {
                            usbReader.dropPacks.add(Integer.parseInt(i.trim()));
                        }
                    }
                }
                if (usb == null) {
                    usb = UsbKaerReader.plug(host.getApplication(), usbReader);
                }
                return "Kaer USB reader plugged: " + usb.device.getDeviceName()
                        + (usbReader.packMode ? " (pack mode, drop " + usbReader.dropPacks + ")" : " (frame mode)");
            case "kaer-usb-unplug":
                if (usb != null) {
                    usb.unplug(host.getApplication());
                    usb = null;
                }
                return "Kaer USB reader unplugged";
            default:
                return null;
        }
    }
}
