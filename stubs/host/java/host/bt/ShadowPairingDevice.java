// Stand-in for the pairing exchange with a remote Bluetooth device (a Robolectric shadow of
// BluetoothDevice on ShadowBluetoothDevice): createBond() starts bonding and broadcasts the bond
// state and a PIN pairing request; setPin() completes it when the PIN matches the device's, else
// the bond fails; removeBond() unpairs. Each change is broadcast as ACTION_BOND_STATE_CHANGED.
// Each RFCOMM socket is a new one bound to the device (Robolectric's own shadow shares one socket).
package host.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Implements(BluetoothDevice.class)
public class ShadowPairingDevice extends ShadowBluetoothDevice {
    /** PINs of the pairable simulated devices, by address. */
    public static final Map<String, String> PINS = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected boolean createBond() {
        if (!PINS.containsKey(device.getAddress()) || getBondState() != BluetoothDevice.BOND_NONE) {
            return false;
        }
        changeBond(BluetoothDevice.BOND_BONDING);
        Intent request = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST);
        request.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        request.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN);
        RuntimeEnvironment.getApplication().sendBroadcast(request);
        return true;
    }

    @Implementation
    @Override
    protected boolean setPin(byte[] pin) {
        super.setPin(pin);
        if (getBondState() != BluetoothDevice.BOND_BONDING) {
            return false;
        }
        String expected = PINS.get(device.getAddress());
        boolean match = expected != null && Arrays.equals(expected.getBytes(StandardCharsets.US_ASCII), pin);
        changeBond(match ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        return true;
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        if (getBondState() == BluetoothDevice.BOND_NONE) {
            return false;
        }
        changeBond(BluetoothDevice.BOND_NONE);
        return true;
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(socket, "mDevice", device);
        return socket;
    }

    private void changeBond(int state) {
        int previous = getBondState();
        setBondState(state);
        Intent changed = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        changed.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        changed.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        changed.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(changed);
    }
}
