// Part of the uni-app host runner: the '@' commands of the SIM card stand-ins (a SIM card in the POS
// terminal's IC card slot or on the phone's NFC, and the terminal model).
package host.at;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;


import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Host;
import host.HostCommands;
import host.sim.PosTerminal;
import host.sim.SimCard;
import host.sim.SimIsoDepShadow;

import static org.robolectric.Shadows.shadowOf;

public class SimCommands implements HostCommands {
    private PosTerminal terminal;
    private SimCard card;
    private Tag tag;

    @Override
    public void start(Host host) throws Exception {
        shadowOf(host.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(host.getActivity())).setEnabled(true);
        terminal = PosTerminal.install(host.getApplication());
    }

    @Override
    public Map<String, String> commands() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("model", "MODEL [MANUFACTURER]: the device model (P2000 WangPOS, 1000 ITEPS Shida, TPS900 Telpo, else a phone)");
        m.put("sim", "[blank]: puts the sample SIM card (or a blank white card) in the POS terminal's IC card slot");
        m.put("sim-out", "takes the card out of the POS slot");
        m.put("simtap", "[blank]: taps a SIM card on the phone's NFC (reader mode must be on: startCheckCard)");
        m.put("simtap-off", "takes the tapped SIM card off the NFC");
        m.put("simfiles", "shows what the last SIM card holds (ICCID, IMSI, MSISDN, SMS centre)");
        return m;
    }

    @Override
    public String run(String name, String args, Host host) {
        switch (name) {
            case "model": {
                String[] a = args.trim().split("\\s+", 2);
                PosTerminal.model(a[0], a.length > 1 ? a[1] : "");
                return "Build.MODEL " + a[0] + (a.length > 1 ? ", MANUFACTURER " + a[1] : "");
            }
            case "sim":
                card = "blank".equals(args.trim()) ? SimCard.blank() : SimCard.sample();
                terminal.slot.insert(card);
                return "SIM card in the POS slot: " + card.describe();
            case "sim-out":
                terminal.slot.remove();
                return "POS slot empty";
            case "simtap": {
                ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(host.getActivity()));
                if (!nfc.isInReaderMode()) {
                    return "reader mode is off: the card is not seen";
                }
                card = "blank".equals(args.trim()) ? SimCard.blank() : SimCard.sample();
                tag = SimIsoDepShadow.tag(card);
                nfc.dispatchTagDiscovered(tag);
                return "SIM card on the NFC: " + card.describe();
            }
            case "simtap-off":
                if (tag != null) {
                    SimIsoDepShadow.takeOff(tag);
                }
                return "SIM card taken off the NFC";
            case "simfiles":
                return card == null ? "no SIM card yet" : card.describe();
            default:
                return null;
        }
    }
}
