/*
 * Runs a blocking read loop on a classic Bluetooth socket for a BtReadClient and turns the byte
 * stream into packets. Reads of up to 256 bytes go into a DataTransfer buffer. A header phase
 * reads headerSize bytes and derives expectedLength, and a body phase waits for that many bytes
 * and dispatches by header type to the client's handlers, releasing its latch for responses. write
 * sends a request after dropping buffered input, and closeSocket ends the loop by clearing socket.
 * On a stream failure the client's listener and pending request state are updated, and the thread
 * exits.
 */
package com.cyrelio.sdk.bt;

import android.bluetooth.BluetoothSocket;

import com.cyrelio.sdk.DataTransfer;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

class BtConnectedThread extends Thread {
    private BluetoothSocket socket;

    private DataInputStream input;
    private DataOutputStream output;

    private DataTransfer transfer;
    /**
     * Holds -1 while a header is awaited; otherwise it is the body length for headerBuf.
     */
    private int expectedLength;
    private byte[] readBuf = new byte[256];
    private byte[] headerBuf;
    int headerSize;

    final BtReadClient btClient;

    public BtConnectedThread(BtReadClient client, BluetoothSocket bluetoothSocket) {
        btClient = client;
        socket = bluetoothSocket;
        try {
            input = new DataInputStream(new BufferedInputStream(bluetoothSocket.getInputStream()));
            output = new DataOutputStream(bluetoothSocket.getOutputStream());
            headerSize = 7;
            resetBuffer();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("输入输出流获取失败!");
            if (client.listener != null) {
                client.listener.connectionLost();
            }
            // state is static, so dropping a request waiting in state 2 here affects every
            // BtReadClient.
            if (client.pendingRequest != null && BtReadClient.state == 2) {
                BtReadClient.state = 0;
                client.pendingRequest = null;
                client.pendingCallback = null;
            }
        }
    }

    public void resetBuffer() {
        expectedLength = -1;
        // A fresh DataTransfer drops all buffered bytes, along with the header state.
        transfer = new DataTransfer(3096);
    }

    public void write(byte[] buf) {
        try {
            // Input left from an earlier exchange is dropped before the request goes out, so
            // parsing of the reply starts from an empty buffer.
            resetBuffer();
            output.write(buf);
            LogUtils.i("蓝牙发送数据:" + ByteUtils.formatData(buf, 128));
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write closes the socket, and run then leaves its loop after its current
            // read.
            closeSocket();
        }
    }

    public void onStreamReset() {
        LogUtils.e("输入流重新赋值");
    }

    public void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
            // socket is cleared only when close does not throw; that null is what stops the loop
            // in run.
            socket = null;
        } catch (IOException e) {
            LogUtils.e("socket 关闭失败!");
        }
    }

    @Override
    public void run() {
        byte[] data;
        int readCount;
        while (socket != null) {
            try {
                // read blocks until data arrives; a result of 0 or -1 at end of stream leads to a
                // 20 ms sleep, and the loop reads again.
                if ((readCount = input.read(readBuf, 0, readBuf.length)) > 0) {
                    transfer.AddData(readBuf, readCount);
                    // 解析数据包
                    while (transfer.GetDataLen() > 0) {
                        // 一个完整包的数据
                        if (expectedLength == -1) {
                            if (transfer.GetDataLen() < headerSize) {
                                break;
                            }

                            headerBuf = new byte[headerSize];
                            transfer.ReadMultiData(headerBuf, headerBuf.length);
                            // The two-byte marker header is checked before the five-byte prefixes;
                            // its length is big-endian in bytes 5 and 6, so 0x01 0x00 gives 256.
                            if (Arrays.equals(new byte[]{-91, -91}, Arrays.copyOf(headerBuf, 2))) {
                                expectedLength = ((headerBuf[5] & 0xFF) << 8)
                                        | (headerBuf[6] & 0xFF);
                            } else if (Arrays.equals(btClient.prefixB, Arrays.copyOf(headerBuf, 5))) {
                                int len = ((headerBuf[5] & 0xFF) << 8) | (headerBuf[6] & 0xFF);
                                // An out-of-range prefixB length leaves expectedLength at -1, so
                                // the next pass reads the following 7 bytes as a new header.
                                if (len >= 3 && len <= 84) {
                                    expectedLength = len;
                                    btClient.headerValid = true;
                                }
                            } else if (Arrays.equals(btClient.prefixA, Arrays.copyOf(headerBuf, 5))) {
                                expectedLength = ((headerBuf[5] & 0xFF) << 8)
                                        | (headerBuf[6] & 0xFF);
                            } else if (headerBuf.length == 11 && Arrays.equals(btClient.head_unicom, Arrays.copyOf(headerBuf, 8))) {
                                expectedLength = ((headerBuf[10] & 0xFF) << 8)
                                        | (headerBuf[9] & 0xFF);
                            } else {
                                // 头部校验错误处理
                                btClient.handleDataWithCB(null, null);
                                LogUtils.w("不支持的数据头" + expectedLength + " " + ByteUtils.formatData(headerBuf));
                                // For an unknown header, handleDataWithCB gets nulls and parsing
                                // waits for the next read, with the header bytes consumed.
                                break;
                            }
                        } else {
                            // 数据长度校验
                            if (transfer.GetDataLen() < expectedLength) {
                                break;
                            }

                            // 重置数据，继续读取
                            if (expectedLength <= 0) {
                                // Reached only with length 0 and bytes still buffered; those bytes
                                // wait for the next read.
                                expectedLength = -1;
                                break;
                            }

                            data = new byte[expectedLength];
                            transfer.ReadMultiData(data, expectedLength);

                            if (Arrays.equals(new byte[]{-91, -91}, Arrays.copyOf(headerBuf, 2))) {
                                // The status byte is the second-to-last body byte, so a 5-byte
                                // body gives data[3]; bodies shorter than 2 bytes are not handled
                                // and fall through to resetBuffer.
                                if (expectedLength >= 2) {
                                    btClient.statusByte = data[expectedLength-2];
                                    btClient.handleA5A5Data(headerBuf, data);
                                    btClient.cancelLatch();
                                }
                            } else if (Arrays.equals(btClient.prefixB, Arrays.copyOf(headerBuf, 5))) {
                                btClient.headerValid = false;
                                btClient.handleData(headerBuf, data);
                                expectedLength = -1;
                                // prefixB packets keep the buffer, so further packets already read
                                // are parsed in this same pass.
                                continue;
                            } else if (Arrays.equals(btClient.prefixA, Arrays.copyOf(headerBuf, 5))) {
                                LogUtils.i("蓝牙回复数据  "+ByteUtils.byteToHexString(data));
                                btClient.handleDataWithCA(data, expectedLength);
                                btClient.cancelLatch();
                            } else if (headerBuf.length == 11 && Arrays.equals(btClient.head_unicom, Arrays.copyOf(headerBuf, 8))) {
                                btClient.handleUnicomData(headerBuf, data, expectedLength);
                                btClient.cancelLatch();
                            } else {
                                continue;
                            }

                            // After a response is handled, resetBuffer drops any bytes that
                            // followed it, and the inner loop ends.
                            resetBuffer();
                        }
                    }
                } else {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                LogUtils.w("btConnectedThread IOException " + e.getMessage());
                if (btClient.listener != null) {
                    btClient.listener.connectionLost();
                }
                if (socket != null) {
                    // While the socket is still set, a request waiting in state 2 is failed with a
                    // LINK_LOST result and cleared.
                    if (btClient.pendingRequest != null) {
                        if (BtReadClient.state == 2) {
                            BtReadClient.state = 0;
                            btClient.retIDCard = new IDCardItem(BtReadClient.LINK_LOST);
                            btClient.pendingRequest = null;
                            btClient.pendingCallback = null;
                        }
                    }
                }
                // The thread ends after any I/O error; nothing here restarts it.
                break;
            }
        }
    }
}
