package com.cyrelio.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.cyrelio.sdk.DataTransfer;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;

import java.util.Arrays;

/**
 * BLE reader client: connects over GATT (BleGattCallback finds the reader's service, enables its
 * notifications and parses them into frames) and writes the host's frames to the write
 * characteristic in MTU-sized chunks.
 */
public class BleReadClient extends KaerReadClient {
    /** Connected, but the reader's write characteristic is missing (also: not connected). */
    public static final int NO_WRITE_CHARACTERISTIC = 190;
    /** Payload of one ATT write at the default MTU. */
    private static final int CHUNK = 20;

    private static BleReadClient instance;

    DataTransfer transfer;
    /** -1 while a header is awaited, else the body length still owed. */
    int expectedLength;
    int headSize = 7;
    byte[] headBuf;
    OnKEConnectionListener connectionListener;
    /** Outcome of the last connect: 0, 189/190/191, or a GATT status. */
    int errorCode;
    int retryCount;
    BluetoothGatt gatt;
    BluetoothDevice device;
    final BluetoothGattCallback gattCallback = new BleGattCallback(this);
    BluetoothGattCharacteristic notifyChar;
    BluetoothGattCharacteristic writeChar;

    private BleReadClient() {
        resetBuffer();
    }

    public static synchronized BleReadClient getInstance() {
        if (instance == null) {
            instance = new BleReadClient();
        }
        return instance;
    }

    void resetBuffer() {
        expectedLength = -1;
        transfer = new DataTransfer(3096);
    }

    public void setConnectionListener(OnKEConnectionListener listener) {
        connectionListener = listener;
    }

    /** Connects to the BLE reader at mac and waits for its service; 0 or the error code. */
    public int connect(Context context, String mac) {
        disconnect();
        this.context = context;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        errorCode = CardCode.NO_REPLY;
        retryCount = 0;
        resetBuffer();
        armLatch();
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        launchLatch(10);
        if (errorCode == 0) {
            setInstance(this);
        } else {
            disconnect();
        }
        return errorCode;
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        notifyChar = null;
        writeChar = null;
        mDeviceInfo = null;
    }

    /** One read of the card with the reader's own SAM: search, select, read. */
    public IDCardItem readCert() {
        return readCertOnce();
    }

    @Override
    protected String getSoftVersion() {
        return "android_5.9.1_202107071718";
    }

    @Override
    protected void doInBackground(byte[] bytes) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = writeChar;
        if (g == null || c == null) {
            return;
        }
        resetBuffer();
        for (int off = 0; off < bytes.length; off += CHUNK) {
            c.setValue(Arrays.copyOfRange(bytes, off, Math.min(bytes.length, off + CHUNK)));
            if (!g.writeCharacteristic(c)) {
                LogUtils.w("BLE write failed at " + off);
                return;
            }
        }
    }

    @Override
    protected int checkConAvailable() {
        return gatt != null && writeChar != null && errorCode == 0 ? 0 : NO_WRITE_CHARACTERISTIC;
    }

    @Override
    protected String getReaderName() {
        return mDeviceInfo != null ? mDeviceInfo.data : device != null ? device.getName() : "";
    }

    @Override
    protected String getReaderVersion() {
        return mDeviceInfo != null ? mDeviceInfo.data : "";
    }

    @Override
    protected String getReaderMac() {
        return device != null ? device.getAddress() : "";
    }

    @Override
    protected int getReaderType() {
        return 34;
    }

    @Override
    protected boolean handleDataWithCA(byte[] body, int len) {
        return super.handleDataWithCA(body, len);
    }
}
