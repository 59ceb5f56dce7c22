/*
 * Tests the activation gate around SrReader. A local licence server bound to port 0 answers init,
 * and a local decode server stands behind the engine read path. The first test goes through the
 * SRNfcReader uni-app module: not initialised, an empty key refused with no request sent, a
 * refusal (201) whose fingerprint shows up in the read error, and the card never receiving a
 * command. The second test uses ReaderStdNfc directly. It shows readCard staying blocked while
 * readActivated decodes a card, then a card leaving mid-read, then release putting the reader back
 * to not initialised.
 */
package com.renletro.idcardsrv;

import android.app.Activity;
import android.nfc.NfcAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garsavan.api.SRCardReaderAppProxy;
import com.garsavan.idhelper.ConsantHelper;
import com.renletro.card2.NfcIdCardReader;
import com.velrotor.srnfcreader.SRNfcReaderModule;
import com.velrotor.srnfcreader.dev.ReaderStdNfc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.sr.SrDecodeServer;
import host.sr.SrIdCard;
import host.sr.SrLicenceServer;
import host.Cb;
import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.common.UniModule;
import sunrise.api.CommonUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SrReaderTest {
    private Activity activity;
    private ShadowNfcAdapter nfc;
    private SrLicenceServer licence;

    @Before
    public void setUp() throws Exception {
        // CommonUtil and the reading flag hold static state, so both are cleared before each test.
        CommonUtil.clear();
        NfcIdCardReader.reading = false;
        activity = Cb.nfcActivity();
        nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        // Port 0 lets the server take a free port; the static licencePort points SrReader at it.
        licence = new SrLicenceServer(0);
        SrReader.licencePort = licence.port();
    }

    @After
    public void tearDown() {
        licence.stop();
    }

    /** Starts the module's polling loop and puts the card on once reader mode is on. */
    private Cb startWithCard(SRNfcReaderModule module, SrIdCard card) throws Exception {
        // Polls up to 5 s for reader mode before dispatching the tag, because a tag sent earlier
        // would not be seen. In these tests the second event is always a read error, since
        // activation never succeeds.
        Cb cb = new Cb();
        module.startReadCard(cb);
        long end = System.currentTimeMillis() + 5000;
        while (!nfc.isInReaderMode() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        nfc.dispatchTagDiscovered(card.tag());
        assertEquals("onReadCardStart", ((JSONObject) cb.await(1)).getString("type"));
        JSONObject error = (JSONObject) cb.await(2);
        assertEquals("onReadCardError", error.getString("type"));
        module.stopReadCard();
        return cb;
    }

    @Test
    public void moduleReportsNotInitialisedThenStaysBehindTheRefusedActivation() throws Exception {
        // onCreate registers the module under "SRNfcReader"; the test builds it by reflection and
        // gives it a UniSDKInstance for the activity.
        new SRCardReaderAppProxy().onCreate(activity.getApplication());
        SRNfcReaderModule module = (SRNfcReaderModule) UniSDKEngine.getModules().get("SRNfcReader").getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = new UniModule.UniSDKInstance(activity);
        SrIdCard card = SrIdCard.sample();

        JSONObject data = ((JSONObject) startWithCard(module, card).got.get(1)).getJSONObject("data");
        assertEquals(SrReader.NOT_INITIALISED, data.getIntValue("errorCode"));

        Cb init = new Cb();
        // An empty first key is refused locally, which is why the licence server has seen no
        // requests.
        module.init("", "secret", "pw", "CODE", init);
        assertEquals(ConsantHelper.ACCOUNT_UNAUTHORIZED, init.await(1));
        assertEquals(0, licence.requests);
        // n counts the events delivered to init, and each later init call adds one.
        int n = 2;
        module.init("key", "secret", "pw", "2099-12-31", init);
        assertEquals(201, init.await(n));
        // The request carries the activation code and a non-empty fingerprint, which the later
        // read error repeats.
        assertEquals("2099-12-31", licence.lastRequest.getString("activationCode"));
        String fingerprint = licence.lastRequest.getString("fingerprint");
        assertFalse(fingerprint.isEmpty());

        data = ((JSONObject) startWithCard(module, card).got.get(1)).getJSONObject("data");
        assertEquals(201, data.getIntValue("errorCode"));
        assertTrue(data.getString("errorMsg").contains(fingerprint));
        assertEquals(0, card.commands);

        // With the licence server stopped, init reports a code of at least NOT_ACTIVATED.
        licence.stop();
        module.init("key", "secret", "pw", "CODE", init);
        assertTrue((Integer) init.await(++n) >= SrReader.NOT_ACTIVATED);
        module.onActivityDestroy();
    }

    @Test
    public void readsBehindTheGateThroughReaderStdNfcAndStopsWhenTheCardGoes() throws Exception {
        ReaderStdNfc std = new ReaderStdNfc(activity);
        std.open();
        nfc.dispatchTagDiscovered(SrIdCard.sample().tag());
        assertTrue(std.isHaveCard());
        SrDecodeServer server = new SrDecodeServer();
        try {
            SrReader reader = new SrReader(activity, std);
            reader.settings.findServer("127.0.0.1").setPort(server.port());
            assertEquals(201, reader.init("key", "secret", "pw", "CODE"));
            assertNull(reader.readCard(5000, null));
            assertEquals(201, reader.getErrorCode());
            // The refused read never reached the decode server.
            assertEquals(0, server.connections.get());

            // behind the gate: the engine path readCard takes once activated
            List<Integer> progress = new CopyOnWriteArrayList<>();
            JSONObject json = JSON.parseObject(new String(reader.readActivated(5000, progress::add)));
            assertEquals("张三", json.getString("name"));
            assertEquals("110101199001010011", json.getString("cardNo"));
            // readActivated reports progress 10, 11, 13, 15 and 16 in that order; readCard stays
            // blocked with 201 afterwards.
            assertEquals(Arrays.asList(10, 11, 13, 15, 16), progress);
            assertEquals(0, reader.getErrorCode());
            assertNull(reader.readCard(5000, null));
            assertEquals(201, reader.getErrorCode());

            // taken off after the open, the challenge and the first block
            SrIdCard leaving = new SrIdCard(new byte[]{1, 2, 3, 4}) {
                @Override
                public synchronized byte[] answer(byte[] apdu) {
                    byte[] a = super.answer(apdu);
                    // After answering, the card stays present only while fewer than 3 commands
                    // have been answered, so the third answer is its last.
                    present = commands < 3;
                    return a;
                }
            };
            nfc.dispatchTagDiscovered(leaving.tag());
            assertNull(reader.readActivated(5000, null));
            // The read fails with -10115, and the card received exactly 3 commands.
            assertEquals(-10115, reader.getErrorCode());
            assertEquals(3, leaving.commands);

            reader.release();
            assertNull(reader.readCard(5000, null));
            assertEquals(SrReader.NOT_INITIALISED, reader.getErrorCode());
        } finally {
            // Stops the decode server even when an assertion fails.
            server.stop();
        }
    }
}
