/*
 * Drives the KaerRead pairing module through Host against simulated Bluetooth devices: one bonded
 * KT8000 and one unbonded KT8003. Each test clears the BTManager singleton, registers the module,
 * builds the host and sets a recorder for Bluetooth callbacks. Events are delivered through the
 * main looper, so types() idles it before reading. The tests check the location-permission flow,
 * discovery, bonding with right and wrong PINs, unbonding, unknown addresses and behaviour after
 * the activity is destroyed.
 */
package com.velrotor.kaerread.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.kaerread.manager.BTManager;
import com.velrotor.kaerread.KaerReadModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.at.KaerBtReaders;
import host.bt.ShadowDiscoveryAdapter;
import host.bt.ShadowPairingDevice;
import host.bt.ShadowSppSocket;
import io.dcloud.feature.uniapp.UniSDKEngine;

/** KaerRead (pairing) jobs through the module, against the simulated Bluetooth devices. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSppSocket.class, ShadowDiscoveryAdapter.class, ShadowPairingDevice.class})
public class KaerPairingTest {
    private Host host;
    private KaerBtReaders devices;
    private KaerReadModule module;
    private final List<JSONObject> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clears the static BTManager so each test starts with a new device list.
        ReflectionHelpers.setStaticField(BTManager.class, "instance", null);
        UniSDKEngine.registerUniModule("KaerRead", KaerReadModule.class); // as KaerReadAppProxy does
        host = Host.create(System.out);
        devices = new KaerBtReaders().setUp(host.getApplication());
        module = (KaerReadModule) host.module("KaerRead");
        module.setBtCallback(KaerSerialReadTest.recorder(events));
    }

    // Runs pending main-looper tasks so the queued callbacks reach the list. Each event is
    // formatted as type, followed by ":bondState" when its data is a JSONObject, and the list is
    // then cleared.
    private List<String> types() {
        ShadowLooper.idleMainLooper();
        List<String> t = new ArrayList<>();
        for (JSONObject e : events) {
            t.add(e.getString("type") + (e.get("data") instanceof JSONObject ? ":" + ((JSONObject) e.get("data")).getIntValue("bondState") : ""));
        }
        events.clear();
        return t;
    }

    @Test
    public void asksForLocationPermission() {
        ShadowApplication app = Shadow.extract(host.getApplication());
        app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        List<JSONObject> result = new ArrayList<>();
        module.checkLocationPermission(KaerSerialReadTest.recorder(result));
        // With permission denied, checkLocationPermission returns nothing until the result
        // callback below arrives.
        assertTrue(result.isEmpty());
        // Request code 39 with a denied result sends code -1 and the message text to the stored
        // callback.
        module.onRequestPermissionsResult(39, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(-1, result.get(0).getIntValue("code"));
        assertEquals("定位权限被禁止啦！", result.get(0).getString("data"));

        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        module.checkLocationPermission(KaerSerialReadTest.recorder(result));
        // Once the permissions are granted, the check answers at once with code 0, as the second
        // entry in the list.
        assertEquals(0, result.get(1).getIntValue("code"));
    }

    @Test
    public void discoversPairsAndUnpairs() {
        JSONArray bonded = module.getBondedDevices();
        // At the start only the KT8000 is bonded.
        assertEquals(1, bonded.size());
        assertEquals(devices.kt8000.address, bonded.getJSONObject(0).getString("address"));

        module.startDiscovery();
        // Discovery reports the one unbonded device, with bondState 10 (Android's BOND_NONE), and
        // then finishes.
        assertEquals(List.of("onFindDevice:10", "onDiscoveryFinished"), types());
        module.cancelDiscovery();

        String mac = devices.kt8003.address;
        assertTrue(module.createBondDevice(mac));
        // Bonding moves through 11 (BOND_BONDING) and asks for a PIN. The right PIN gives 12
        // (BOND_BONDED), and the KT8003 then appears in the bonded list.
        assertEquals(List.of("onBondStateChanged:11", "onPairingRequest:11"), types());
        assertTrue(module.setPin(mac, "1234"));
        assertEquals(List.of("onBondStateChanged:12"), types());
        assertEquals(2, module.getBondedDevices().size());

        assertTrue(module.removeBondDevice(mac));
        // Removing the bond reports 10 again.
        assertEquals(List.of("onBondStateChanged:10"), types());
        // a wrong PIN fails the bond
        assertTrue(module.createBondDevice(mac));
        types();
        module.setPin(mac, "0000");
        // The wrong PIN sends the state straight back to 10, with no 12 in between.
        assertEquals(List.of("onBondStateChanged:10"), types());
    }

    @Test
    public void unknownAddressAndDestroyedPage() {
        String unknown = "00:11:22:33:44:55";
        // Each operation on an address with no simulated device returns false.
        assertFalse(module.createBondDevice(unknown));
        assertFalse(module.setPin(unknown, "1234"));
        assertFalse(module.removeBondDevice(unknown));

        // After onActivityDestroy, a discovery sends no events to the callback.
        module.onActivityDestroy();
        module.startDiscovery();
        assertTrue(types().isEmpty());
    }
}
