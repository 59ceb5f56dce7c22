// Stand-in for the POS terminal around the SIM readers: one IC card slot (a CardSlot) behind the
// three vendor routes (WangPOS PosCardManager, Telpo SmartCardReader, the Shida POS service bound by
// com.start.smartpos.AIDL_SERVICE), and the model the terminal reports (Build.MODEL/MANUFACTURER).
package host.sim;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.pos.sdk.card.PosCardManager;
import com.telpo.tps550.api.reader.SmartCardReader;

import org.robolectric.shadows.ShadowBuild;

import static org.robolectric.Shadows.shadowOf;

public class PosTerminal {
    public final CardSlot slot = new CardSlot();
    public final ShidaPosService shida = new ShidaPosService(slot);

    /** Puts the slot behind the vendor SDK stand-ins and serves the Shida POS service. */
    public static PosTerminal install(Application app) {
        PosTerminal t = new PosTerminal();
        PosCardManager.slot = t.slot;
        SmartCardReader.slot = t.slot;
        Intent intent = new Intent().setAction("com.start.smartpos.AIDL_SERVICE").setPackage("com.start.smartpos");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.start.smartpos", "com.start.smartpos.AidlService"), t.shida);
        return t;
    }

    /** The device model: P2000 (WangPOS), model 1000 by ITEPS (Shida), TPS900 (Telpo), or a phone. */
    public static void model(String model, String manufacturer) {
        ShadowBuild.setModel(model);
        ShadowBuild.setManufacturer(manufacturer);
    }
}
