// Part of the uni-app host runner: the '@' commands of the SR NFC ID reading stand-ins (the SR
// decoding server on 127.0.0.1 and the ID card on the phone's NFC).
package host.at;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;


import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Host;
import host.HostCommands;
import host.sr.SrDecodeServer;
import host.sr.SrIdCard;

import static org.robolectric.Shadows.shadowOf;

/**
 * Enables NFC, then opens the SR decoding server on the sr.port system property (16001 by
 * default), or on the no-argument constructor's port when that throws IOException. srcard
 * dispatches a fresh sample card's tag only while the adapter is in reader mode. srcard-off only
 * marks the last card not present. Unknown names return null.
 */
public class SrNfcCommands implements HostCommands {
    private SrDecodeServer server;
    private SrIdCard card;

    @Override
    public void start(Host host) throws Exception {
        shadowOf(host.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(host.getActivity())).setEnabled(true);
        try {
            server = new SrDecodeServer(Integer.getInteger("sr.port", 16001));
        } catch (java.io.IOException busy) {
            server = new SrDecodeServer();
        }
        host.out().println("SR decoding server on 127.0.0.1:" + server.port());
    }

    @Override
    public Map<String, String> commands() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("srserver", "[ok|flag|unknown|close|refuse|down]: SR decoding server mode (down stops it); prints its address");
        m.put("srcard", "puts the sample resident ID card on the phone's NFC (reader mode must be on)");
        m.put("srcard-off", "takes the ID card off");
        return m;
    }

    @Override
    public String run(String name, String args, Host host) throws Exception {
        switch (name) {
            case "srserver":
                if ("down".equals(args)) {
                    server.stop();
                    return "SR decoding server stopped";
                }
                if (!args.isEmpty()) {
                    server.mode = args;
                }
                return "SR decoding server 127.0.0.1:" + server.port() + " mode " + server.mode
                        + ", last session: " + server.lastResult;
            case "srcard": {
                ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(host.getActivity()));
                if (!nfc.isInReaderMode()) {
                    return "reader mode is off: the card is not seen";
                }
                card = SrIdCard.sample();
                nfc.dispatchTagDiscovered(card.tag());
                return "ID card on the reader";
            }
            case "srcard-off":
                if (card != null) {
                    card.present = false;
                }
                return "ID card taken off";
            default:
                return null;
        }
    }
}
