/*
 * Tests the OTG reader through both the OtgRead module and direct OtgReadClient calls, against a
 * simulated USB reader. setUp clears the client singleton, takes a fresh client and builds a
 * KaerReader with a resident card. Each test adjusts that reader before plugging it in, because
 * plugging comes before connectDevice. Tests cover connect, offline read, APDU, the I2C and M1
 * library calls, and recovery of lost packs in pack mode. tearDown disconnects the OTG link after
 * every test.
 */
package com.velrotor.kaerread.read;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.otg.OtgReadClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.kaer.KaerCard;
import host.kaer.KaerReader;
import host.kaer.UsbKaerReader;
import host.usb.ShadowBulkUsbConnection;
import io.dcloud.feature.uniapp.UniSDKEngine;

/** OtgRead jobs through the module and the OTG library calls, against the simulated USB reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBulkUsbConnection.class)
public class KaerOtgReadTest {
    private Host host;
    private KaerReader reader;
    private OtgReadModule module;
    private OtgReadClient client;

    @Before
    public void setUp() throws Exception {
        // a fresh client for each test, as in a newly started app
        ReflectionHelpers.setStaticField(OtgReadClient.class, "instance", null);
        client = OtgReadClient.getInstance();
        UniSDKEngine.registerUniModule("OtgRead", OtgReadModule.class);
        host = Host.create(System.out);
        module = (OtgReadModule) host.module("OtgRead");
        // Created unplugged, so a test can set packMode, card or dropPacks before calling
        // UsbKaerReader.plug.
        reader = new KaerReader(KaerCard.resident());
    }

    @After
    public void tearDown() {
        // Closes the USB link so the next test's new client starts disconnected.
        module.disconnectOtg();
    }

    @Test
    public void connectsReadsAndDisconnects() {
        // No USB reader is plugged in yet, so connectDevice returns 217.
        assertEquals(217, module.connectDevice());
        UsbKaerReader.plug(host.getApplication(), reader);
        List<JSONObject> events = new ArrayList<>();
        module.setClientCallback(KaerSerialReadTest.recorder(events));
        assertEquals(0, module.connectDevice());
        // After a successful connect the client reports OTG state 2.
        assertEquals(2, client.getOtgState());

        JSONObject card = module.readCertWithoutNet();
        assertEquals(0, card.getIntValue("retCode"));
        assertEquals("张三", card.getString("partyName"));
        assertEquals("19900101", card.getString("bornDay"));
        assertNotNull(card.getString("picBitmap"));
        // An offline read sends exactly two client-callback events.
        assertEquals(2, events.size());

        JSONObject apdu = module.sendAPDU(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00}, new byte[16], new short[1]);
        assertEquals(0, apdu.getIntValue("code"));
        // A SELECT with no data returns only the 2 status bytes.
        assertEquals(2, apdu.getBytes("oApdu").length);

        assertTrue(module.disconnectOtg());
        // After disconnectOtg, a read gives the same 217 as before the reader was plugged in.
        assertEquals(217, module.readCertWithoutNet().getIntValue("retCode"));
    }

    @Test
    public void libraryCalls() {
        UsbKaerReader.plug(host.getApplication(), reader);
        // VID and PID are set before the receiver starts and before connectDevice, so the client
        // looks for the simulated reader's IDs.
        client.setVidPid(UsbKaerReader.VID, UsbKaerReader.PID);
        client.openUsbReceiver(true);
        client.openMaintenanecThread(true);
        assertEquals(0, client.connectDevice(host.getApplication()));
        assertEquals(0, client.fpPowerControl(1));
        assertEquals(0, client.I2C_WriteCrypt(new byte[]{1, 2, 3}, 3));
        byte[] back = new byte[3];
        assertEquals(0, client.I2C_ReadCrypt(back, 3));
        // Reading back after the I2C write must return the same 3 bytes.
        assertArrayEquals(new byte[]{1, 2, 3}, back);
        byte[] m1 = client.readM1Card();
        assertEquals(0x11, m1[3]);
        // Stops the receiver and maintenance thread started above, so they do not keep running
        // after the test.
        client.openUsbReceiver(false);
        client.openMaintenanecThread(false);
    }

    @Test
    public void packModeRecoversLostPacksAndKeepsLink() {
        reader.packMode = true;
        reader.card = KaerCard.foreign();
        UsbKaerReader.plug(host.getApplication(), reader);
        assertEquals(0, client.connectDevice(host.getApplication()));
        // a pack-mode reply to a plain read must not drop the USB link
        module.readCertWithoutNet();
        assertEquals(2, client.getOtgState());

        // Packs 4 and 11 are lost once, and the read must still decode the foreign card's name and
        // number.
        reader.dropPacks.add(4);
        reader.dropPacks.add(11);
        IDCardItem item = client.readCertWithBD();
        assertEquals(0, item.retCode);
        assertEquals("SMITH, JOHN", item.englishName);
        assertEquals("USA110099011800", item.certNumber);
        // The set is expected to be empty afterwards, so both listed packs were consumed during
        // the read.
        assertTrue(reader.dropPacks.isEmpty());
    }

    @Test
    public void tooManyLostPacksAreRetried() {
        reader.packMode = true;
        // Packs 1 to 6 are all lost on the first attempt.
        for (int i = 1; i <= 6; i++) {
            reader.dropPacks.add(i);
        }
        UsbKaerReader.plug(host.getApplication(), reader);
        assertEquals(0, client.connectDevice(host.getApplication()));
        // six missing packs are past recovery; the next read attempt gets them all
        assertEquals("张三", client.readCertWithBD().partyName);
        // The failed attempt must leave the USB link connected at state 2.
        assertEquals(2, client.getOtgState());
    }
}
