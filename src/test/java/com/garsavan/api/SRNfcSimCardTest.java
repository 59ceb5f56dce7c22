/*
 * Robolectric tests for the SIM card jobs of SRNfcCardReaderModule, which is built the way the
 * engine registers it. The model set through PosTerminal decides where the card is looked for. On
 * a phone model the card arrives as an IsoDep tag in NFC reader mode, opened by startCheckCard and
 * closed by stopCheckCard. On the listed POS models the card sits in the terminal's IC slot. In
 * both cases setRegisterICCardLister receives "ready" once a card is usable, and the read calls
 * return SN and ICCID as strings, with "-1" or "" on failure.
 */
package com.garsavan.api;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import host.Cb;
import host.sim.PosTerminal;
import host.sim.SimCard;
import host.sim.SimIsoDepShadow;
import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SIM jobs of the Nfc-CardReader module: the phone's NFC and the POS terminals' IC card slots. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimIsoDepShadow.class)
public class SRNfcSimCardTest {
    private Activity activity;
    private ShadowNfcAdapter nfc;
    private SRNfcCardReaderModule module;
    private PosTerminal terminal;

    @Before
    public void setUp() throws Exception {
        activity = Cb.nfcActivity();
        nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        // registered as SRCardReaderAppProxy registers it
        UniSDKEngine.registerUniModule("Nfc-CardReader", SRNfcCardReaderModule.class);
        module = (SRNfcCardReaderModule) UniSDKEngine.getModules().get("Nfc-CardReader").getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = new UniModule.UniSDKInstance(activity);
        terminal = PosTerminal.install(activity.getApplication());
    }

    /**
     * Runs one callback-style module method with a fresh callback and returns the string it
     * delivered within await(1).
     */
    private String call(java.util.function.Consumer<UniJSCallback> m) throws InterruptedException {
        Cb cb = new Cb();
        m.accept(cb);
        return (String) cb.await(1);
    }

    /**
     * The phone model selects NFC. Before startCheckCard, the ICCID read already answers "-1".
     */
    @Test
    public void simOnThePhonesNfc() throws Exception {
        PosTerminal.model("Pixel", "Google");
        Cb ready = new Cb();
        module.setRegisterICCardLister(ready);
        assertEquals("-1", call(module::readSimCardICCID));
        assertTrue(module.startCheckCard());
        assertTrue(nfc.isInReaderMode());
        SimCard card = SimCard.sample();
        Tag tag = SimIsoDepShadow.tag(card);
        // Dispatching the SIM tag is what fires the ready callback registered above.
        nfc.dispatchTagDiscovered(tag);
        assertEquals("ready", ready.await(1));

        assertEquals("A0B10012345678901234", call(module::readSimCardSN));
        assertEquals("89860012345678901234", call(module::readSimCardICCID));
        // readMobileCardICCID returns its value directly instead of through a callback, and the
        // value matches.
        assertEquals("89860012345678901234", module.readMobileCardICCID());

        // a card without the SN file: both SN routes fail, "-1" reaches JS as ""
        card.mf.children.remove(0x2F02);
        assertEquals("", call(module::readSimCardSN));
        // the card taken off: the negative code as text
        SimIsoDepShadow.takeOff(tag);
        assertEquals("-1", call(module::readSimCardICCID));
        // For the same missing card, the direct variant gives "" where the callback variant gives
        // "-1".
        assertEquals("", module.readMobileCardICCID());

        // Leaving check mode also takes the adapter out of reader mode.
        module.stopCheckCard();
        assertFalse(nfc.isInReaderMode());
    }

    /**
     * Each entry is a model and its maker. A blank card is put in the slot before the model is
     * set, and ready must follow for every model.
     */
    @Test
    public void posReaderChosenByModel() throws Exception {
        String[][] models = {{"P2000", "wangpos"}, {"1000", "ITEPS"}, {"TPS900", "telpo"}};
        for (String[] m : models) {
            terminal.slot.insert(SimCard.blank());
            PosTerminal.model(m[0], m[1]);
            Cb ready = new Cb();
            module.setRegisterICCardLister(ready);
            // The model name is the assert message, so a failure names the terminal that broke.
            assertEquals(m[0], "ready", ready.await(1));
            // a blank white card: 0, the ICCID all the same
            assertEquals(m[0], "89860098765432109876", call(module::readSimCardICCID));
            assertEquals(m[0], "A0B10098765432109876", call(module::readSimCardSN));
            // Once the slot is empty, the ICCID read falls back to "-1".
            terminal.slot.remove();
            assertEquals(m[0], "-1", call(module::readSimCardICCID));
        }
    }
}
