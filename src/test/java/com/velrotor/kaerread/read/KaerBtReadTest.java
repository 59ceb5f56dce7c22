/*
 * Drives the BtRead uni-app module through Host against simulated Bluetooth SPP readers: a KT8000
 * card reader and a KT8003 terminal. Each test resets the BTManager singleton, registers the
 * modules and builds a new host, so no link or bonded-device list carries over. Connection results
 * and link loss arrive through a recorder listener, and eventTypes drains them in order. Tests
 * cover card reads with and without a card, APDUs, SIM IMSI/SMSC operations, pushed terminal
 * events, server-side signed reads and B-frame handling. tearDown disconnects so the simulated
 * socket is closed before the next test.
 */
package com.velrotor.kaerread.read;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.cyrelio.sdk.bt.BtReadClient;
import com.velrotor.kaerread.KaerReadModule;
import com.velrotor.kaerread.manager.BTManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.at.KaerBtReaders;
import host.bt.ShadowDiscoveryAdapter;
import host.bt.ShadowPairingDevice;
import host.bt.ShadowSppSocket;
import host.kaer.KaerDecodeServer;
import host.kaer.SppKaerReader;
import io.dcloud.feature.uniapp.UniSDKEngine;

/** BtRead jobs through the module, against the simulated SPP reader and KT8003 terminal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSppSocket.class, ShadowDiscoveryAdapter.class, ShadowPairingDevice.class})
public class KaerBtReadTest {
    // Host builds the modules and holds the application the simulated devices are registered with.
    private Host host;
    private KaerBtReaders devices;
    private BtReadModule module;
    // Bluetooth listener events in arrival order. eventTypes empties this list each time it is
    // called.
    private final List<JSONObject> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // BTManager keeps a static instance, so it is cleared here; otherwise devices found in one
        // test would stay visible in the next.
        ReflectionHelpers.setStaticField(BTManager.class, "instance", null);
        UniSDKEngine.registerUniModule("BtRead", BtReadModule.class); // as KaerReadAppProxy does
        UniSDKEngine.registerUniModule("KaerRead", KaerReadModule.class);
        host = Host.create(System.out);
        devices = new KaerBtReaders().setUp(host.getApplication());
        module = (BtReadModule) host.module("BtRead");
        // recorder turns each listener callback into a JSONObject and adds it to the given list.
        module.setBluetoothListener(KaerSerialReadTest.recorder(events));
    }

    @After
    public void tearDown() {
        // Closes the SPP link so no connection stays open for the next test.
        module.disconnectBt();
    }

    // Joins the event types with spaces and adds "=value" only when the data is a Boolean. It then
    // clears the list so that each call shows only the events that came in since the previous
    // call.
    private String eventTypes() {
        StringBuilder sb = new StringBuilder();
        for (JSONObject e : events) {
            sb.append(e.getString("type")).append(e.get("data") instanceof Boolean ? "=" + e.get("data") : "").append(' ');
        }
        events.clear();
        return sb.toString().trim();
    }

    @Test
    public void connectsReadsAndDisconnects() {
        assertTrue(module.connectBt(devices.kt8000.address));
        // A successful connect sends exactly one connectResult event, with data true.
        assertEquals("connectResult=true", eventTypes());
        JSONObject card = module.readCert(1000);
        assertEquals(0, card.getIntValue("retCode"));
        assertEquals("张三", card.getString("partyName"));
        assertEquals("11010119900101123X", card.getString("certNumber"));

        // the reply comes back in the result, as JS never sees the arrays it passed
        JSONObject apdu = module.sendAPDU(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x04}, new byte[32], new short[1]);
        assertEquals(0, apdu.getIntValue("code"));
        // The request asks for a 4-byte challenge (Le 0x04), so the reply is those 4 bytes plus
        // the 2 status bytes.
        assertEquals(6, apdu.getBytes("oApdu").length);

        // no card: readCert1 makes one attempt, readCert keeps trying until its wait is over
        devices.kt8000.reader.card = null;
        assertEquals(0x41, module.readCert1().getIntValue("retCode"));
        // With no card, readCert(600) must keep retrying for at least its 600 ms wait before it
        // gives the 0x41 result.
        long t0 = System.currentTimeMillis();
        assertEquals(0x41, module.readCert(600).getIntValue("retCode"));
        assertTrue(System.currentTimeMillis() - t0 >= 600);

        module.disconnectBt();
        // Once disconnected, a read fails with 187 instead of reaching the reader.
        assertEquals(187, module.readCert1().getIntValue("retCode"));
    }

    @Test
    public void refusedConnectAndLostLink() {
        // An address that no simulated device answers is refused, and the listener still gets
        // connectResult=false.
        assertFalse(module.connectBt("00:11:22:33:44:55"));
        assertEquals("connectResult=false", eventTypes());

        assertTrue(module.connectBt(devices.kt8000.address));
        // Drops the connect event so that only the events caused by the lost link are checked
        // below.
        eventTypes();
        devices.kt8000.dropAt = 0x2001; // the reader goes away when asked to search
        // A zero wait still makes one attempt. The dropped link gives 187 and a connectionLost
        // event, and later reads keep failing with the same code.
        assertEquals(187, module.readCert(0).getIntValue("retCode"));
        assertEquals("connectionLost", eventTypes());
        assertEquals(187, module.readCert1().getIntValue("retCode"));
    }

    @Test
    public void netReadsReachTheServerSession() throws Exception {
        List<JSONObject> progress = new ArrayList<>();
        module.setClientCallback(KaerSerialReadTest.recorder(progress));
        module.setReadParams("1", "auth", "user");
        // Nothing answers on port 1, so connectServer returns 7.
        assertEquals(7, module.connectServer("127.0.0.1", "1", "auth"));
        // A signed read without any Bluetooth link fails with 187, before the server is involved.
        assertEquals(187, module.readCertWithSign("1").getIntValue("retCode"));

        // readCertWithSignature takes the MAC of a device BTManager knows and connects to it
        ((KaerReadModule) host.module("KaerRead")).getBondedDevices();
        // The Bluetooth connect succeeds (connectResult=true), but the read still returns 7
        // because the server stays unreachable.
        assertEquals(7, module.readCertWithSignature(devices.kt8000.address).getIntValue("retCode"));
        assertEquals("connectResult=true", eventTypes());
        assertEquals(7, module.readCertWithSign("1").getIntValue("retCode"));
        module.disconnectServer();
    }

    @Test
    public void simCardOperations() {
        SppKaerReader r = devices.kt8000;
        assertTrue(module.connectBt(r.address));
        assertEquals("89860119801234567890", module.readICCID());

        byte[] pw = "12345678".getBytes(StandardCharsets.US_ASCII);
        // The output arrays are not read back. The IMSI, output type, retry count and SMSC setting
        // all come back as fields of the returned JSON.
        JSONObject read = module.ReadIMSI((byte) 1, pw, new byte[1], new byte[1], new byte[1], new byte[15]);
        assertEquals(0, read.getIntValue("code"));
        assertEquals("460039876543210", new String(read.getBytes("imsi"), StandardCharsets.US_ASCII));
        assertEquals(1, read.getIntValue("outputTYPE"));
        assertEquals(3, read.getIntValue("retryCount"));

        // After writing a new IMSI and SMSC value with the correct password, the read below must
        // return both.
        assertEquals(0, module.WriteIMSI(pw, "460110000000001".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0, module.WriteSMSC("12345678", (byte) 5));
        read = module.ReadIMSI((byte) 0, pw, new byte[1], new byte[1], new byte[1], new byte[15]);
        assertEquals(0, read.getIntValue("code"));
        assertEquals("460110000000001", new String(read.getBytes("imsi"), StandardCharsets.US_ASCII));
        assertEquals(5, read.getIntValue("useSMSC"));

        // A wrong password gives 0x63 and lowers the reader's retry count from the 3 reported
        // above to 2.
        assertEquals(0x63, module.WriteSMSC("00000000", (byte) 1));
        assertEquals(2, r.retries);
        // an A frame after the SIM frames is parsed with the 7-byte header again
        assertEquals(0, module.readCert1().getIntValue("retCode"));
    }

    @Test
    public void terminalEventsAndSettings() throws Exception {
        SppKaerReader t = devices.kt8003;
        assertTrue(module.connectBt(t.address));
        List<JSONObject> data = new ArrayList<>();
        module.setOnDataReceivedListener(KaerSerialReadTest.recorder(data));
        // Frame types 0x31 to 0x35 in order map to these five callback names, and the frame
        // payload is passed through unchanged as data.
        String[] names = {"onCardReceived", "onTempReceived", "onQRCodeReceived", "onTempAndQRCodeReceived", "onTempAndCardReceived"};
        for (int i = 0; i < names.length; i++) {
            // one at a time: the reader thread drops what follows a complete A5A5 frame in its buffer
            t.push(0x31 + i, ("event" + i).getBytes(StandardCharsets.US_ASCII));
            // Waits up to 2 s for this event to arrive before the next push, since the module
            // delivers it on its reader thread.
            long end = System.currentTimeMillis() + 2000;
            while (data.size() <= i && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
        }
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], data.get(i).getString("type"));
            assertArrayEquals(("event" + i).getBytes(StandardCharsets.US_ASCII), (byte[]) data.get(i).get("data"));
        }

        // The configuration bytes must reach the terminal unchanged, and a successful call returns
        // 0.
        assertEquals(0, module.configrationParameter(new byte[]{1, 2, 3}));
        assertArrayEquals(new byte[]{1, 2, 3}, t.config);
        assertEquals(0, module.deviceTickControl(2));
        assertEquals(2, t.tick);
        // A tick value of 9 is refused with 0x91.
        assertEquals(0x91, module.deviceTickControl(9));
    }

    @Test
    public void netReadThroughTheServer() throws Exception {
        // Port 0 lets the simulated decode server pick a free port.
        KaerDecodeServer server = KaerDecodeServer.launch(0);
        try {
            ReflectionHelpers.setField(BtReadClient.getInstance(), "account", null); // no setReadParams yet
            assertTrue(module.connectBt(devices.kt8000.address));
            assertEquals(0, module.connectServer("127.0.0.1", String.valueOf(server.getPort()), "auth"));
            // The server records the account given in connectServer, which shows that the third
            // argument is what gets sent for sign-in.
            assertEquals("auth", server.lastAccount);
            JSONObject card = module.readCertWithSign("1");
            assertEquals(0, card.getIntValue("retCode"));
            assertEquals("11010119900101123X", card.getString("certNumber"));
            module.disconnectServer();
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            server.stop(1000);
        }
    }

    @Test
    public void bFramesBeforeAReply() {
        assertTrue(module.connectBt(devices.kt8000.address));
        // a B frame of 3..84 bytes goes to the server relay and the reply behind it is still parsed
        devices.kt8000.bFrame = 84;
        assertEquals(0, module.readCert1().getIntValue("retCode"));
        // a longer one is a bad header: the request fails at once and the next one works
        devices.kt8000.bFrame = 85;
        // The oversized B frame fails the request with 2, and the next read succeeds, so the
        // module does not keep the bad state.
        assertEquals(2, module.readCert1().getIntValue("retCode"));
        assertEquals(0, module.readCert1().getIntValue("retCode"));
    }
}
