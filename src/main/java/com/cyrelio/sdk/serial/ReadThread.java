/*
 * Reads bytes from the serial port on its own thread, splits them into frames made of a 7-byte
 * header and a body, and passes each complete frame to the owning SerialReadClient. The parse
 * state (frameLength, frameHeader, dataTransfer, readFlag) lives in the client, so the constructor
 * and writeData reset it there. A header whose first five bytes match client.B yields a frame for
 * handleData, and parsing goes on in the same buffer. A header matching client.A_pre marks a
 * command reply: it is routed by its fifth header byte, releases the waiting caller with
 * cancelLatch and clears the buffer.
 */
package com.cyrelio.sdk.serial;

import com.cyrelio.sdk.DataTransfer;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.IOException;
import java.util.Arrays;

//硬件的输入输出流读写线程，用来获取硬件的数据输入及向硬件发送控制命令
class ReadThread extends Thread {
    /**
     * Owner whose fields hold the streams and the parse state; this thread reads and writes those
     * fields directly.
     */
    final SerialReadClient client;
    /**
     * Bytes read since the last write, used only in the debug log.
     */
    private int readCount;

    public ReadThread(SerialReadClient client) {
        super();
        this.client = client;
        resetReadState();
    }

    /**
     * Returns the parser to waiting for a header and drops any buffered bytes by replacing the
     * buffer with a fresh DataTransfer created with 3096.
     */
    private void resetReadState() {
        client.frameLength = -1;
        client.dataTransfer = new DataTransfer(3096);
    }

    /**
     * Clears the parse state before sending, so bytes of an earlier, unfinished reply are not
     * joined to the reply to this command. Write failures are only logged, and the caller is not
     * told.
     */
    public void writeData(byte[] data) {
        resetReadState();
        try {
            LogUtils.i("write " + ByteUtils.formatData(data));
            readCount = 0;
            client.outputStream.write(data, 0, data.length);
        } catch (Exception e) {
            LogUtils.e("write:" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        super.run();
        byte[] frame = null;
        while (!isInterrupted()) {
            try {
                // Reads at most 256 bytes per pass, so longer frames are assembled over several
                // passes in dataTransfer.
                byte[] buffer = new byte[256];
                if (client.inputStream != null) {
                    int currentRead = client.inputStream.read(buffer, 0, 256);
                    // -1: the port's stream has ended, which ends the thread as an I/O error does.
                    if (currentRead < 0) {
                        throw new IOException("end of stream");
                    }

                    readCount += currentRead;
                    LogUtils.d(currentRead + "，currentRead" + readCount + "," + Thread.currentThread().getName() + ",data:" + ByteUtils.formatData(Arrays.copyOf(buffer, currentRead)));
                    if (currentRead > 0) {
                        client.dataTransfer.AddData(buffer, currentRead);
                        // Loops while bytes remain, so several frames received in one read are all
                        // handled; each break waits for the next read.
                        while (client.dataTransfer.GetDataLen() > 0) {
                            // frameLength为-1表示尚未解析数据头
                            if (client.frameLength == -1) {
                                // With fewer than 7 bytes the loop breaks and leaves them buffered
                                // until more arrive.
                                if (client.dataTransfer.GetDataLen() >= 7) {
                                    client.frameHeader = new byte[7];
                                    client.dataTransfer.ReadMultiData(client.frameHeader, client.frameHeader.length);
                                    //解析出数据长度
                                    if (Arrays.equals(client.B, Arrays.copyOf(client.frameHeader, 5))) {
                                        int len = ((client.frameHeader[5] & 0xFF)) << 8 | (client.frameHeader[6] & 0xFF);
                                        // A B-type length outside 3..84 is not stored; the header
                                        // is already consumed, so continue parses the next 7 bytes
                                        // as a fresh header. Example: header bytes 5 and 6 of 0x00
                                        // 0x20 give 32, which is kept.
                                        if (len >= 3 && len <= 84) {
                                            client.frameLength = len;
                                        }
                                        continue;
                                    } else if (Arrays.equals(client.A_pre, Arrays.copyOf(client.frameHeader, client.A_pre.length))) {
                                        // A_pre lengths get no range check; a length of 0 is
                                        // caught by the frameLength <= 0 test below.
                                        client.frameLength = ((client.frameHeader[5] & 0xFF) << 8) | (client.frameHeader[6] & 0xFF);
                                        LogUtils.i("数据长度:" + client.frameLength);
                                        continue;
                                    } else {
                                        // An unknown header drops the whole buffer, not just these
                                        // 7 bytes, and parsing restarts with the next bytes read.
                                        resetReadState();
                                        LogUtils.w("不支持的数据头" + client.frameLength + " " + ByteUtils.formatData(client.frameHeader));
                                    }
                                }
                                break;
                            }

                            //解析数据体
                            if (client.dataTransfer.GetDataLen() < client.frameLength) {
                                // The body is incomplete, so frameLength and frameHeader are kept
                                // and the loop waits for more bytes.
                                break;
                            }
                            if (client.frameLength <= 0) {
                                client.frameLength = -1;
                                break;
                            }
                            frame = new byte[client.frameLength];
                            client.dataTransfer.ReadMultiData(frame, client.frameLength);
                            // The header is tested against B before A_pre, so a header matching
                            // both is handled as B.
                            if (Arrays.equals(client.B, Arrays.copyOf(client.frameHeader, 5))) {
                                client.handleData(client.frameHeader, frame);
                                // Only frameLength is reset, so bytes after this frame stay
                                // buffered and the loop parses them next.
                                client.frameLength = -1;
                            } else if (Arrays.equals(client.A_pre, Arrays.copyOf(client.frameHeader, client.A_pre.length))) {
                                LogUtils.d("串口回复数据 " + ByteUtils.formatData(frame));
                                client.readFlag = false;
                                byte frameType = client.frameHeader[4];
                                // The fifth header byte picks the handler; other values reach no
                                // handler but still release the caller below.
                                switch (frameType) {
                                    case 64:
                                        client.handleDataWithDM(Arrays.copyOf(frame, client.frameLength), client.frameLength);
                                        break;
                                    case 105:
                                        client.handleDataWithCA(frame, client.frameLength);
                                        break;
                                }
                                // Called after the handler, so the result fields are set before
                                // the waiting caller is released.
                                client.cancelLatch();
                                resetReadState(); //每接收完一条数据清空缓存区
                            }
                        }
                    }
                    // With this pause the loop runs at most about a hundred reads per second, each
                    // of up to 256 bytes.
                    Thread.sleep(10);
                } else {
                    LogUtils.w("ReadThread  run mFileInputStream == null");
                    // Without a stream the thread ends, and no reading happens until
                    // openSerialPort starts a new thread.
                    break;
                }
            } catch (IOException e) {
                // An I/O error ends the thread and closes the port, unless a later openSerialPort
                // has already replaced this thread. Other exceptions are logged and the loop
                // continues. An interrupt during sleep ends the thread.
                LogUtils.e("SerialReadClient IOEXception e " + e.getMessage());
                // Locks the same monitor as the synchronized openSerialPort, so an open in
                // progress finishes before readThread is compared.
                synchronized (client) {
                    if (client.readThread == this) {
                        client.closeSerialPort();
                    }
                }
                break;
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                LogUtils.e("SerialReadClient InterruptedException e " + e.getLocalizedMessage());
            }
        }
    }
}
