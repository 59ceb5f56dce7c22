/*
 * Robolectric tests for the Otg-CardReader and SerialPort-CardReader modules taken from a Host.
 * They run against an SrReaderSim that holds a sample ID card and SIM card, reached over a
 * simulated USB device or a simulated serial port, plus a local decoding server. Tests set
 * credentials and the server, plug in or open the reader, then call the JS-style methods; their
 * callbacks are collected by draining the main looper in the static await helper. tearDown closes
 * both modules, detaches the serial simulation and stops the server, so no open reader or port
 * carries into the next test.
 */
package com.garsavan.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.renletro.bluetooth.ServerInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.List;

import host.Cb;
import host.Host;
import host.sim.SimCard;
import host.sr.SerialSrReader;
import host.sr.SrDecodeServer;
import host.sr.SrIdCard;
import host.sr.SrReaderSim;
import host.sr.UsbSrReader;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import sunrise.api.DriverCardReader;

/** Otg-CardReader and SerialPort-CardReader jobs against the simulated SR reader and decoding server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = host.usb.ShadowBulkUsbConnection.class)
public class SrOtgSerialReaderTest {
    private Host host;
    private SrDecodeServer server;
    /**
     * Shared simulated reader. Tests null its cards or set mute to cause failures, and inspect its
     * commands log.
     */
    private SrReaderSim reader;
    private SROtgCardReaderModule otg;
    private SRSerialPortCardReaderModule serial;
    /**
     * Serial front of the same simulated reader; its path and baudRate show what the serial module
     * opened.
     */
    private SerialSrReader serialSim;

    @Before
    public void setUp() throws Exception {
        host = Host.create(System.out);
        server = new SrDecodeServer();
        reader = new SrReaderSim(SrIdCard.sample(), SimCard.sample());
        serialSim = new SerialSrReader(reader, SerialSrReader.defaultPath());
        otg = (SROtgCardReaderModule) host.module("Otg-CardReader");
        serial = (SRSerialPortCardReaderModule) host.module("SerialPort-CardReader");
    }

    @After
    public void tearDown() {
        otg.closeReader();
        serial.closedReader();
        serialSim.detach();
        server.stop();
    }

    /** Runs the main looper until n results came (or 10 s passed). */
    static List<Object> await(List<Object> got, int n) throws InterruptedException {
        // Each pass runs the looper tasks and sleeps 10 ms, so results posted from other threads
        // get time to land.
        long end = System.currentTimeMillis() + 10000;
        while (got.size() < n && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Puts the collected results in the message, so a count mismatch shows what actually
        // arrived.
        assertEquals(got.toString(), n, got.size());
        return got;
    }

    /**
     * Calls a module method with a fresh callback and returns its first result once one has
     * arrived.
     */
    private Object call(java.util.function.Consumer<UniJSCallback> js) throws InterruptedException {
        Cb cb = new Cb();
        js.accept(cb);
        return await(cb.got, 1).get(0);
    }

    /**
     * Credentials plus the local server, the setup that every OTG read needs here.
     */
    private void initOtg() {
        otg.initSDK("key", "secret", "pass");
        otg.setTheServer("127.0.0.1", server.port());
    }

    /**
     * The last argument to plug is whether USB permission is granted; readerAbsentOrNotOpened
     * plugs the reader with false.
     */
    @Test
    public void otgConnectsReadsIdCardAndCloses() throws Exception {
        initOtg();
        UsbSrReader.plug(host.getApplication(), reader, true);
        Cb servers = new Cb();
        otg.setDecodeServerListener(servers);
        assertEquals(true, call(otg::connectReader));

        JSONObject card = (JSONObject) call(otg::readIDCardInfo);
        assertEquals(card.toString(), 0, card.getIntValue("resCode"));
        assertEquals("张三", card.getString("name"));
        assertEquals("110101199001010011", card.getString("cardNo"));
        // The decoding-server listener received one event, for the live port on its first attempt.
        JSONObject at = ((JSONObject) await(servers.got, 1).get(0)).getJSONObject("data");
        assertEquals(server.port(), at.getIntValue("port"));
        assertEquals(1, at.getIntValue("recouunt"));

        // After disconnectReader, reads fail with -10102 until registerOTGCard reconnects.
        // closedReader then makes them fail the same way again.
        otg.disconnectReader();
        assertEquals(-10102, ((JSONObject) call(otg::readIDCardByJson)).getIntValue("resCode"));
        assertEquals(true, call(otg::registerOTGCard));
        assertEquals(0, ((JSONObject) call(otg::readIDCardByJson)).getIntValue("resCode"));
        otg.closedReader();
        assertEquals(-10102, ((JSONObject) call(otg::readIDCardInfo)).getIntValue("resCode"));
    }

    /**
     * The baud rate passed to connectReader reaches the simulated port.
     */
    @Test
    public void serialConnectsReadsIdCardAndCloses() throws Exception {
        serial.initSDK("key", "secret", "pass");
        serial.setTheServer("127.0.0.1", server.port());
        String path = serialSim.path;
        assertEquals(true, call(cb -> serial.connectReader(path, 115200, cb)));
        assertEquals(115200, serialSim.baudRate);
        JSONObject card = (JSONObject) call(serial::readIDCardInfo);
        assertEquals("张三", card.getString("name"));

        serial.disconnectReader();
        assertEquals(-10102, ((JSONObject) call(serial::readIDCardByJson)).getIntValue("resCode"));
        // registerReader reopens the port at 9600. The same simulated reader then answers both ID
        // and SIM reads.
        assertEquals(true, call(cb -> serial.registerReader(path, 9600, cb)));
        assertEquals(0, ((JSONObject) call(serial::readIDCardByJson)).getIntValue("resCode"));
        assertEquals("A0B10012345678901234", call(serial::readSimCardSN));
        assertEquals("89860012345678901234", serial.readICCID());
    }

    @Test
    public void otgReadsTheSimCard() throws Exception {
        initOtg();
        UsbSrReader.plug(host.getApplication(), reader, true);
        assertEquals(true, call(otg::connectReader));
        assertEquals("A0B10012345678901234", call(otg::readSimCardSN));
        assertEquals("89860012345678901234", call(otg::readSimCardICCID));
        assertEquals("89860012345678901234", otg.readICCID());

        assertTrue(otg.cardPowerOn());
        // SELECT of the master file 3F00 with class byte A0. The simulated card answers with a
        // status that starts with 9F.
        byte[] r = otg.transmitCard(new byte[]{(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00});
        assertEquals((byte) 0x9F, r[0]);
        otg.cardPowerOff();
        // the reader refuses APDUs to a card that is off
        assertNull(otg.transmitCard(new byte[]{(byte) 0xA0, (byte) 0xB0, 0x00, 0x00, 0x0A}));
        // With no SIM card in the reader, the ICCID read gives "-1" and the SN read gives "-2".
        reader.simCard = null;
        assertEquals("-1", call(otg::readSimCardICCID));
        assertEquals("-2", call(otg::readSimCardSN));
    }

    /**
     * Reads fail with -10102 when nothing is connected. Power-on fails and an APDU returns null
     * when no reader was opened.
     */
    @Test
    public void readerAbsentOrNotOpened() throws Exception {
        initOtg();
        // no USB device, a device the user has not allowed, a port path with no reader behind it
        assertEquals(false, call(otg::connectReader));
        assertEquals(-10102, ((JSONObject) call(otg::readIDCardInfo)).getIntValue("resCode"));
        UsbSrReader.plug(host.getApplication(), reader, false);
        assertEquals(false, call(otg::registerOTGCard));
        assertEquals(false, call(cb -> serial.connectReader("/nonexistent/ttyS9", 115200, cb)));
        assertFalse(otg.cardPowerOn());
        assertNull(otg.transmitCard(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x08}));
    }

    /**
     * No ID card gives -10106 and a silent reader gives -10104. Neither failure opens a connection
     * to the server.
     */
    @Test
    public void openCardFailures() throws Exception {
        initOtg();
        UsbSrReader.plug(host.getApplication(), reader, true);
        assertEquals(true, call(otg::connectReader));
        reader.idCard = null;
        assertEquals(-10106, ((JSONObject) call(otg::readIDCardInfo)).getIntValue("resCode"));
        reader.mute = true;
        assertEquals(-10104, ((JSONObject) call(otg::readIDCardInfo)).getIntValue("resCode"));
        assertEquals(0, server.connections.get());
    }

    /**
     * Binds port 0 to get a free port and closes it right away, leaving a port number nothing
     * listens on.
     */
    @Test
    public void backupServerIsTriedAfterThePrimaryFailsTwice() throws Exception {
        int dead;
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        otg.initSDK("key", "secret", "pass");
        otg.setTheServer("127.0.0.1", dead);
        // The backup list lives in the helper's settings, reached by reflection on the field
        // mOtgReaderHelper.
        DriverCardReader helper = ReflectionHelpers.getField(otg, "mOtgReaderHelper");
        helper.settings.getBackupServers().add(new ServerInfo().setHost("127.0.0.1").setPort(server.port()));
        UsbSrReader.plug(host.getApplication(), reader, true);
        Cb servers = new Cb();
        otg.setDecodeServerListener(servers);
        assertEquals(true, call(otg::connectReader));

        JSONObject card = (JSONObject) call(otg::readIDCardInfo);
        assertEquals(card.toString(), 0, card.getIntValue("resCode"));
        await(servers.got, 3);
        int[] ports = new int[3];
        for (int i = 0; i < 3; i++) {
            ports[i] = ((JSONObject) servers.got.get(i)).getJSONObject("data").getIntValue("port");
        }
        // Two attempts at the dead primary, then the backup, in that order.
        assertArrayEquals(new int[]{dead, dead, server.port()}, ports);
    }

    /**
     * GET CHALLENGE for 8 bytes, with INS 84 and Le 08.
     */
    @Test
    public void slotSelectionAndApduErrors() throws Exception {
        initOtg();
        UsbSrReader.plug(host.getApplication(), reader, true);
        assertEquals(true, call(otg::connectReader));
        byte[] challenge = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
        // slot 0 is the SIM card's
        assertTrue(otg.cardPowerOn());
        // The SIM in slot 0 rejects the command with 6D00, and the reply is passed back unchanged.
        assertArrayEquals(new byte[]{0x6D, 0x00}, otg.transmitCard(challenge));
        // the NFC ID slot reaches the ID card
        otg.configICCardType(3);
        assertTrue(otg.cardPowerOn());
        byte[] r = otg.transmitCard(challenge);
        // Ten bytes: the 8 challenge bytes followed by status 90 00.
        assertEquals(10, r.length);
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, new byte[]{r[8], r[9]});
        // a card error status comes back as the card gave it
        assertArrayEquals(new byte[]{0x6D, 0x00}, otg.transmitCard(new byte[]{0x00, 0x20, 0x00, 0x00}));
        otg.cardPowerOff();
        // cardPowerOff leaves 0xF2 as the last command in the reader's log.
        assertEquals(Integer.valueOf(0xF2), reader.commands.get(reader.commands.size() - 1));
        // the NFC slot holds no card; out-of-range types change nothing
        otg.configICCardType(2);
        assertFalse(otg.cardPowerOn());
        otg.configICCardType(9);
        assertFalse(otg.cardPowerOn());
    }
}
