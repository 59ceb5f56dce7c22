/*
 * Robolectric tests for the POS device API classes Beeper, Digled, FelicaReader, Fiscal and
 * WifiDocker, each run against a PosDeviceService installed fresh for every test, plus
 * EventDispatcher and DualScreenConnector. Each test calls the API and then reads what the service
 * recorded (beep values, display lines, the IDm, networks, task ids) to see what reached it.
 * Listener-based calls are checked after idling the main looper, which runs their posted
 * callbacks. The nested classes at the end are listeners that only record what they receive, for
 * the asserts.
 */
package com.landicorp.android.eptapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Parcel;

import com.landicorp.android.eptapi.device.Beeper;
import com.landicorp.android.eptapi.device.Digled;
import com.landicorp.android.eptapi.device.FelicaReader;
import com.landicorp.android.eptapi.device.Fiscal;
import com.landicorp.android.eptapi.dock.WifiDocker;
import com.landicorp.android.eptapi.dualscreen.DSMConnectListener;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.renletro.dualscreen.DualScreenConnector;
import com.renletro.ipc.EventDispatcher;

import host.pos.BeeperProbe;
import host.pos.DualScreenManagerService;
import host.pos.PosDeviceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PosDeviceTest {
    /** FeliCa Polling, system code FFFF, request code 01, one time slot. */
    private static final byte[] POLL = {6, 0, (byte) 0xFF, (byte) 0xFF, 1, 0};

    /**
     * Fake device service. Some fields are inputs (cardPresent, dockPresent) and the rest record
     * the calls made.
     */
    private PosDeviceService svc;

    @Before
    public void setUp() {
        svc = PosDeviceService.install();
    }

    @Test
    public void beeperSoundsThroughTheNativeLibraryWhenThePropertySaysSo() {
        // With ro.epay.beep.exist set to 1, the beep goes to the native library, seen through
        // BeeperProbe.
        ShadowSystemProperties.override("ro.epay.beep.exist", "1");
        assertEquals(0, Beeper.startBeep(Beeper.FREQUENCY_2000, 100));
        assertEquals(2000, BeeperProbe.lastFrequency());
        assertEquals(100, BeeperProbe.lastMillis());
        // The one-argument form uses 4000 Hz, both here and on the service path below.
        Beeper.startBeep(30);
        assertEquals(4000, BeeperProbe.lastFrequency());
        Beeper.stopBeep();
        assertEquals(0, BeeperProbe.lastMillis());
        // Frequency 0 is rejected with -1, and the service's beepMillis still reads -1.
        assertEquals(-1, Beeper.startBeep(0, 100));
        assertEquals(-1, svc.beepMillis);
    }

    @Test
    public void beeperFallsBackToTheDeviceService() {
        assertEquals(0, Beeper.startBeep(Beeper.FREQUENCY_1500, 40));
        assertEquals(1500, svc.beepFrequency);
        assertEquals(40, svc.beepMillis);
        Beeper.startBeep(25);
        assertEquals(4000, svc.beepFrequency);
        Beeper.stopBeep();
        assertEquals(0, svc.beepMillis);
        // Two starts and one stop leave beepCount at 2.
        assertEquals(2, svc.beepCount);
    }

    @Test
    public void digledShowsDigitsSegmentsAndLights() {
        Digled d = Digled.getInstance();
        assertTrue(d.dispaly(1, 2, "1234.56", 0));
        assertEquals("1234.56", svc.lines[0]);
        // Segment codes are recorded as their decimal form, so 0x3F and 0x06 appear as 63 and 6.
        assertTrue(d.displaySeg(2, Digled.ALIGN_RIGHT, new int[] {0x3F, 0x06}));
        assertEquals("seg[63, 6]", svc.lines[1]);
        assertTrue(d.clearLine(1));
        assertEquals("", svc.lines[0]);
        assertTrue(d.setLightStatus(2, Digled.LIGHT_ON));
        assertEquals(Digled.LIGHT_ON, d.getLightStatus(2));
        assertEquals(Digled.LIGHT_OFF, d.getLightStatus(1));
    }

    @Test
    public void digledQueriesAskForWhatTheyAreNamed() {
        Digled d = Digled.getInstance();
        assertEquals(3, d.getLightNumber());
        assertEquals(2, d.getLineNumber());
        assertEquals(8, d.getLineMax(1));
        assertEquals(6, d.getLineMax(2));
        assertArrayEquals(new int[] {1, 2, 1}, d.getLightType());
    }

    @Test
    public void digledReportsServiceErrorsAndChecksArguments() {
        Digled d = Digled.getInstance();
        assertFalse(d.dispaly(1, 0, "123456789", 0));
        assertFalse(d.dispaly(3, 0, "1", 0));
        assertFalse(d.setLightStatus(4, Digled.LIGHT_ON));
        assertEquals(-1, d.getLightStatus(9));
        assertEquals(-1, d.getLineMax(3));
        assertThrows(IllegalArgumentException.class, () -> d.clearLine(0));
        assertThrows(IllegalArgumentException.class, () -> d.dispaly(1, 0, "", 0));
        assertThrows(IllegalArgumentException.class, () -> d.displaySeg(1, Digled.ALIGN_LEFT, new int[0]));
        assertThrows(IllegalArgumentException.class, () -> Digled.getInstance(""));
        assertEquals("", svc.lines[0]);
    }

    @Test
    public void felicaReaderRunsCommandsOnTheCard() {
        FelicaReader r = FelicaReader.getInstance();
        // The default instance is the same object as the one keyed by this package and "USERCARD".
        assertSame(r, FelicaReader.getInstance(RuntimeEnvironment.getApplication().getPackageName(), "USERCARD"));
        BytesBuffer out = new BytesBuffer();
        // Commands fail with ERROR_DEVICE_DISABLE until openDevice has run.
        assertEquals(FelicaReader.ERROR_DEVICE_DISABLE, r.felicaCommand(100, POLL, out));
        assertEquals(0, r.openDevice(FelicaReader.OM_MIFS_TYPEF));
        assertEquals(0, r.setParamConfig(FelicaReader.PARAM_MIFS_GAINA, 4));
        assertEquals(0, r.felicaCommand(100, POLL, out));
        // The polling reply has response code 01, then the service's 8-byte IDm at offsets 2 to 9.
        assertEquals(0x01, out.getData()[1]);
        assertArrayEquals(svc.idm, Arrays.copyOfRange(out.getData(), 2, 10));

        byte[] block = new byte[16];
        Arrays.fill(block, (byte) 0x5A);
        // Write Without Encryption (code 08) of one 16-byte block: one service, 0x0009, then block
        // element 80 03. The card replies with code 09.
        byte[] write = frame(0x08, new byte[] {1, 0x09, 0x00, 1, (byte) 0x80, 3}, block);
        assertEquals(0, r.felicaCommand(100, write, out));
        assertEquals(0x09, out.getData()[1]);
        // Read Without Encryption (code 06) of the same block through service 0x000B. The block
        // data starts at offset 13 of the reply.
        assertEquals(0, r.felicaCommand(100, frame(0x06, new byte[] {1, 0x0B, 0x00, 1, (byte) 0x80, 3}, new byte[0]), out));
        assertArrayEquals(block, Arrays.copyOfRange(out.getData(), 13, 29));

        // With the card gone, polling reports ERROR_NOCARD. A second closeDevice reports the
        // device as disabled.
        svc.cardPresent = false;
        assertEquals(FelicaReader.ERROR_NOCARD, r.felicaCommand(100, POLL, out));
        assertEquals(0, r.closeDevice());
        assertEquals(FelicaReader.ERROR_DEVICE_DISABLE, r.closeDevice());
    }

    /**
     * Builds a FeliCa frame: a length byte, the command code, the service's 8-byte IDm, then the
     * service and block list and the data. The write frame above is 2 + 8 + 6 + 16 = 32 bytes.
     */
    private byte[] frame(int code, byte[] services, byte[] data) {
        byte[] f = new byte[2 + 8 + services.length + data.length];
        f[0] = (byte) f.length;
        f[1] = (byte) code;
        System.arraycopy(svc.idm, 0, f, 2, 8);
        System.arraycopy(services, 0, f, 10, services.length);
        System.arraycopy(data, 0, f, 10 + services.length, data.length);
        return f;
    }

    @Test
    public void felicaAsyncCommandAnswersItsListenerOneAtATime() throws Exception {
        FelicaReader r = FelicaReader.getInstance("pos.felica.async");
        r.openDevice(FelicaReader.OM_MIFS_TYPEF);
        Cmd first = new Cmd();
        Cmd second = new Cmd();
        // Two commands are issued back to back. Only the first is answered, and the second sees
        // neither success nor error.
        r.felicaCommand(100, POLL, first);
        r.felicaCommand(100, POLL, second);
        ShadowLooper.idleMainLooper();
        assertArrayEquals(svc.idm, Arrays.copyOfRange(first.data, 2, 10));
        assertNull(second.data);
        assertNull(second.error);

        // a request the service refuses leaves nothing registered behind it
        r.closeDevice();
        Cmd third = new Cmd();
        // On a closed device the request throws RequestException instead of reporting to the
        // listener.
        assertThrows(RequestException.class, () -> r.felicaCommand(100, POLL, third));
        r.openDevice(FelicaReader.OM_MIFS_TYPEF);
        svc.cardPresent = false;
        r.felicaCommand(100, POLL, third);
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(FelicaReader.ERROR_NOCARD), third.error);
        // After the error reply, this instance name's task id is back to -1.
        assertEquals(Integer.valueOf(-1), svc.taskIds.get("pos.felica.async"));
    }

    @Test
    public void fiscalModuleOpensPowersAndExchangesBytes() {
        Fiscal f = Fiscal.getInstance();
        assertEquals(Fiscal.ERROR_DEVICE_DISABLE, f.powerOn());
        assertEquals(0, f.openDevice(0));
        IntegerBuffer state = new IntegerBuffer();
        state.setData(-1);
        assertEquals(0, f.getPowerState(state));
        assertEquals(0, state.getData());
        // Writes need power, so before powerOn they fail with ERROR_NO_POWER.
        assertEquals(Fiscal.ERROR_NO_POWER, f.writeData(new byte[] {1}));
        assertEquals(0, f.powerOn());
        assertEquals(0, f.getPowerState(state));
        assertEquals(1, state.getData());

        BytesBuffer back = new BytesBuffer();
        assertEquals(0, f.writeData(new byte[] {1, 2, 3, 4}));
        // Reads return the written bytes in order. Writing 4 and reading 3 leaves {4}; writeRead
        // then adds 9 and returns {4, 9}, even though 8 were asked for.
        assertEquals(0, f.readData(3, back));
        assertArrayEquals(new byte[] {1, 2, 3}, back.getData());
        assertEquals(0, f.writeRead(new byte[] {9}, 8, back));
        assertArrayEquals(new byte[] {4, 9}, back.getData());
        // With nothing left to read, a read of 4 times out.
        assertEquals(Fiscal.ERROR_CONNECT_TIMEOUT, f.readData(4, back));
        assertEquals(0, f.powerOff());
        assertEquals(0, f.getPowerState(state));
        assertEquals(0, state.getData());
        assertEquals(0, f.closeDevice());
        // A null write throws instead of returning an error code.
        assertThrows(NullPointerException.class, () -> f.writeData(null));
    }

    @Test
    public void wifiDockerPairsAddsNetworksAndGivesPorts() {
        WifiDocker w = WifiDocker.getInstance();
        Pair p = new Pair();
        Pair busy = new Pair();
        w.pair(p);
        // A second pair request while the first is pending fails at once with error 1.
        w.pair(busy);
        assertEquals(Integer.valueOf(1), busy.error);
        ShadowLooper.idleMainLooper();
        assertTrue(p.paired);
        assertTrue(svc.dockPaired);

        // With no dock present, pairing ends in DOCK_NOT_FOUND.
        svc.dockPresent = false;
        Pair q = new Pair();
        w.pair(q);
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(PosDeviceService.DOCK_NOT_FOUND), q.error);

        assertEquals(0, w.addNetwork("shop-5G"));
        // An empty SSID returns Digled.EM_ERRPARAM and is not stored.
        assertEquals(Digled.EM_ERRPARAM, w.addNetwork(""));
        assertEquals(Arrays.asList("shop-5G"), svc.networks);
        assertEquals(0, w.callPairActivity());
        assertEquals(1, svc.pairActivityCalls);
        // Dock ports are cached by name: the same name gives the same object and a different name
        // gives a different one.
        assertSame(w.getDockPort("COM1"), w.getDockPort("COM1"));
        assertNotSame(w.getDockPort("COM1"), w.getDockPort("COM2"));
        assertSame(w.getDockEthernet("eth0"), w.getDockEthernet("eth0"));
        assertThrows(IllegalArgumentException.class, () -> w.getDockPort(""));
    }

    @Test
    public void requestsFailWithoutTheServiceAndAFailedPairIsCleanedUp() {
        // While the master controller service is unavailable, calls return failure codes instead
        // of throwing, and pair reports error 1.
        ShadowServiceManager.setServiceAvailability(MasterController.SERVICE_NAME, false);
        assertEquals(Fiscal.ERROR_FAIL, Fiscal.getInstance().openDevice(0));
        assertFalse(Digled.getInstance().clearLine(1));
        WifiDocker w = WifiDocker.getInstance("pos.dock.fail");
        Pair p = new Pair();
        w.pair(p);
        assertEquals(Integer.valueOf(1), p.error);

        // Once the service is back, pair on the same instance succeeds, so the failed attempt left
        // nothing pending.
        ShadowServiceManager.setServiceAvailability(MasterController.SERVICE_NAME, true);
        Pair q = new Pair();
        w.pair(q);
        ShadowLooper.idleMainLooper();
        assertTrue(q.paired);
    }

    @Test
    public void eventDispatcherDeliversEventsWithoutAController() throws Exception {
        EventDispatcher d = new EventDispatcher();
        Event l = new Event();
        d.register(l);
        Parcel data = Parcel.obtain();
        // The payload is the listener's event id followed by its value. The listener reads 42, so
        // the id is consumed before the listener's onListened sees the parcel.
        data.writeInt(Event.ID);
        data.writeInt(42);
        data.setDataPosition(0);
        d.transact(1, data, Parcel.obtain(), 0);
        // A second transaction with code 256 and an empty parcel must not change the value that
        // was delivered.
        d.transact(256, Parcel.obtain(), Parcel.obtain(), 0);
        ShadowLooper.idleMainLooper();
        assertEquals(42, l.value);
    }

    @Test
    public void dualScreenConnectorBindsTheManagerService() {
        Application app = RuntimeEnvironment.getApplication();
        DualScreenManagerService s = DualScreenManagerService.install(app);
        DualScreenConnector c = DualScreenConnector.getInstance();
        c.setContext(app);
        Dsm l = new Dsm();
        c.connect(l);
        ShadowLooper.idleMainLooper();
        assertEquals("ready", l.events);
        // The connector's binder is the installed service itself.
        assertSame(s, c.binder);
        Dsm again = new Dsm();
        // Connecting again while connected calls onReady at once, without idling the looper.
        c.connect(again);
        assertEquals("ready", again.events);
        c.disconnect();
        ShadowLooper.idleMainLooper();
        assertFalse(c.isConnected());
        // disconnect adds no disconnect event to the first listener.
        assertEquals("ready", l.events);
        // A bind still pending is undone as well.
        c.connect(new Dsm());
        c.disconnect();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        ShadowLooper.idleMainLooper();
        assertFalse(c.isConnected());

        // When the component cannot be bound, onError is called at once.
        shadowOf(app).declareComponentUnbindable(DualScreenManagerService.COMPONENT);
        Dsm refused = new Dsm();
        c.connect(refused);
        assertEquals("error", refused.events);
    }

    /**
     * Records the outcome of an async FeliCa command. Both fields stay null if neither callback
     * runs.
     */
    static class Cmd extends FelicaReader.OnCommandListener {
        byte[] data;
        Integer error;

        @Override
        public void onSuccess(byte[] recv) {
            data = recv;
        }

        @Override
        public void onError(int errorCode) {
            error = errorCode;
        }
    }

    /**
     * Records a pairing outcome: the paired flag on success, the code on error.
     */
    static class Pair extends WifiDocker.OnPairResultListener {
        boolean paired;
        Integer error;

        @Override
        public void onPaired() {
            paired = true;
        }

        @Override
        public void onError(int errorCode) {
            error = errorCode;
        }
    }

    /**
     * Listens for event id 7 and stores the first int it reads from the payload.
     */
    static class Event extends RemoteListener {
        static final int ID = 7;
        int value;

        @Override
        public int getEventId() {
            return ID;
        }

        @Override
        public void onListened(Parcel data) {
            value = data.readInt();
        }
    }

    /**
     * Appends the name of each callback, so the string shows their order and any repeats.
     */
    static class Dsm implements DSMConnectListener {
        String events = "";

        @Override
        public void onReady(Object manager) {
            events += "ready";
        }

        @Override
        public void onDisconnect() {
            events += "disconnect";
        }

        @Override
        public void onError() {
            events += "error";
        }
    }
}
