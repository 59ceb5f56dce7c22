/*
 * Singleton that keeps one GATT link through Android's BluetoothGatt and reports it to one
 * BleCallback. connect() resets the shared state and opens the link. gattCallback then drives it:
 * it discovers services after connecting, sets connected only once discovery succeeds, and retries
 * failed attempts up to retryCount. enableNotify, disableNotify and write need that connected
 * state and find characteristics through characteristic(). Notifications reach listeners through
 * notifyListeners, and write() waits on writeResults for each status that onCharacteristicWrite
 * queues. Events of a BluetoothGatt that is no longer the current one are closed and ignored.
 */
package com.renletro.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;

import com.renletro.bluetooth.SrLog;
import com.renletro.config.BleConfig;
import com.renletro.device2.BtDevice;
import com.renletro.protocol.BleError;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One BLE (GATT) link at a time over Android's BluetoothGatt: connect and discover services,
 * notifications of a characteristic, and writes split into 20-byte packets. Callbacks run on the
 * thread Android delivers the GATT events on.
 */
public class BleManager {
    public static final String TAG = "BleManager";
    /** The Client Characteristic Configuration descriptor that switches notifications on. */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Write chunk size when split is set; 20 bytes is the payload of one write at the default ATT
     * MTU.
     */
    public static final int PACKET_SIZE = 20;

    private static final BleManager INSTANCE = new BleManager();

    /**
     * Set by init; isSupportBle reports false while it is null, and connectGatt receives it as its
     * context.
     */
    public Application context;
    public BleConfig config = new BleConfig.Builder().build();
    public boolean debug;
    public long connectTimeout = 10000;
    /**
     * Milliseconds that write() waits for each packet's confirmation.
     */
    public int operateTimeout = 5000;
    /**
     * Extra connection attempts after a failed one; it is 0 by default, so a failed attempt fails
     * at once.
     */
    public int retryCount;

    public volatile BluetoothGatt gatt;
    public volatile BtDevice device;
    public volatile BleCallback callback;
    /**
     * True only between successful service discovery and the disconnect event; on disconnect it
     * decides between reporting a dropped link and retrying or failing the attempt.
     */
    public volatile boolean connected;
    /**
     * Set by disconnect() and cleared by connect(); it is passed to onDisconnected and it blocks
     * retries.
     */
    public volatile boolean activeDisconnect;
    /**
     * Attempts retried so far for the current connect; connect() resets it to 0.
     */
    public int retries;
    /** Notification listeners by characteristic UUID. */
    public final Map<UUID, DataListener> notifyListeners = new ConcurrentHashMap<>();
    /** Status of each written packet, as onCharacteristicWrite reports it. */
    public final LinkedBlockingQueue<Integer> writeResults = new LinkedBlockingQueue<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.context = application;
    }

    public boolean isSupportBle() {
        return context != null && BluetoothAdapter.getDefaultAdapter() != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public void setConfig(BleConfig config) {
        this.config = config;
    }

    public BleManager setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public BleManager setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public BleManager setOperateTimeout(int operateTimeout) {
        this.operateTimeout = operateTimeout;
        return this;
    }

    public BleManager setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    /**
     * Connects to the device and discovers its services: onStartConnect, then onConnectSuccess when
     * the link is ready, onConnectFail(error) when it cannot be made, onDisconnected when it drops.
     */
    public synchronized void connect(String mac, BleCallback bleCallback) {
        // onStartConnect comes first, then any previous link is ended before the new one starts.
        bleCallback.onStartConnect();
        disconnect();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice dev = null;
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address; that case
            // and a missing adapter both end in onConnectFail below.
            dev = adapter == null ? null : adapter.getRemoteDevice(mac);
        } catch (IllegalArgumentException e) {
            SrLog.error(TAG, "bad address " + mac);
        }
        BtDevice btDevice = new BtDevice(dev, 0, null, System.currentTimeMillis());
        if (dev == null) {
            bleCallback.onConnectFail(btDevice, new BleError(BleError.CONNECT_FAILED, "no Bluetooth adapter or device"));
            return;
        }
        callback = bleCallback;
        device = btDevice;
        connected = false;
        // Reset after disconnect(), which set it for the old link; left set, it would block
        // retries of the new one.
        activeDisconnect = false;
        retries = 0;
        notifyListeners.clear();
        // gattCallback is shared by every connection and compares each event's BluetoothGatt with
        // this field, so events from earlier links are recognised as stale.
        gatt = dev.connectGatt(context, config.isAutoConnect(), gattCallback);
        if (gatt == null) {
            // callback is cleared so that no later event of this attempt is reported.
            callback = null;
            bleCallback.onConnectFail(btDevice, new BleError(BleError.CONNECT_FAILED, "connectGatt failed"));
        }
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            BleCallback cb = callback;
            // Events of a replaced or dropped link, or events arriving after callback was cleared,
            // only close that BluetoothGatt.
            if (g != gatt || cb == null) {
                g.close();
                return;
            }
            // Any other combination, such as a connected state with a failure status, is ignored
            // here.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // connected stays false until services are discovered; if discovery cannot start,
                // the attempt fails.
                if (!g.discoverServices()) {
                    connectFailed(g, cb, "discoverServices failed");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // An established link dropped: state is cleared, and onDisconnected reports
                // whether disconnect() caused it.
                if (connected) {
                    connected = false;
                    gatt = null;
                    notifyListeners.clear();
                    cb.onDisconnected(activeDisconnect, device, g, status);
                } else if (retries < retryCount && !activeDisconnect) {
                    retries++;
                    SrLog.info(TAG, "connect retry " + retries);
                    g.close();
                    // The new BluetoothGatt replaces gatt, so events of the closed one are ignored
                    // from here on.
                    gatt = device.getDevice().connectGatt(context, config.isAutoConnect(), this);
                } else {
                    connectFailed(g, cb, "connect failed, status " + status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BleCallback cb = callback;
            if (g != gatt || cb == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only here does the link count as connected, which characteristic() requires.
                connected = true;
                cb.onConnectSuccess(device, g, status);
            } else {
                connectFailed(g, cb, "service discovery failed, status " + status);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            DataListener l = notifyListeners.get(characteristic.getUuid());
            byte[] value = characteristic.getValue();
            if (l != null && value != null) {
                // The listener gets its own copy, so later notifications that overwrite the
                // characteristic's value cannot change it.
                l.onCharacteristicChanged(Arrays.copyOf(value, value.length));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Each status is queued for the write() call waiting on writeResults; a status that
            // arrives with no write waiting stays queued until the next write clears it.
            writeResults.offer(status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Only CCCD writes matter. After disableNotify the listener is already gone, so that
            // write reports nothing.
            if (!CCCD.equals(descriptor.getUuid())) {
                return;
            }
            DataListener l = notifyListeners.get(descriptor.getCharacteristic().getUuid());
            if (l == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                l.onNotifySuccess();
            } else {
                // A failed enable drops the listener so that no notification data reaches it.
                notifyListeners.remove(descriptor.getCharacteristic().getUuid());
                l.onNotifyFailure(new BleError(BleError.NOTIFY_FAILED, "descriptor write status " + status));
            }
        }
    };

    /**
     * Ends a connect attempt: gatt and callback are cleared first so any event still arriving for
     * g is dropped, then the failure is reported with this attempt's device.
     */
    private void connectFailed(BluetoothGatt g, BleCallback cb, String why) {
        SrLog.error(TAG, why);
        gatt = null;
        callback = null;
        g.close();
        cb.onConnectFail(device, new BleError(BleError.CONNECT_FAILED, why));
    }

    private BluetoothGattCharacteristic characteristic(String serviceUuid, String charUuid) {
        BluetoothGatt g = gatt;
        // Null until service discovery has succeeded; UUID.fromString below throws
        // IllegalArgumentException for a malformed UUID string.
        if (g == null || !connected) {
            return null;
        }
        BluetoothGattService service = g.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(charUuid));
    }

    /**
     * Switches notifications of the characteristic on: onNotifySuccess() once they are on,
     * onNotifyFailure(error) when they cannot be, onCharacteristicChanged(bytes) for every
     * notification.
     */
    @SuppressWarnings("deprecation")
    public void enableNotify(BtDevice btDevice, String serviceUuid, String charUuid, DataListener listener) {
        BluetoothGattCharacteristic c = characteristic(serviceUuid, charUuid);
        if (c == null) {
            listener.onNotifyFailure(new BleError(BleError.NO_CHARACTERISTIC, "no characteristic " + charUuid));
            return;
        }
        BluetoothGatt g = gatt;
        // Enables delivery on this side first; the remote side only starts sending once its CCCD
        // is written below.
        if (!g.setCharacteristicNotification(c, true)) {
            listener.onNotifyFailure(new BleError(BleError.NOTIFY_FAILED, "setCharacteristicNotification failed"));
            return;
        }
        // Registered before the descriptor write so that onDescriptorWrite can find the listener
        // for its result.
        notifyListeners.put(c.getUuid(), listener);
        BluetoothGattDescriptor d = c.getDescriptor(CCCD);
        if (d == null) {
            // Without a CCCD there is nothing to write, so success is reported at once.
            listener.onNotifySuccess();
            return;
        }
        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // A refused write start means no onDescriptorWrite will follow, so the listener is removed
        // and told here.
        if (!g.writeDescriptor(d)) {
            notifyListeners.remove(c.getUuid());
            listener.onNotifyFailure(new BleError(BleError.NOTIFY_FAILED, "writeDescriptor failed"));
        }
    }

    @SuppressWarnings("deprecation")
    public void disableNotify(BtDevice btDevice, String serviceUuid, String charUuid) {
        BluetoothGattCharacteristic c = characteristic(serviceUuid, charUuid);
        if (c == null) {
            return;
        }
        // Removed first, so no data reaches the listener even if the remote keeps notifying; the
        // results of the calls below are not checked.
        notifyListeners.remove(c.getUuid());
        BluetoothGatt g = gatt;
        g.setCharacteristicNotification(c, false);
        BluetoothGattDescriptor d = c.getDescriptor(CCCD);
        if (d != null) {
            d.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(d);
        }
    }

    /**
     * Writes data to the characteristic, in packets of 20 bytes when split is set, each after the
     * previous one is confirmed: onWriteSuccess(packet number, packet count, packet) per packet,
     * onWriteFailure(error) and no further packets on a failure.
     */
    @SuppressWarnings("deprecation")
    public void write(BtDevice btDevice, String serviceUuid, String charUuid, byte[] data, boolean split, FrameListener listener) {
        BluetoothGattCharacteristic c = characteristic(serviceUuid, charUuid);
        if (c == null) {
            listener.onWriteFailure(new BleError(BleError.NO_CHARACTERISTIC, "no characteristic " + charUuid));
            return;
        }
        // Example: 45 bytes with split give size 20 and total 3, so packets of 20, 20 and 5 bytes;
        // without split they go as one packet of 45. Empty data gives total 0, so no packet is
        // sent and no callback runs.
        int size = split ? PACKET_SIZE : Math.max(data.length, 1);
        int total = (data.length + size - 1) / size;
        // Drops statuses left over from earlier writes, so each poll below matches the packet just
        // sent.
        writeResults.clear();
        for (int i = 0; i < total; i++) {
            byte[] packet = Arrays.copyOfRange(data, i * size, Math.min(data.length, (i + 1) * size));
            BluetoothGatt g = gatt;
            c.setValue(packet);
            if (g == null || !g.writeCharacteristic(c)) {
                listener.onWriteFailure(new BleError(BleError.WRITE_FAILED, "writeCharacteristic failed"));
                return;
            }
            Integer status;
            try {
                // Blocks the calling thread for up to operateTimeout ms per packet; an interrupt
                // is handled like a timeout.
                status = writeResults.poll(operateTimeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                status = null;
            }
            if (status == null) {
                listener.onWriteFailure(new BleError(BleError.TIMEOUT, "write timeout"));
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener.onWriteFailure(new BleError(BleError.WRITE_FAILED, "write status " + status));
                return;
            }
            // Packet numbers count from 1.
            listener.onWriteSuccess(i + 1, total, packet);
        }
    }

    /** Ends the link; the callback's onDisconnected follows with active = true. */
    public void disconnect() {
        BluetoothGatt g = gatt;
        if (g == null) {
            return;
        }
        activeDisconnect = true;
        // A live link is disconnected and then cleaned up by onConnectionStateChange, which
        // reports onDisconnected. An attempt still connecting is closed here and its callback
        // dropped, so no event of it is reported.
        if (connected) {
            g.disconnect();
        } else {
            gatt = null;
            callback = null;
            g.close();
        }
    }
}
