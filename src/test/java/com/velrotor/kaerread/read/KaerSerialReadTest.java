/*
 * Runs the SerialRead uni-app module against a simulated serial reader: a KaerReader holding a
 * resident card sits behind a SerialKaerReader that gives it a port path, and the module opens
 * that path at 115200 baud. Each test then reads a card, sends commands or breaks the port, and
 * checks the returned JSON, the callback events or the state of the shared SerialReadClient
 * singleton. tearDown closes the module's port before detaching the simulated one.
 */
package com.velrotor.kaerread.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.cyrelio.sdk.serial.SerialReadClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.kaer.KaerCard;
import host.kaer.KaerReader;
import host.kaer.SerialKaerReader;
import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** SerialRead jobs through the module, against the simulated serial reader. */
@RunWith(RobolectricTestRunner.class)
public class KaerSerialReadTest {
    private KaerReader reader;
    private SerialKaerReader port;
    private SerialReadModule module;

    @Before
    public void setUp() throws Exception {
        UniSDKEngine.registerUniModule("SerialRead", SerialReadModule.class);
        // The module is registered under "SerialRead" first, then built by Host by that name, with
        // Host output going to System.out.
        module = (SerialReadModule) Host.create(System.out).module("SerialRead");
        reader = new KaerReader(KaerCard.resident());
        // The "-test" suffix gives the simulated port a path of its own, apart from the default
        // one.
        port = new SerialKaerReader(reader, SerialKaerReader.defaultPath() + "-test");
    }

    @After
    public void tearDown() throws Exception {
        module.closeSerialPort();
        port.detach();
        Thread.sleep(50); // the old read thread closes the client once more on its way out
    }

    /**
     * Every payload, kept alive or not, lands in one list in arrival order; the cast expects the
     * module to hand only JSONObjects to JS.
     */
    static UniJSCallback recorder(List<JSONObject> events) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                events.add((JSONObject) data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    @Test
    public void readsCardWithEventsAndCloses() {
        List<JSONObject> events = new ArrayList<>();
        // The callback is set before the port opens and before the read, so the events checked
        // below are captured.
        module.setClientCallback(recorder(events));
        assertEquals(0, module.openSerialPort(port.path, 115200));

        JSONObject card = module.readCertWithoutNet();
        assertEquals(0, card.getIntValue("retCode"));
        assertEquals("张三", card.getString("partyName"));
        assertEquals("男", card.getString("gender"));
        assertEquals("汉", card.getString("nation"));
        assertEquals("11010119900101123X", card.getString("certNumber"));
        assertEquals("北京市东城区示例路1号", card.getString("certAddress"));
        assertEquals("20400101", card.getString("expDate"));
        assertNotNull(card.getString("picBitmap"));
        // picData is raw bytes, 1024 long, next to the picBitmap string.
        assertEquals(1024, ((byte[]) card.get("picData")).length);
        assertEquals("preExcute", events.get(0).getString("type"));
        assertEquals(100, events.get(1).getIntValue("data"));

        assertTrue(module.closeSerialPort());
        // Once the port is closed, a read gives retCode 225 and no card data.
        assertEquals(225, module.readCertWithoutNet().getIntValue("retCode"));
    }

    @Test
    public void noCardGivesReaderStatus() {
        // With no card in the simulated reader, the read fails with the reader's own status.
        reader.card = null;
        assertEquals(0, module.openSerialPort(port.path, 115200));
        // search 0x80 and select 0x81 are passed; the read then fails with the reader's status
        assertEquals(0x41, module.readCertWithoutNet().getIntValue("retCode"));
    }

    @Test
    public void sendsApduAndFingerModuleCommand() {
        assertEquals(0, module.openSerialPort(port.path, 115200));
        // The command asks for 8 bytes, so the answer is 8 data bytes plus the two status bytes,
        // 10 in all, with 0x90 at index 8.
        JSONObject apdu = module.sendAPDU(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x08}, new byte[64], new short[1]);
        assertEquals(0, apdu.getIntValue("code"));
        assertEquals(10, apdu.getBytes("oApdu").length);
        assertEquals((byte) 0x90, apdu.getBytes("oApdu")[8]);
        assertEquals(0, SerialReadClient.getInstance().fingerModuleOper(0));
        assertEquals(240, SerialReadClient.getInstance().fingerModuleOper(5));
    }

    @Test
    public void openFailureIsReported() throws Exception {
        // A directory stands in for a port, so opening it gives code 6 and the client state stays
        // 0.
        File dir = Files.createTempDirectory("kaer-notaport").toFile();
        assertEquals(6, module.openSerialPort(dir.getAbsolutePath(), 115200));
        assertEquals(0, SerialReadClient.getInstance().getSerialState());
    }

    @Test
    public void portWhoseStreamEndsIsClosed() throws Exception {
        // A plain empty file is opened as the port; its stream ends at once, and the loop polls
        // for up to 100 × 20 ms = 2 s until the client state drops to 0.
        File file = File.createTempFile("kaer-ended", ".port");
        module.openSerialPort(file.getAbsolutePath(), 115200);
        for (int i = 0; i < 100 && SerialReadClient.getInstance().getSerialState() != 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, SerialReadClient.getInstance().getSerialState());
        assertEquals(225, module.readCertWithoutNet().getIntValue("retCode"));
    }

    @Test
    public void badHeaderIsDroppedAndNextReplyParsed() {
        assertEquals(0, module.openSerialPort(port.path, 115200));
        // Only the next reply is garbled; that read gives retCode 2, and the read after it still
        // parses the card.
        reader.garbleNextReply = true;
        assertEquals(2, module.readCertWithoutNet().getIntValue("retCode"));
        assertEquals("张三", module.readCertWithoutNet().getString("partyName"));
    }
}
