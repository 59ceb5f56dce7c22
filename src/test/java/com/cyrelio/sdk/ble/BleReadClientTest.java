/*
 * Runs one Robolectric test of BleReadClient against the BLE reader that KaerBtReaders sets up.
 * The test connects through the client, reads a card, reads again with the card taken away, then
 * disconnects and reads once more. Each step checks the retCode that readCert reports.
 */
package com.cyrelio.sdk.ble;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothProfile;

import com.cyrelio.sdk.IDCardItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import host.at.KaerBtReaders;

/** The BLE reader path (library calls): connect through BleGattCallback and read a card. */
@RunWith(RobolectricTestRunner.class)
public class BleReadClientTest {

    @Test
    public void connectsAndReadsCard() {
        KaerBtReaders devices = new KaerBtReaders().setUp(RuntimeEnvironment.getApplication());
        BleReadClient client = BleReadClient.getInstance();
        List<Integer> states = new ArrayList<>();
        client.setConnectionListener(new OnKEConnectionListener() {
            @Override
            public void onKEConnectionStateChanged(int newState) {
                states.add(newState);
            }

            @Override
            public void onKERssiUpdate(int rssi) {
            }
        });
        // connect returns 0, and the listener hears exactly one state change, STATE_CONNECTED.
        assertEquals(0, client.connect(RuntimeEnvironment.getApplication(), devices.ble.address));
        assertEquals(List.of(BluetoothProfile.STATE_CONNECTED), states);

        // the 1295-byte record arrives in 20-byte notifications
        IDCardItem item = client.readCert();
        assertEquals(0, item.retCode);
        assertEquals("张三", item.partyName);
        assertEquals("20400101", item.expDate);

        // With the simulated reader's card set to null, readCert still returns an item, with
        // retCode 0x41.
        devices.ble.reader.card = null;
        assertEquals(0x41, client.readCert().retCode);

        client.disconnect();
        // Once disconnected, readCert reports NO_WRITE_CHARACTERISTIC as its retCode instead of
        // reading.
        assertEquals(BleReadClient.NO_WRITE_CHARACTERISTIC, client.readCert().retCode);
    }
}
