/*
 * Robolectric tests that drive SRNfcCardReaderModule through its JS-facing methods, using a
 * shadowed NFC adapter, a simulated ID card tag and a local decoding server. Each test builds the
 * module the way the uni-app engine does: it registers the class under "Nfc-CardReader",
 * instantiates it by reflection, then binds it to an NFC-capable activity. Most reads follow
 * initSDK, then putCard to connect and dispatch the tag, then setTheServer, then a read whose
 * callback JSON carries resCode. Static state in CommonUtil and NfcIdCardReader.reading is reset
 * before each test, so a read left over from one test cannot hold up the next.
 */
package com.garsavan.api;

import android.app.Activity;
import android.nfc.NfcAdapter;

import com.alibaba.fastjson.JSONObject;
import com.garsavan.idhelper.ConsantHelper;
import com.renletro.bluetooth.ReaderManager;
import com.renletro.bluetooth.ServerInfo;
import com.renletro.card2.NfcIdCardReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

import host.sr.SrDecodeServer;
import host.sr.SrIdCard;
import host.Cb;
import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.common.UniModule;
import sunrise.api.CommonUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SRNfcCardReaderModuleTest {
    private Activity activity;
    private ShadowNfcAdapter nfc;
    private SRNfcCardReaderModule module;
    /**
     * A fresh local decoding server for each test, stopped in tearDown; setTheServer points the
     * module at its port.
     */
    private SrDecodeServer server;
    /**
     * The card placed by the last putCard call; a test clears its present flag to make the card
     * look removed.
     */
    private SrIdCard card;

    @Before
    public void setUp() throws Exception {
        // These statics outlive a single test in the same JVM. A reading flag left true would make
        // read() wait its full 5 s.
        CommonUtil.clear();
        NfcIdCardReader.reading = false;
        activity = Cb.nfcActivity();
        nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        // registered as SRCardReaderAppProxy registers it
        UniSDKEngine.registerUniModule("Nfc-CardReader", SRNfcCardReaderModule.class);
        // The module is created from the engine's registry, not with new, so the test uses the
        // same no-arg constructor the engine calls.
        module = (SRNfcCardReaderModule) UniSDKEngine.getModules().get("Nfc-CardReader").getDeclaredConstructor().newInstance();
        // Binds the module to the NFC-capable activity created above.
        module.mUniSDKInstance = new UniModule.UniSDKInstance(activity);
        server = new SrDecodeServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Connects the reader and asserts that the connect callback delivered true within await(1). It
     * then dispatches the sample ID card's tag and keeps the card in a field so later steps can
     * change it.
     */
    private void putCard() throws Exception {
        Cb c = new Cb();
        module.connectReader(c);
        card = SrIdCard.sample();
        nfc.dispatchTagDiscovered(card.tag());
        assertEquals(true, c.await(1));
    }

    /**
     * Returns the resCode from the JSON that readIDCardByJson delivers to its callback.
     */
    private int read() throws Exception {
        // the engine refuses a start until the last read has cleared its flag, after its result
        long end = System.currentTimeMillis() + 5000;
        // The 5 s deadline keeps a stuck flag from hanging the test; once it passes, the read is
        // attempted anyway.
        while (NfcIdCardReader.reading && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Cb cb = new Cb();
        module.readIDCardByJson(cb);
        return ((JSONObject) cb.await(1)).getIntValue("resCode");
    }

    /**
     * Registers a fresh callback for decoding-server events. Each attempt to reach a server
     * becomes one entry in its got list.
     */
    private Cb listen() {
        Cb l = new Cb();
        module.setDecodeServerListener(l);
        return l;
    }

    /**
     * Reduces a server event to "port#count" from its data object. For example, a first try at
     * port 5000 gives "5000#1", so tests can compare attempts as strings.
     */
    private static String attempt(Object event) {
        JSONObject d = ((JSONObject) event).getJSONObject("data");
        return d.getIntValue("port") + "#" + d.getIntValue("recouunt");
    }

    /**
     * End-to-end read: the decoded fields come back in the JSON, exactly one server attempt is
     * reported, and the server records the appKey from its sign-in BODY and a final result of
     * "done".
     */
    @Test
    public void readsTheCardThroughTheDecodingServer() throws Exception {
        module.initSDK("key", "secret", "pw");
        putCard();
        module.setTheServer("127.0.0.1", server.port());
        Cb listener = listen();
        Cb cb = new Cb();
        module.readIDCardInfo(cb);
        JSONObject json = (JSONObject) cb.await(1);
        assertEquals(0, json.getIntValue("resCode"));
        assertEquals("张三", json.getString("name"));
        assertEquals("110101199001010011", json.getString("cardNo"));
        assertEquals("男", json.getString("gender"));
        assertEquals("汉", json.getString("ethnicity"));
        assertEquals("20200101-20400101", json.getString("period"));
        // The only event is the first attempt at the local port, so no retry happened.
        assertEquals(server.port() + "#1", attempt(listener.await(1)));
        assertEquals("key", server.lastSignIn.getJSONObject("BODY").getString("appKey"));
        assertEquals("done", server.lastResult);
    }

    /**
     * Two tags are dispatched, a plain mock tag and then the ID card tag, but the callback holds
     * exactly one "NFC_START" event.
     */
    @Test
    public void systemNfcMessagesStartAndStop() throws Exception {
        Cb cb = new Cb();
        assertTrue(module.EnableSystemNFCMessage(cb));
        assertTrue(nfc.isInReaderMode());
        nfc.dispatchTagDiscovered(ShadowNfcAdapter.createMockTag());
        nfc.dispatchTagDiscovered(SrIdCard.sample().tag());
        assertEquals("NFC_START", cb.await(1));
        assertEquals(1, cb.got.size());
        module.DisableSystemNFCMessage();
        assertFalse(nfc.isInReaderMode());

        // After connecting through putCard, disconnectReader must also leave reader mode off.
        putCard();
        module.disconnectReader();
        assertFalse(nfc.isInReaderMode());

        // With the adapter disabled, enabling system messages reports failure.
        nfc.setEnabled(false);
        assertFalse(module.EnableSystemNFCMessage(cb));
    }

    /**
     * The id must be non-empty and identical on a second call to the same module.
     */
    @Test
    public void deviceIdIsStable() {
        String id = module.getDeviceId();
        assertFalse(id.isEmpty());
        assertEquals(id, module.getDeviceId());
    }

    /**
     * Empty credentials fail as unauthorized, and an empty third value fails with NO_PASS. Neither
     * failure reaches the server, because connections stays 0.
     */
    @Test
    public void credentialsAndServerAreCheckedBeforeReading() throws Exception {
        putCard();
        module.setTheServer("127.0.0.1", server.port());
        module.initSDK("", "", "");
        assertEquals(ConsantHelper.ACCOUNT_UNAUTHORIZED, read());
        module.initSDK("key", "secret", "");
        assertEquals(ConsantHelper.NO_PASS, read());
        assertEquals(0, server.connections.get());

        // A second module that shares the SDK instance replaces module. It never gets
        // setTheServer, and its read against the card ends in -10010.
        SRNfcCardReaderModule fresh = new SRNfcCardReaderModule();
        fresh.mUniSDKInstance = module.mUniSDKInstance;
        fresh.initSDK("key", "secret", "pw");
        module = fresh;
        putCard();
        assertEquals(-10010, read());

        // Once the server is stopped, its port no longer answers. The read then ends in -10018
        // after two reported attempts.
        server.stop();
        module.setTheServer("127.0.0.1", server.port());
        Cb listener = listen();
        assertEquals(-10018, read());
        assertEquals(2, listener.got.size());
    }

    /**
     * The first server is a stopped one, and a second entry on the live port is appended to
     * ReaderManager's server list.
     */
    @Test
    public void rotatesToTheNextServerAfterTwoFailures() throws Exception {
        SrDecodeServer down = new SrDecodeServer();
        down.stop();
        module.initSDK("key", "secret", "pw");
        putCard();
        module.setTheServer("127.0.0.1", down.port());
        ReaderManager.getInstance().getSettings().getServers().add(new ServerInfo().setHost("127.0.0.1").setPort(server.port()));
        Cb listener = listen();
        assertEquals(0, read());
        // Runs the tasks posted to the main looper, so all listener events are in got before they
        // are counted.
        ShadowLooper.idleMainLooper();
        // Three events: two tries at the dead port (#1 and #2), then one at the live port. The
        // stored server index moves to 1.
        assertEquals(3, listener.got.size());
        assertEquals(down.port() + "#1", attempt(listener.got.get(0)));
        assertEquals(down.port() + "#2", attempt(listener.got.get(1)));
        assertEquals(server.port() + "#1", attempt(listener.got.get(2)));
        assertEquals(1, ReaderManager.getInstance().getServerIndex(activity));
        // The next read starts from index 1, so its first event is already the live port.
        Cb next = listen();
        assertEquals(0, read());
        ShadowLooper.idleMainLooper();
        assertEquals(server.port() + "#1", attempt(next.got.get(0)));
    }

    /**
     * An OTG module initialised with the same credentials must not disturb the NFC module's read.
     */
    @Test
    public void readsBesideAnotherSrModule() throws Exception {
        module.initSDK("key", "secret", "pw");
        SROtgCardReaderModule otg = new SROtgCardReaderModule();
        otg.mUniSDKInstance = module.mUniSDKInstance;
        otg.initSDK("key", "secret", "pw");
        putCard();
        module.setTheServer("127.0.0.1", server.port());
        assertEquals(0, read());
    }

    @Test
    public void serverAndCardFailuresEndInEngineCodes() throws Exception {
        module.initSDK("key", "secret", "pw");
        putCard();
        module.setTheServer("127.0.0.1", server.port());
        // Each server mode maps to one resCode. The mode "unknown" still reads successfully, and
        // with the server back on "ok", a card marked absent ends in -10115.
        server.mode = "flag";
        assertEquals(-10317, read());
        server.mode = "close";
        assertEquals(-10012, read());
        server.mode = "refuse";
        assertEquals(ConsantHelper.AUTH_ERROR, read());
        server.mode = "unknown";
        assertEquals(0, read());
        server.mode = "ok";
        card.present = false;
        assertEquals(-10115, read());
    }
}
