/*
 * Drives MultiIntegratorMachineModule, the uni-app module found under "Bluetooth-CardReader", and
 * BluetoothReaderDriver against simulated readers. There is one classic and one BLE reader,
 * sharing one sample SIM card, plus a local decoding server. setUp resets the process-wide
 * credentials, points ReaderConfig at the server, builds the module and calls initSDK. Each test
 * connects and reads through Cb callbacks, and tearDown disconnects and stops the server. The
 * tests cover ID reads over both links, SIM reads, connect failures, credential checks, relay
 * errors, server fallback and the driver's raw calls.
 */
package com.garsavan.api;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garsavan.idhelper.ConsantHelper;
import com.renletro.bluetooth.BluetoothReader;
import com.renletro.bluetooth.BluetoothReaderDriver;
import com.renletro.bluetooth.ReaderConfig;
import com.renletro.bluetooth.ReaderManager;
import com.renletro.bluetooth.ReaderSettings;
import com.renletro.bluetooth.ServerConnection;
import com.renletro.bluetooth.ServerInfo;
import com.renletro.bluetooth2.BluetoothReaderService;
import com.renletro.protocol.Frame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.bt.ShadowPairingDevice;
import host.bt.ShadowSppSocket;
import host.sim.SimCard;
import host.sr.SrBluetoothReader;
import host.sr.SrDecodeServer;
import host.sr.SrIdCard;
import host.Cb;
import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.common.UniModule;
import sunrise.api.CommonUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSppSocket.class, ShadowPairingDevice.class})
public class MultiIntegratorMachineModuleTest {
    static final String SPP = "00:11:22:33:44:01";
    static final String BLE = "00:11:22:33:44:02";

    private Activity activity;
    private MultiIntegratorMachineModule module;
    private SrDecodeServer server;
    private SrBluetoothReader spp;
    private SrBluetoothReader ble;

    @Before
    public void setUp() throws Exception {
        // CommonUtil is a process-wide singleton, so the credentials of an earlier test must be
        // dropped before initSDK sets them again.
        CommonUtil.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReaderManager.createInstance(activity);
        server = new SrDecodeServer();
        // The decoding server listens on a local port. ReaderConfig is pointed at it once
        // ReaderManager exists for this activity.
        ReaderConfig.getInstance().setServer("127.0.0.1", server.port());
        SimCard sim = SimCard.sample();
        // The boolean argument is true only for the BLE reader. Both readers hold the same SIM
        // object.
        spp = new SrBluetoothReader(SPP, false, SrIdCard.sample(), sim);
        ble = new SrBluetoothReader(BLE, true, SrIdCard.sample(), sim);
        new SRCardReaderAppProxy().onCreate(activity.getApplication());
        // The module is taken from UniSDKEngine's registry by name and built reflectively through
        // its no-argument constructor. It gets a UniSDKInstance wrapping the activity before
        // initSDK is called.
        module = (MultiIntegratorMachineModule) UniSDKEngine.getModules().get("Bluetooth-CardReader").getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = new UniModule.UniSDKInstance(activity);
        module.initSDK("key", "secret", "pw");
    }

    @After
    public void tearDown() {
        module.disconnectReader();
        server.stop();
    }

    // connectReader reports its result through the callback, and the Boolean the callback receives
    // is the connect result.
    private boolean connect(String mac) throws Exception {
        Cb cb = new Cb();
        module.connectReader(mac, cb);
        return (Boolean) cb.await(1);
    }

    // The read result comes back as a JSON string, parsed here so its fields can be checked.
    private JSONObject read() throws Exception {
        Cb cb = new Cb();
        module.readIDCardInfo(cb);
        return JSON.parseObject((String) cb.await(1));
    }

    private void assertSampleCard(JSONObject json) {
        assertEquals(0, json.getIntValue("resCode"));
        assertEquals("张三", json.getString("name"));
        assertEquals("110101199001010011", json.getString("cardNo"));
        assertEquals("20200101-20400101", json.getString("period"));
    }

    @Test
    public void readsTheIdCardOverSpp() throws Exception {
        assertTrue(connect(SPP));
        assertSampleCard(read());
        assertEquals("done", server.lastResult);
        // The sign-in the server received carries the appKey that initSDK set in setUp.
        assertEquals("key", server.lastSignIn.getJSONObject("BODY").getString("appKey"));
    }

    @Test
    public void readsTheIdCardOverBleFromSplitNotifications() throws Exception {
        assertTrue(connect(BLE));
        // every reply longer than 20 bytes (the 0x90 open, the 256-byte READ BINARY answers)
        // reaches the app in several notifications
        assertSampleCard(read());
        module.disconnectReader();
        // After the module disconnects, a new driver opens the BLE reader directly. Its version
        // string differs from the classic reader's.
        BluetoothReaderDriver driver = new BluetoothReaderDriver(activity, null, s -> { }, null, new ReaderSettings());
        assertEquals(0, driver.openReader(BLE));
        assertEquals("V1.a", driver.getVersion());
        assertEquals(ble.device.getName(), driver.getReaderName());
        driver.closeReader();
    }

    @Test
    public void aBleReplyCutShortIsNoReply() throws Exception {
        BluetoothReaderDriver driver = new BluetoothReaderDriver(activity, null, s -> { }, null, new ReaderSettings());
        assertEquals(0, driver.openReader(BLE));
        ((BluetoothReaderService) driver.connection).responseTimeout = 300;
        ble.lossy = true;
        assertNull(driver.getVersion());
        driver.closeReader();
    }

    @Test
    public void readsTheSimSerialNumberAndIccid() throws Exception {
        assertTrue(connect(SPP));
        Cb sn = new Cb();
        module.readSimCardSN(sn);
        // The expected serial number is the first 20 hex characters of file 0x2F02 on the sample
        // SIM.
        assertEquals(SimCard.toHex(SimCard.sample().file(0x2F02)).substring(0, 20), sn.await(1));
        Cb iccid = new Cb();
        module.readSimCardICCID(iccid);
        assertEquals("89860012345678901234", iccid.await(1));
    }

    @Test
    public void connectFailsForAReaderThatIsOffOrUnknown() throws Exception {
        spp.setOn(false);
        assertFalse(connect(SPP));
        // Both a reader that is switched off and an address with no reader behind it fail to
        // connect.
        assertFalse(connect("00:11:22:33:44:99"));
        spp.setOn(true);
        assertTrue(connect(SPP));
        Cb sn = new Cb();
        module.disconnectReader();
        module.readSimCardSN(sn);
        // With no reader connected, the SN read returns "-2", the same value withCard returns when
        // the card does not power on.
        assertEquals("-2", sn.await(1));
    }

    @Test
    public void credentialsAreCheckedBeforeAnyServerAndDroppedWithThePage() throws Exception {
        // An empty password makes the read end with NO_PASS and the retry message.
        module.initSDK("key", "secret", "");
        assertTrue(connect(SPP));
        JSONObject json = read();
        assertEquals(ConsantHelper.NO_PASS, json.getIntValue("resCode"));
        assertEquals("请重试", json.getString("message"));
        module.initSDK("key", "secret", "pw");
        module.onActivityDestroy();
        assertTrue(connect(SPP)); // the page's reader link went with it
        // After onActivityDestroy, the read reports ACCOUNT_UNAUTHORIZED even though initSDK set a
        // password again just before.
        assertEquals(ConsantHelper.ACCOUNT_UNAUTHORIZED, read().getIntValue("resCode"));
        // No server connection was opened, so both failures come from checks made before
        // contacting any server.
        assertEquals(0, server.connections.get());
    }

    @Test
    public void relayFailuresAreReportedAsErrors() throws Exception {
        assertTrue(connect(BLE));
        // Each server failure mode maps to its own resCode: a flagged reply gives -10317 and a
        // closed connection gives -10012.
        server.mode = "flag";
        assertEquals(-10317, read().getIntValue("resCode"));
        server.mode = "close";
        assertEquals(-10012, read().getIntValue("resCode"));
        server.mode = "ok";
        ble.idCard.present = false;
        // With the ID card absent from the reader, the read ends in -10106.
        assertEquals(-10106, read().getIntValue("resCode"));
    }

    @Test
    public void fallsBackToTheNextServer() throws Exception {
        SrDecodeServer down = new SrDecodeServer();
        down.stop();
        // A stopped server's port is put first in the shared server list, so the first connection
        // attempt fails.
        ReaderManager.getInstance().getSettings().getServers().add(0, new ServerInfo().setHost("127.0.0.1").setPort(down.port()));
        assertTrue(connect(SPP));
        assertSampleCard(read());
        assertEquals(1, server.connections.get());
        // The read still succeeds, with one connection to the live server, and ReaderManager
        // records server index 1.
        assertEquals(1, ReaderManager.getInstance().getServerIndex(activity));
        // the next read starts at the saved server
        assertSampleCard(read());
    }

    @Test
    public void aClassicReaderAfterABleOne() throws Exception {
        assertTrue(connect(BLE));
        // Connecting to the classic reader while the BLE one is connected switches links, and the
        // next read still works.
        assertTrue(connect(SPP));
        assertSampleCard(read());
    }

    // The 10 s timeout fails the test if connectServer blocks instead of returning.
    @Test(timeout = 10000)
    public void aRelayOnAClosedReaderEndsInAnError() {
        BluetoothReaderDriver driver = new BluetoothReaderDriver(activity, null, s -> { }, null, new ReaderSettings());
        driver.connection = new BluetoothReader(null);
        driver.closed = true;
        // With closed set, connectServer on a bare connection returns -10007.
        assertEquals(-10007, driver.connectServer(new ServerConnection(null)));
    }

    @Test
    public void libraryCallsReachTheClassicReader() throws Exception {
        BluetoothReaderDriver driver = new BluetoothReaderDriver(activity, null, s -> { }, null, new ReaderSettings());
        assertEquals(0, driver.openReader(SPP));
        assertEquals("V1.0", driver.getVersion());
        assertEquals("000000000000" + "41303046423230303141", driver.getSerialNumber());
        assertEquals("SRA15B200026", driver.getReaderName());
        assertEquals(0.5, driver.getBattery(), 1e-9);
        // A raw packet of type 0x28 is answered with the data "A00FB2001A".
        Frame f = driver.transmitPacket(new Frame().setType((byte) 0x28).setChecksum((byte) 0x28));
        assertEquals("A00FB2001A", new String(f.getData()));
        // powerOnSim returns the SIM's ATR. The APDU's answer has 0x9F as its second-to-last byte.
        assertArrayEquals(spp.simCard.atr(), driver.powerOnSim());
        byte[] r = driver.transmitCard(host.Host.hex("A0A40000022FE2"));
        assertEquals((byte) 0x9F, r[r.length - 2]);
        driver.powerOff();
        List<Frame> scanned = new CopyOnWriteArrayList<>();
        // scanReader hands frames to the list from another thread. The loop polls every 5 ms for
        // up to 3 s until the first frame arrives.
        driver.scanReader(new Frame().setType((byte) 0x26).setChecksum((byte) 0x26), scanned::add);
        long end = System.currentTimeMillis() + 3000;
        while (scanned.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals("V1.0", new String(scanned.get(0).getData()));
        driver.closeReader();
        // After closeReader, transmitPacket returns null.
        assertNull(driver.transmitPacket(new Frame().setType((byte) 0x26)));
    }
}
