/*
 * Handles GATT events for one BleReadClient and writes every result back into that client's shared
 * fields. A successful connection starts service discovery. Discovery then picks the notify and
 * write characteristics, enables notifications, records an error code and releases the client's
 * latch. Notifications are added to the client's transfer buffer and split into packets by a
 * two-phase loop: a header phase reads headSize bytes and sets expectedLength, then a body phase
 * waits for that many bytes and dispatches by header prefix. Disconnects with a failure status are
 * retried a bounded number of times before the latch is released.
 */
package com.cyrelio.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.LogUtils;

import java.util.Arrays;
import java.util.UUID;

class BleGattCallback extends BluetoothGattCallback {
    /**
     * The client whose buffer, parse state, characteristics, error code and latch this callback
     * reads and changes; it is never reassigned here.
     */
    final BleReadClient bleClient;
    BleGattCallback(BleReadClient client) {
        bleClient = client;
    }
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Only notifications from the notify characteristic are parsed; the compare ignores case
        // because UUID.toString yields lowercase hex.
        if (characteristic == null || !characteristic.getUuid().toString().equalsIgnoreCase("49535343-1E4D-4BD9-BA61-23C647249616")) return;

        byte[] data = characteristic.getValue();

        BleReadClient client = bleClient;
        // Bytes build up across notifications, so a packet split over several notifications is put
        // back together here before parsing.
        client.transfer.AddData(data, data.length);
        // 解析数据包
        while (client.transfer.GetDataLen() > 0) {
            // 一个完整包的数据
            byte[] body;
            // expectedLength -1 means a header is awaited; any other value is the body length
            // still due for the stored headBuf.
            if (client.expectedLength == -1) {
                if (client.transfer.GetDataLen() < client.headSize) {
                    break;
                }

                client.headBuf = new byte[client.headSize];
                client.transfer.ReadMultiData(client.headBuf, client.headBuf.length);
                if (Arrays.equals(client.prefixB, Arrays.copyOf(client.headBuf, 5))) {
                    // The length is big-endian in header bytes 5 and 6, so 0x00 0x20 gives 32;
                    // outside 3..84 expectedLength stays -1, and the next pass reads the following
                    // bytes as a new header.
                    int len = ((client.headBuf[5] & 0xFF) << 8) | (client.headBuf[6] & 0xFF);
                    if (len >= 3 && len <= 84) {
                        client.expectedLength = len;
                        client.headerValid = true;
                    }
                } else if (Arrays.equals(client.prefixA, Arrays.copyOf(client.headBuf, 5))) {
                    client.expectedLength = ((client.headBuf[5] & 0xFF) << 8)
                            | (client.headBuf[6] & 0xFF);
                } else if (client.headBuf.length == 11 && Arrays.equals(client.head_unicom, Arrays.copyOf(client.headBuf, 8))) {
                    // The unicom length is little-endian in bytes 9 and 10, so 0x10 at 9 and 0x00
                    // at 10 gives 16; this branch can match only when headSize is 11.
                    client.expectedLength = ((client.headBuf[10] & 0xFF) << 8)
                            | (client.headBuf[9] & 0xFF);
                } else {
                    // 头部校验错误处理
                    client.handleDataWithCB(null, null);
                    // For an unknown header, handleDataWithCB gets nulls and parsing stops until
                    // the next notification, with the header bytes already consumed and
                    // expectedLength still -1.
                    LogUtils.w("不支持的数据头" + client.expectedLength + " " + ByteUtils.formatData(client.headBuf));
                    break;
                }
            } else {
                // 数据长度校验
                if (client.transfer.GetDataLen() < client.expectedLength) {
                    // The body is not complete yet, so expectedLength is kept while more
                    // notifications arrive.
                    break;
                }

                // 重置数据，继续读取
                if (client.expectedLength <= 0) {
                    // This is reached only with expectedLength 0 and bytes still buffered; the
                    // state goes back to awaiting a header, but the loop stops, so those bytes
                    // wait for the next notification.
                    client.expectedLength = -1;
                    break;
                }

                body = new byte[client.expectedLength];
                client.transfer.ReadMultiData(body, client.expectedLength);

                // Dispatch checks the prefix again because headBuf is kept from the header phase.
                if (Arrays.equals(client.prefixB, Arrays.copyOf(client.headBuf, 5))) {
                    // prefixB packets go out with their header, and parsing goes on with any bytes
                    // left in the buffer.
                    client.headerValid = false;
                    client.handleData(client.headBuf, body);
                    client.expectedLength = -1;
                } else if (Arrays.equals(client.prefixA, Arrays.copyOf(client.headBuf, 5))) {
                    // A prefixA body is handed over, and the waiting caller is then released
                    // through cancelLatch.
                    client.handleDataWithCA(body, client.expectedLength);
                    client.cancelLatch();

                    // With nothing left, the client's buffer is reset; otherwise only the header
                    // state is cleared, so the remaining bytes are parsed on the next pass.
                    if (client.transfer.GetDataLen() == 0) {
                        client.resetBuffer();
                    } else {
                        client.expectedLength = -1;
                        LogUtils.w("缓冲区有数据，不执行initBuffer");
                    }
                } else {
                    // A unicom body: no BLE request waits for one, so it is dropped and a header
                    // is awaited again.
                    client.expectedLength = -1;
                }
            }
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        if (bleClient.connectionListener != null) {
            // The listener hears every state change before it is handled, including those that
            // lead to a retry.
            bleClient.connectionListener.onKEConnectionStateChanged(newState);
        }
        LogUtils.i("onConnectionStateChange status " + status + " ,newState " + newState);

        if (newState ==  BluetoothProfile.STATE_CONNECTED) {
            LogUtils.i("蓝牙连接成功,寻找service");
            if (gatt != null) {
                // The discovery result arrives in onServicesDiscovered, which finishes setup and
                // releases the latch.
                gatt.discoverServices();
            }
        } else {
            // Any state other than connected closes this GATT handle; a retry opens a new one
            // instead of reusing it.
            gatt.close();
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    LogUtils.e("BluetoothProfile.STATE_DISCONNECTED status " + status);
                    bleClient.errorCode = status;
                    // Only failure-status disconnects are retried: retryCount 0 to 3 each add one
                    // and reconnect, so a fifth failure, after four retries, stops and releases
                    // the latch with errorCode holding the last status.
                    if (bleClient.retryCount >= 4) {
                        bleClient.cancelLatch();
                    } else {
                        bleClient.retryCount++;
                        // The new GATT replaces bleClient.gatt and reuses the client's callback
                        // over LE transport without auto-connect.
                        bleClient.gatt = bleClient.device.connectGatt(bleClient.context,
                                false, bleClient.gattCallback, BluetoothDevice.TRANSPORT_LE);
                    }
                } else {
                    LogUtils.i("BluetoothProfile.STATE_DISCONNECTED status " + status);
                }
            }
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        if (bleClient.connectionListener != null) {
            bleClient.connectionListener.onKERssiUpdate(rssi);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        LogUtils.i("onServicesDiscovered status " + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (gatt != null) {
                LogUtils.i("gattServices.size " + gatt.getServices().size());
                // Setup runs in order: find the service, pick the characteristics, then enable
                // notifications; each failing step leaves its own error code.
                BluetoothGattService service = gatt.getService(UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"));
                if (service != null) {
                    bleClient.notifyChar = service.getCharacteristic(UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616"));
                    bleClient.writeChar = service.getCharacteristic(UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3"));

                    if (bleClient.writeChar == null) {
                        // As a fallback, this takes the first characteristic whose property flags
                        // equal exactly PROPERTY_WRITE; one that also carries other flags is
                        // skipped.
                        for (int i = 0; i < service.getCharacteristics().size(); i++) {
                            BluetoothGattCharacteristic gattCharacteristic = service.getCharacteristics().get(i);
                            if (gattCharacteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_WRITE) {
                                bleClient.writeChar = gattCharacteristic;
                                break;
                            }
                        }
                    }

                    // 设置notify
                    if (bleClient.writeChar != null) {
                        if (bleClient.notifyChar != null) {
                            // The 00002902 descriptor is the standard Bluetooth client
                            // characteristic configuration descriptor; writing the enable value
                            // asks the peripheral to send notifications.
                            BluetoothGattDescriptor descriptor = bleClient.notifyChar
                                    .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            LogUtils.i("getDescriptor == null is " + (descriptor == null));
                            if (descriptor != null) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                // errorCode is cleared only when the descriptor write is accepted;
                                // local delivery is then switched on with
                                // setCharacteristicNotification.
                                if (gatt.writeDescriptor(descriptor)) {
                                    bleClient.errorCode = 0;
                                    LogUtils.i("onServicesDiscovered writeDescriptor true");
                                    // 开启本地通知使能
                                    gatt.setCharacteristicNotification(bleClient.notifyChar, true);
                                } else {
                                    LogUtils.i("onServicesDiscovered writeDescriptor false");
                                    bleClient.errorCode = 191;
                                }
                            }
                        } else {
                            bleClient.errorCode = 191;
                        }
                    } else {
                        bleClient.errorCode = BleReadClient.NO_WRITE_CHARACTERISTIC;
                    }
                } else {
                    // 未找到服务
                    bleClient.errorCode = 189;
                }
            }
        } else {
            bleClient.errorCode = status;
        }

        // Every discovery outcome ends here so the waiter can read errorCode; a null gatt with
        // success status leaves errorCode unchanged.
        bleClient.cancelLatch();
    }
}
