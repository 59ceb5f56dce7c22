/*
 * Background reader for the client's USB connection. It bulk-reads up to 64 bytes at a time into
 * the shared receiveBuffer, splits the stream into a 7-byte header plus a body, and routes each
 * body to the client by header type. Outgoing commands also go through sendData, which first drops
 * any partial frame so the reply is parsed from an empty buffer. Command methods on the client
 * wait on its latch until processFrame calls cancelLatch.
 */
package com.cyrelio.sdk.otg;

import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.LogUtils;

import java.util.Arrays;

class UsbReadThread extends Thread {
    final OtgReadClient client;

    public UsbReadThread(OtgReadClient client) {
        super();
        this.client = client;
        clearBuffer();
    }

    /**
     * Releases the interface before closing the connection. Setting usbConnection to null also
     * ends the loop in run.
     */
    public void closeDevice(){
        LogUtils.d("OtgReadClient cancel ");
        if (client.usbConnection != null) {
            try {
                client.usbConnection.releaseInterface(client.usbInterface);
                client.usbConnection.close();
            } catch (Exception e) {
                LogUtils.d("cancel " + e.getMessage());
            }
            client.inEndpoint = null;
            client.outEndpoint = null;
            client.usbConnection = null;
        }
    }

    /**
     * The 5000 ms transfer result is only logged; a negative value means the send failed.
     */
    public void sendData(byte[] bytes) {
        clearBuffer();
        int ret = client.usbConnection.bulkTransfer(client.outEndpoint, bytes, bytes.length, 5000);
        LogUtils.i(ret + " Otg send: " + ByteUtils.formatData(bytes));
    }

    /**
     * A value of -1 means no header has been parsed yet; otherwise it is the body length still
     * expected.
     */
    private int frameLength = -1;
    private int dataLen;

    public void clearBuffer() {
        frameLength = -1;
        client.receiveBuffer.ClearData();
    }

    @Override
    public void run() {
        // Reads time out after 3000 ms and a zero or negative count is skipped, so the interrupt
        // flag is checked at least that often.
        while (client.usbConnection != null && !isInterrupted()) {
            try {
                int cnt = client.usbConnection.bulkTransfer(client.inEndpoint, client.readBuffer, client.readBuffer.length, 3000);
                if (cnt > 0) {
                    client.receiveBuffer.AddData(client.readBuffer, cnt);
                    handleReceivedData();
                }
            } catch (Exception e) {
                LogUtils.d("run " + e.getMessage());
                // Only a still-connected client is torn down, which keeps the error path from
                // repeating disconnectOtg after a disconnect has already run.
                if (client.otgState == 2) {
                    client.disconnectOtg();// 将usb断开
                }
            }
        }
    }

    /**
     * Handles at most one frame per read. processFrame clears the buffer after taking a body, so
     * bytes beyond that frame are dropped.
     */
    private void handleReceivedData() {
        if (frameLength == -1) {
            if (!parseHeader()) {
                return;//长度不够
            }
        }
        processFrame();
    }

    /**
     * 解析头部，并判断方法
     * @return false表示长度不够所以没有解析头部
     */
    private boolean parseHeader() {
        dataLen = client.receiveBuffer.GetDataLen();
        if (dataLen >= 7) {
            client.receiveBuffer.ReadMultiData(client.headerBuffer, client.headerBuffer.length);
            frameLength = ((client.headerBuffer[5] & 0xff) << 8) | (client.headerBuffer[6] & 0xff);
            System.arraycopy(client.headerBuffer, 0, client.headerCompare, 0, client.headerCompare.length);
            if (Arrays.equals(client.C, client.headerCompare) || Arrays.equals(client.D, client.headerCompare)) {
                frameLength = 57;
            } else if (Arrays.equals(client.B, client.headerCompare)) {
                // B类头，长度取自头部
            } else if (Arrays.equals(client.A_pre, Arrays.copyOf(client.headerBuffer, client.A_pre.length))) {
                String typeName;
                switch (client.headerBuffer[4]) {
                    case (byte) 0x40:
                        typeName = "DM ";
                        break;
                    case (byte) 0x69:
                        typeName = "A类头 ";
                        break;
                    case (byte) 0x60:
                        typeName = "健康卡 ";
                        break;
                    default:
                        return true;
                }
                LogUtils.i(typeName);
            } else {
                LogUtils.w("不符合协议格式" + ByteUtils.formatData(client.headerBuffer));
                clearBuffer();
            }
            return true;
        }
        return false;
    }

    /**处理一般的数据*/
    private void processFrame() {
        dataLen = client.receiveBuffer.GetDataLen();
        int currentPacketMainDataLen = frameLength;
        // An incomplete body just returns, and the next read appends to the buffer and tries
        // again.
        if (frameLength > 0 && dataLen >= currentPacketMainDataLen) {
            byte[] contents = new byte[currentPacketMainDataLen];
            client.receiveBuffer.ReadMultiData(contents, contents.length);
            clearBuffer();
            if (Arrays.equals(client.B, client.headerCompare)) {
                client.handleData(client.headerBuffer, Arrays.copyOf(contents, currentPacketMainDataLen));
            } else if (Arrays.equals(client.C, client.headerCompare)) {
                // Header bytes 5 and 6 are reused as the total pack count and this pack's 1-based
                // number.
                client.totalPacks = client.headerBuffer[5] & 0xff;
                client.packIndex = client.headerBuffer[6] & 0xff;
                if (client.packIndex < 1 || client.packIndex > client.totalPacks) {
                    LogUtils.w("packIndex " + client.packIndex + " totalPacks " + client.totalPacks);
                    return;
                }
                if (client.idCardData == null) {
                    // The array is sized from the first accepted pack, for example 3 packs give
                    // 171 bytes. Later frames that claim more packs are checked by fitsIdCardData.
                    client.idCardData = new byte[client.totalPacks * currentPacketMainDataLen];
                    LogUtils.i("idcardPack.length = " + client.idCardData.length);
                }
                if (!fitsIdCardData(currentPacketMainDataLen)) {
                    LogUtils.w("packIndex " + client.packIndex + " idcardPack.length = " + client.idCardData.length);
                    return;
                }
                client.receivedPacks.add(client.packIndex);
                System.arraycopy(contents, 0, client.idCardData, (client.packIndex - 1) * currentPacketMainDataLen, currentPacketMainDataLen);
                // The latch is released on the highest-numbered pack even if earlier packs are
                // missing; checkPacks finds the gaps.
                if (client.packIndex == client.totalPacks) {
                    client.cancelLatch();
                }
            } else if (Arrays.equals(client.D, client.headerCompare)) {//丢包返回帧
                // lostPackStatus becomes 0 and the latch is released even when the index is out of
                // range.
                client.lostPackStatus = 0;
                client.totalPacks = client.headerBuffer[5] & 0xff;
                client.packIndex = client.headerBuffer[6] & 0xff;
                if (client.packIndex >= 1 && client.packIndex <= client.totalPacks) {
                    if (client.idCardData != null && fitsIdCardData(currentPacketMainDataLen)) {
                        System.arraycopy(contents, 0, client.idCardData, (client.packIndex - 1) * currentPacketMainDataLen, currentPacketMainDataLen);
                    }
                    client.receivedPacks.add(client.packIndex);
                } else {
                    LogUtils.w("packIndex " + client.packIndex + " totalPacks " + client.totalPacks);
                }
                client.cancelLatch();
            } else if (Arrays.equals(client.A_pre, Arrays.copyOf(client.headerBuffer, client.A_pre.length))) {
                switch (client.headerBuffer[4]) {
                    case (byte) 0x60://健康卡
                        // The last byte of the body is dropped.
                        client.m1Data = Arrays.copyOf(contents, currentPacketMainDataLen - 1);
                        break;
                    case (byte) 0x40://I2C
                        client.handleDataWithDM( Arrays.copyOf(contents, currentPacketMainDataLen), currentPacketMainDataLen);
                        break;
                    case (byte) 0x69://A类命令
                        client.handleDataWithCA( Arrays.copyOf(contents, currentPacketMainDataLen), currentPacketMainDataLen);
                        break;
                }
                // Every A-prefix frame releases the latch, including type bytes that no case
                // handles.
                client.cancelLatch();
            }
        }
    }

    private boolean fitsIdCardData(int packLength) {
        // The end offset is computed as a long so the product cannot overflow; for example pack 3
        // of 57 bytes ends at 171, which must not exceed the array length.
        long end = (long) client.packIndex * packLength;
        return client.packIndex >= 1 && end <= client.idCardData.length;
    }

}
