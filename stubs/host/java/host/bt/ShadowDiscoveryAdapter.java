// Stand-in for the Bluetooth radio's inquiry (a Robolectric shadow of BluetoothAdapter on
// ShadowBluetoothAdapter): startDiscovery() reports each discoverable simulated device with
// ACTION_FOUND and then ACTION_DISCOVERY_FINISHED; the bonded devices are the known devices whose
// bond state is BONDED.
package host.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.LinkedHashSet;
import java.util.Set;

@Implements(BluetoothAdapter.class)
public class ShadowDiscoveryAdapter extends ShadowBluetoothAdapter {
    /** Addresses an inquiry finds. */
    public static final Set<String> DISCOVERABLE = new LinkedHashSet<>();
    /** Addresses of every simulated device (candidates for the bonded list). */
    public static final Set<String> KNOWN = new LinkedHashSet<>();

    @RealObject
    private BluetoothAdapter adapter;

    @Resetter
    public static void reset() {
        ShadowBluetoothAdapter.reset();
    }

    @Implementation
    @Override
    protected boolean startDiscovery() {
        super.startDiscovery();
        new Handler(Looper.getMainLooper()).post(() -> {
            for (String address : DISCOVERABLE) {
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address));
                RuntimeEnvironment.getApplication().sendBroadcast(found);
            }
            finishDiscovery();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        });
        return true;
    }

    private void finishDiscovery() {
        super.cancelDiscovery();
    }

    @Implementation
    @Override
    protected Set<BluetoothDevice> getBondedDevices() {
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (String address : KNOWN) {
            BluetoothDevice d = adapter.getRemoteDevice(address);
            if (d.getBondState() == BluetoothDevice.BOND_BONDED) {
                bonded.add(d);
            }
        }
        return bonded;
    }
}
