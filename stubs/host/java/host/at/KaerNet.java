// '@' commands of the Kaer decoding-server stand-in (host.kaer.KaerDecodeServer, on 127.0.0.1) and
// of the NFC ID card (host.kaer.ShadowKaerNfcB): start/drop the server, put a card on the phone.
package host.at;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Host;
import host.HostCommands;
import host.kaer.KaerCard;
import host.kaer.KaerDecodeServer;
import host.kaer.ShadowKaerNfcB;

public class KaerNet implements HostCommands {
    private KaerDecodeServer server;

    @Override
    public void start(Host host) {
        ShadowKaerNfcB.adapter(host.getActivity());
    }

    @Override
    public Map<String, String> commands() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("kaer-server", "[port]: start the Kaer decoding server on 127.0.0.1 (port 0 or none: a free port)");
        m.put("kaer-server-drop", ": the decoding server closes its client links");
        m.put("kaer-nfc", "resident|foreign|hkmo|none: put an ID card on the phone's NFC (none: take it away)");
        return m;
    }

    @Override
    public String run(String name, String args, Host host) throws Exception {
        args = args == null ? "" : args.trim();
        switch (name) {
            case "kaer-server":
                if (server != null) {
                    server.stop(1000);
                }
                server = KaerDecodeServer.launch(args.isEmpty() ? 0 : Integer.parseInt(args));
                return "Kaer decoding server on ws://127.0.0.1:" + server.getPort();
            case "kaer-server-drop":
                if (server != null) {
                    server.dropAll();
                }
                return "Kaer decoding server dropped its links";
            case "kaer-nfc":
                KaerCard card = KaerCard.named(args);
                if (card == null) {
                    ShadowKaerNfcB.CARDS.clear();
                    return "NFC card taken away";
                }
                ShadowKaerNfcB.CARDS.clear();
                Tag tag = ShadowKaerNfcB.tag(card);
                NfcAdapter adapter = ShadowKaerNfcB.adapter(host.getActivity());
                return ShadowKaerNfcB.dispatch(adapter, tag)
                        ? "NfcB tag delivered to " + host.getActivity().getClass().getSimpleName()
                        : "NfcB tag seen, but no page asked for it (enableDispatch)";
            default:
                return null;
        }
    }
}
