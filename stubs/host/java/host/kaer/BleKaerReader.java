// Stand-in for a Kaer-style BLE ID card reader (the GATT peripheral, on Robolectric's
// ShadowBluetoothDevice connection interceptor and ShadowBluetoothGatt): offers the reader's service
// (notify and write characteristics, CCCD), accepts the connection, takes the host's frames from
// writes to the write characteristic (in chunks) and answers through the KaerReader as 20-byte
// notifications.
package host.kaer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

/**
 * Serves a BLE GATT reader service and passes the host's writes to the Kaer reader simulation,
 * which answers through notifications.
 */
public class BleKaerReader {
    static final UUID SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    static final UUID NOTIFY = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    static final UUID WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int MTU_PAYLOAD = 20;

    public final KaerReader reader;
    public final String address;
    public final String name;

    public BleKaerReader(KaerReader reader, String address, String name) {
        this.reader = reader;
        this.address = address;
        this.name = name;
    }

    /** Makes the device at this address answer GATT connections as the reader. */
    public void install(BluetoothAdapter adapter) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::accept);
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                if (!WRITE.equals(c.getUuid())) {
                    return;
                }
                byte[] value = c.getValue();
                // Notifications are sent whether or not the app has written the CCCD, unlike a
                // real peripheral, which notifies only after notifications are enabled. Each reply
                // is split into 20-byte pieces, so a 45-byte reply arrives as 20, 20 and 5 bytes.
                for (byte[] reply : reader.receive(value, 0, value.length)) {
                    for (int off = 0; off < reply.length; off += MTU_PAYLOAD) {
                        notify.setValue(Arrays.copyOfRange(reply, off, Math.min(reply.length, off + MTU_PAYLOAD)));
                        app.onCharacteristicChanged(g, notify);
                    }
                }
            }
        });
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }
}
