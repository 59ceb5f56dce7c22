/*
 * Reads cards through the simulated decode server using the OTG, serial and NFC uni-app modules.
 * setUp clears the OTG and NFC client singletons, registers the three modules and starts a
 * KaerDecodeServer on a free port. Each test then connects a device and the server and reads.
 * Connection changes and progress arrive as client-callback events, and awaitEvent polls for them.
 * tearDown disconnects every client from the server before stopping it and clears the static NFC
 * card list, so no link or card carries into the next test.
 */
package com.velrotor.kaerread.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.nfc.NfcAdapter;

import com.alibaba.fastjson.JSONObject;
import com.cyrelio.sdk.nfc.NfcReadClient;
import com.cyrelio.sdk.otg.OtgReadClient;
import com.cyrelio.sdk.serial.SerialReadClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.Host;
import host.kaer.KaerCard;
import host.kaer.KaerDecodeServer;
import host.kaer.KaerReader;
import host.kaer.SerialKaerReader;
import host.kaer.ShadowKaerNfcB;
import host.kaer.UsbKaerReader;
import host.usb.ShadowBulkUsbConnection;
import io.dcloud.feature.uniapp.UniSDKEngine;

/** Reads through the decoding server (OTG, serial, NFC) via the modules, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBulkUsbConnection.class, ShadowKaerNfcB.class})
public class KaerNetReadTest {
    private Host host;
    private KaerDecodeServer server;
    private String port;
    // A copy-on-write list, so that client threads can add callback events while awaitEvent reads
    // the list from the test thread.
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The OTG and NFC clients are singletons. Clearing their instances gives each test a
        // client with no stored server URL or device.
        ReflectionHelpers.setStaticField(OtgReadClient.class, "instance", null);
        ReflectionHelpers.setStaticField(NfcReadClient.class, "instance", null);
        UniSDKEngine.registerUniModule("OtgRead", OtgReadModule.class);
        UniSDKEngine.registerUniModule("SerialRead", SerialReadModule.class);
        UniSDKEngine.registerUniModule("NfcRead", NfcReadModule.class);
        host = Host.create(System.out);
        server = KaerDecodeServer.launch(0);
        port = String.valueOf(server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        // Clients are disconnected before the server stops, so no client read thread is left on a
        // link the server is closing.
        OtgReadClient.getInstance().disconnectServer();
        OtgReadClient.getInstance().disconnectOtg();
        SerialReadClient.getInstance().disconnectServer();
        SerialReadClient.getInstance().setClientCallback(null);
        NfcReadClient.getInstance().disconnectServer();
        server.stop(1000);
        // CARDS is static, so a card left in the field would otherwise show up in the next test.
        ShadowKaerNfcB.CARDS.clear();
    }

    // Plugs a USB reader holding a resident card, then connects the module, which must return 0.
    // The callback is set afterwards, so the first recorded event comes from the server link.
    private OtgReadModule otg() throws Exception {
        UsbKaerReader.plug(host.getApplication(), new KaerReader(KaerCard.resident()));
        OtgReadModule module = (OtgReadModule) host.module("OtgRead");
        assertEquals(0, module.connectDevice());
        module.setClientCallback(KaerSerialReadTest.recorder(events));
        return module;
    }

    // Polls up to 100 times at 20 ms intervals (about 2 s) until the latest event equals the
    // expected one, then asserts it.
    private void awaitEvent(String type, int data) throws InterruptedException {
        for (int i = 0; i < 100 && !events.get(events.size() - 1).equals(event(type, data)); i++) {
            Thread.sleep(20);
        }
        assertEquals(event(type, data), events.get(events.size() - 1));
    }

    // Builds an event in the same type/data shape the recorder produces, so that JSONObject
    // equality can compare them.
    private static JSONObject event(String type, int data) {
        JSONObject e = new JSONObject();
        e.put("type", type);
        e.put("data", data);
        return e;
    }

    @Test
    public void otgReadsThroughServerWithEventsAndReconnects() throws Exception {
        OtgReadModule module = otg();
        assertEquals(0, module.connectServer("127.0.0.1", port, "auth-1"));
        assertEquals("auth-1", server.lastAccount);

        JSONObject card = module.readCertWithNet();
        assertEquals(0, card.getIntValue("retCode"));
        assertEquals("张三", card.getString("partyName"));
        assertEquals("11010119900101123X", card.getString("certNumber"));
        assertEquals(1024, ((byte[]) card.get("picData")).length);
        // Event order for one read: the server link comes up (onConnectChange 2), then preExcute,
        // then progress events, the first below 100 and the last exactly 100.
        assertEquals(event("onConnectChange", 2), events.get(0));
        assertEquals("preExcute", events.get(1).getString("type"));
        assertEquals("updateProgress", events.get(2).getString("type"));
        assertTrue(events.get(2).getIntValue("data") < 100);
        assertEquals(event("updateProgress", 100), events.get(events.size() - 1));

        // the server drops the link between reads: the next read signs in again with the stored URL
        server.dropAll();
        // onConnectChange 0 marks the dropped link. The read that follows must sign in again
        // without a new connectServer call.
        awaitEvent("onConnectChange", 0);
        assertEquals("张三", module.readCertWithNet().getString("partyName"));
    }

    @Test
    public void serialReadsThroughServerUntilDisconnected() throws Exception {
        // The "-net" suffix gives this test its own serial path.
        SerialKaerReader line = new SerialKaerReader(new KaerReader(KaerCard.hkmo()), SerialKaerReader.defaultPath() + "-net");
        SerialReadModule module = (SerialReadModule) host.module("SerialRead");
        try {
            assertEquals(0, module.openSerialPort(line.path, 115200));
            // The serial port is open but no server is connected yet, so the read returns 7.
            assertEquals(7, module.readCertWithNet().getIntValue("retCode"));
            assertEquals(0, module.connectServer("127.0.0.1", port, "auth-2"));
            JSONObject card = module.readCertWithNet();
            assertEquals("李四", card.getString("partyName"));
            assertEquals("H12345678", card.getString("passNumber"));

            SerialReadClient.getInstance().disconnectServer();
            // After the client is disconnected from the server, reads return 7 again and the link
            // is not restored.
            assertEquals(7, module.readCertWithNet().getIntValue("retCode"));
        } finally {
            module.closeSerialPort();
            line.detach();
            Thread.sleep(50); // the old read thread closes the client once more on its way out
        }
    }

    @Test
    public void nfcReadsDispatchedTagThroughServer() throws Exception {
        NfcAdapter adapter = ShadowKaerNfcB.adapter(host.getActivity());
        NfcReadModule module = (NfcReadModule) host.module("NfcRead");
        module.setClientCallback(KaerSerialReadTest.recorder(events));
        // An empty host is rejected with 8, and no connection is attempted.
        assertEquals(8, module.connectServer("", port, "auth-3"));
        assertEquals(0, module.connectServer("127.0.0.1", port, "auth-3"));
        // A tag delivered before enableDispatch is not taken, and readCardWithIntent has no tag,
        // so it returns 13.
        assertFalse(ShadowKaerNfcB.dispatch(adapter, ShadowKaerNfcB.tag(KaerCard.foreign())));
        assertEquals(13, module.readCardWithIntent().getIntValue("retCode"));

        assertTrue(module.enableDispatch());
        assertTrue(ShadowKaerNfcB.dispatch(adapter, ShadowKaerNfcB.tag(KaerCard.foreign())));
        JSONObject card = module.readCardWithIntent();
        assertEquals(0, card.getIntValue("retCode"));
        assertEquals("SMITH, JOHN", card.getString("englishName"));
        assertEquals("USA110099011800", card.getString("certNumber"));
        assertEquals(event("updateProgress", 100), events.get(events.size() - 1));

        JSONObject apdu = module.sendAPDU(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x08}, new byte[16], new short[1]);
        assertEquals(0, apdu.getIntValue("code"));
        // Asking for 8 challenge bytes gives 10: the 8 bytes followed by the status word, whose
        // first byte at index 8 is 0x90.
        assertEquals(10, apdu.getBytes("oApdu").length);
        assertEquals((byte) 0x90, apdu.getBytes("oApdu")[8]);

        assertTrue(module.disableDispatch());
        // disableDispatch turns foreground dispatch off for the host activity.
        assertSame(host.getActivity(), Shadows.shadowOf(adapter).getDisabledActivity());
        // the card leaves the field
        ShadowKaerNfcB.CARDS.clear();
        apdu = module.sendAPDU(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x08}, new byte[16], new short[1]);
        // With the card gone, the APDU returns 13 and an empty reply, and a card read returns 2.
        assertEquals(13, apdu.getIntValue("code"));
        assertEquals(0, apdu.getBytes("oApdu").length);
        assertEquals(2, module.readCardWithIntent().getIntValue("retCode"));
    }

    @Test
    public void serverFaultsEndTheRead() throws Exception {
        OtgReadModule module = otg();
        // no server URL yet: the reconnect of the read has none
        assertEquals(8, module.readCertWithNet().getIntValue("retCode"));
        int closed;
        // Binding port 0 and closing the socket at once gives a port that nothing listens on, so
        // the connect below returns 7.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertEquals(7, module.connectServer("127.0.0.1", String.valueOf(closed), "a"));
        // An empty account is rejected with 10.
        assertEquals(10, module.connectServer("127.0.0.1", port, ""));
        assertEquals(0, module.connectServer("127.0.0.1", port, "a"));

        // The server closes the link after three frames, which ends the read with 11 and sends
        // onConnectChange 0.
        server.closeAfterFrames = 3;
        assertEquals(11, module.readCertWithNet().getIntValue("retCode"));
        awaitEvent("onConnectChange", 0);

        server.closeAfterFrames = -1;
        // One corrupted frame ends that read with 12. The next read succeeds, so the fault does
        // not carry over.
        server.garbleNextFrame = true;
        assertEquals(12, module.readCertWithNet().getIntValue("retCode"));
        assertEquals("张三", module.readCertWithNet().getString("partyName"));
    }
}
