/*
 * Drives a Bluetooth card reader over a classic or BLE link. It sends command frames to read the
 * version, serial number, name and battery level, to power the card on and off, and to pass APDUs;
 * it also reads ID cards by relaying frames between the reader and remote decode servers.
 * openReader must succeed first, because it sets connection and clears closed, and the command
 * methods build on both. For an ID read, readIdCardWithTimeout runs readIdCard on a worker thread.
 * readIdCard opens the card with frame 0x90, keeps the reply in idData, then tries servers through
 * connectServer. connectServer starts a ReaderTransThread that swaps frames between server and
 * reader until a final frame arrives, which readIdCardPacket hands to the listener. The two
 * threads share lastPacket, idData, closed and lock, and setSlotType's slot value steers power and
 * APDU calls to their slot-based variants.
 */
package com.renletro.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.renletro.bluetooth2.BluetoothReaderService;
import com.renletro.bluetooth2.ReaderDevice;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.icardreader.tools.ICCardType;
import com.renletro.idcard.HexUtil;
import com.renletro.idcard.IdCardFactory;
import com.renletro.idcard.IdCardListener;
import com.renletro.idcard.IdCardParser;
import com.renletro.protocol.Frame;
import com.renletro.reader.IDecodeIDServerListener;
import com.renletro.reader.IScanReaderListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothReaderDriver {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Not read by any method here; the retry limits in use are the three card-open attempts in
     * readIdCard and maxRetries.
     */
    public int retryCount = 3;
    public IdInfoListener idInfoListener;
    public ReaderStateListener stateListener;
    /**
     * Holds the frame in flight during an ID read. readIdCard writes it from the card-open reply,
     * then ReaderTransThread replaces it with each server or reader reply, so its value depends on
     * the thread that last ran.
     */
    public Frame lastPacket;
    public ReaderDevice connection = null;
    public RetryPolicy retryPolicy;
    public ReaderSettings settings;
    public byte[] samId;
    public ReaderManager readerManager;
    /**
     * Monitor shared by connectServer, which waits on it, and ReaderTransThread, which notifies it
     * when done.
     */
    public Object lock = new Object();

    public Context context;
    /**
     * Starts true and stays true until openReader gets a 0 result. The server retry loop and
     * ReaderTransThread stop early when they see it true.
     */
    public boolean closed = true;
    public String readerLabel = "";
    /**
     * Result of the most recent connectServer call in readIdCard, kept as the return value once
     * retries and backup servers are used up.
     */
    public int lastResult = -7;
    /**
     * Number of attempts on one server before readIdCard moves to the next one in the list.
     */
    public int maxRetries = 2;
    public String idNumber = "";
    /**
     * A copy of the full bytes of the successful card-open frame, which ReaderTransThread parses
     * back into lastPacket before its first server exchange.
     */
    public byte[] idData;
    /**
     * Chooses how getVersion reads the reply; openReader updates it after each attempt that
     * reaches a device.
     */
    public int deviceType = BluetoothDevice.DEVICE_TYPE_CLASSIC;
    /**
     * 0 selects the base power and APDU commands; any value above 0 selects the slot commands,
     * which also send this byte.
     */
    public byte slot = 0x00;
    /**
     * Address of the last successful open; openReader closes the current link first when asked for
     * a different address.
     */
    public String lastAddress = "";
    public IDecodeIDServerListener serverListener;

    public BluetoothReaderDriver(Context context, IdInfoListener idInfoListener, ReaderStateListener stateListener, RetryPolicy retryPolicy, ReaderSettings settings) {
        this.idInfoListener = idInfoListener;
        this.stateListener = stateListener;
        this.retryPolicy = retryPolicy;
        this.settings = settings;
        this.context = context;
        // initCallback runs before samId is set, so it must not depend on samId.
        this.initCallback();
        this.samId = HexUtil.fromHex(settings.getSamHex());
    }

    /**
     * Returns null when the reader gives no reply and an empty string when the reply has no data.
     */
    public String getVersion() throws IOException {
        checkConnected();
        String version = "";
        Frame responsePkg = connection.transCmd(
                new Frame().setType((byte) 0x26).setFlag((byte) 0x00).setChecksum((byte) 0x26));
        if (responsePkg == null) {
            return null;
        }
        byte[] data = responsePkg.getData();
        if (data != null) {
            // A classic reader replies with the version text itself, decoded with the platform
            // default charset. A BLE reader's payload must exceed 19 bytes, and bytes 16 and 17
            // form the version: for example 0x02 and 0x10 give "V2.10". A negative byte
            // sign-extends, so Integer.toHexString yields eight hex digits for it.
            if (deviceType != BluetoothDevice.DEVICE_TYPE_LE) {
                version = new String(data);
            } else {
                if (data.length > 19) {
                    version = "V" + Integer.toHexString(data[16]) + "." + Integer.toHexString(data[17]);
                }
            }
        }
        return version;
    }

    public String getSerialNumber() throws IOException {
        checkConnected();
        Frame responsePkg = connection.transCmd(
                new Frame().setType((byte) 0x28).setFlag((byte) 0x00).setChecksum((byte) 0x28));
        if (responsePkg == null) {
            return null;
        }
        byte[] data = responsePkg.getData();
        // The first six bytes stay zero and the first ten reply bytes fill positions 6 to 15. A
        // null payload or one shorter than ten bytes makes arraycopy throw.
        byte[] padded = new byte[16];
        System.arraycopy(data, 0, padded, 6, 10);
        SrLog.info("BTReaderDriver", HexUtil.toHex(padded, 0, 0, padded.length));
        return HexUtil.toHex(padded, 0, 0, padded.length);
    }

    public String getReaderName() throws IOException {
        checkConnected();
        // Any failure in either query or in the hex parsing below, such as a non-hex character or
        // a serial shorter than six characters, is caught and gives an empty string.
        StringBuffer buffer = new StringBuffer("");
        try {
            Frame nameResponse = connection.transCmd(
                    new Frame().setType((byte) 0x2E).setFlag((byte) 0x00).setChecksum((byte) 0x2E));
            if (nameResponse != null && nameResponse.getData() != null && nameResponse.getData().length >= 1) {
                SrLog.info("BTReaderDriver", "getReaderName success ".concat(new String(nameResponse.getData())));
                return new String(nameResponse.getData());
            }
            // 无名称时由序列号拼出阅读器名称
            Frame serialResponse = connection.transCmd(
                    new Frame().setType((byte) 0x28).setFlag((byte) 0x00).setChecksum((byte) 0x28));
            if (serialResponse != null && serialResponse.getData() != null && serialResponse.getData().length >= 1) {
                SrLog.info("BTReaderDriver", "getReaderName success ".concat(new String(serialResponse.getData())));
                String serial = new String(serialResponse.getData());
                // Example: serial "A1F4B3000A2" gives "A", then "1F4" as hex 500, then "B", then
                // "3" as hex 3, so the name part is "A500B3". The rest, "000A2", is hex 162,
                // padded to "00162", and the result is "SRA500B300162".
                StringBuffer name = buffer.append(serial.charAt(0))
                        .append(String.valueOf(Integer.parseInt(serial.substring(1, 4), 16)))
                        .append(String.valueOf(serial.charAt(4)))
                        .append(String.valueOf(Integer.parseInt(String.valueOf(serial.charAt(5)), 16)));
                String number = String.valueOf(Integer.parseInt(serial.substring(6, serial.length()), 16));
                // Pads the trailing number to at least five digits; a longer number is kept whole.
                while (number.length() < 5) {
                    number = "0" + number;
                }
                return "SR" + name.append(number).toString();
            }
            return "";
        } catch (Exception e) {
            SrLog.debug("BTReaderDriver", "getReaderName err", e);
            return "";
        }
    }

    public double getBattery() throws IOException {
        checkConnected();
        // Unlike the other queries, this frame sets no flag; a missing reply or any non-zero flag
        // throws.
        Frame response = connection.transCmd(new Frame().setType((byte) 0xF4).setChecksum((byte) 0xf4));
        if (response == null || response.getFlag() != 0) {
            SrLog.debug("BTReaderDriver", response != null ? "电量返回: " + HexUtil.toHex(response.toBytes(), 0, 0, response.toBytes().length) : "电量返回为空 ");

            throw new IOException("获取电量失败");
        }

        // This is a linear scale: a reading of 3.4 gives 0.0 and 4.7 gives 1.0, so 4.05 gives 0.5.
        // The result is not clamped, so readings outside that range give values below 0 or above
        // 1.
        return (DeviceInfo.parseVoltage(response.getData(), 0) - 3.4) / (4.7 - 3.4);
    }

    /**
     * SIM卡上电复位
     *
     * @throws IOException
     */
    public byte[] powerOnSim() throws IOException {
        // A slot above 0 sends the slot-specific power-on instead of the base command.
        if (slot > 0) {
            return powerOnSlot();
        }
        checkConnected();

        // The base command computes its checksum from the frame, whereas the slot command below
        // sets a fixed one.
        Frame response = connection.transCmd(new Frame().setType((byte) 0x11)
                .setFlag((byte) 0x00)
                .calcChecksum());
        if (response == null || response.getFlag() != 0) {
            SrLog.debug("BTReaderDriver", response != null ? "上电返回: " + HexUtil.toHex(response.toBytes(), 0, 0, response.toBytes().length) : "上电返回为空 ");
            throw new IOException("SIM卡上电失败");
        }
        // Returns whatever payload the reader sent back, which may be null or empty.
        return response.getData();
    }

    /**
     * 插槽上电
     */
    public byte[] powerOnSlot() throws IOException {
        checkConnected();

        // The payload carries the single slot byte so the reader knows which slot to power.
        Frame response = connection.transCmd(new Frame().setType((byte) 0xF1)
                .setFlag((byte) 0x00)
                .setData(new byte[]{slot})
                .setChecksum((byte) 0xf1));
        if (response == null || response.getFlag() != 0) {
            SrLog.debug("BTReaderDriver", response != null ? ("上电返回: " + HexUtil.toHex(response.toBytes(), 0, 0, response.toBytes().length)) : "上电返回为空 ");
            throw new IOException("SIM卡上电失败");
        }
        return response.getData();
    }

    /**
     * SIM卡掉电
     *
     * @throws IOException
     */
    public void powerOff() throws IOException {
        // Like powerOnSim, branches on slot; the reply to either command is not read, so a failed
        // power-off raises no error here.
        if (slot > 0) {
            powerOffSlot();
        } else {
            checkConnected();
            connection.transCmd(new Frame().setType((byte) 0x13)
                    .setFlag((byte) 0x00)
                    .calcChecksum());
        }
    }

    public void powerOffSlot() throws IOException {
        checkConnected();
        connection.transCmd(new Frame().setType((byte) 0xF2)
                .setFlag((byte) 0x00)
                .setData(new byte[]{slot})
                .setChecksum((byte) 0xf2)
        );
    }

    /**
     * ICC_SLOT and SIM_SLOT both select 0, the base commands. A type not listed leaves slot
     * unchanged.
     */
    public void setSlotType(ICCardType type) {
        switch (type) {
            case ICC_SLOT:
            case SIM_SLOT:
                slot = 0x00;
                break;
            case NFC_SLOT:
                slot = 0x02;
                break;
            case NFC_ID_SLOT:
                slot = 0x03;
                break;
        }
    }


    /**
     * 发送APDU
     */
    public byte[] transmitCard(byte[] apdu) throws IOException {
        // The slot path wraps the APDU with the slot byte; the base path sends it as the frame
        // payload.
        if (slot > 0) {
            return transmitCardApdu(apdu);
        }
        checkConnected();

        Frame response = connection.transCmd(new Frame().setType((byte) 0x12)
                .setFlag((byte) 0x00)
                .setData(apdu));

        // Failures are raised in this order: no reply, a non-zero flag, then an empty payload; a
        // reply with data is logged before the flag check.
        if (response == null) {
            throw new IOException("TransmitCard失败pkg null");
        }

        if (response.toBytes() != null && response.getData() != null && response.getData().length > 0) {
            SrLog.debug("BTReaderDriver", "transmitCard receive:" + HexUtil.toHex(response.toBytes(), 0, 0, response.toBytes().length));
        }

        if (response.getFlag() != 0) {
            throw new IOException("TransmitCard失败status:" + response.getFlag());
        }

        if (response.getData() == null || response.getData().length <= 0) {
            throw new IOException("TransmitCard失败data null");
        }

        return response.getData();
    }

    public byte[] transmitCardApdu(byte[] apdu) throws IOException {
        checkConnected();

        // Unlike the other failures here, a null APDU returns null instead of throwing.
        if (apdu == null) {
            SrLog.error("BTReaderDriver", "APDU is null");
            return null;
        }

        // Example: APDU {0x00, 0xA4} with slot 2 becomes {0x02, 0x00, 0xA4}.
        byte[] buffer = new byte[apdu.length + 1];
        System.arraycopy(apdu, 0, buffer, 1, apdu.length);
        buffer[0] = slot;

        Frame response = connection.transCmd(new Frame().setType((byte) 0xF3)
                .setFlag((byte) 0x00)
                .setData(buffer));

        if (response == null) {
            throw new IOException("TransmitCard失败pkg null");
        }

        if (response.toBytes() != null && response.getData() != null && response.getData().length > 0) {
            SrLog.debug("BTReaderDriver", "transmitCard receive:" + HexUtil.toHex(response.toBytes(), 0, 0, response.toBytes().length));
        }

        if (response.getFlag() != 0) {
            throw new IOException("TransmitCard失败status:" + response.getFlag());
        }

        if (response.getData() == null || response.getData().length <= 0) {
            throw new IOException("TransmitCard失败data null");
        }

        return response.getData();
    }

    public final void checkConnected() throws IOException {
        // Only a null connection throws. A non-null connection in another state is logged and the
        // call goes on, so the following command is still sent.
        if (connection == null || connection.getState() != 3) {
            if (connection == null) {
                SrLog.info("reader null");
                throw new IOException("阅读器未连接，请先连接阅读器再执行cardPowerOn");
            }
            SrLog.info("reader state: " + connection.getState());
        }

    }


    /**
     * Calls connection directly without checkConnected, so it needs a non-null connection. The
     * reply is ignored.
     */
    public final void resetSam() {
        connection.transCmd(new Frame().setType((byte) 0x91).setFlag((byte) 0x00));
    }

    public void closeReader() {
        try {
            // closed becomes true even when there is no connection. If close throws, closed keeps
            // its old value.
            if (null != connection && !closed) {
                connection.close();
            }
            closed = true;
        } catch (Exception e) {
            SrLog.debug("BTReaderDriver", "closeReader err", e);
        }
    }

    public int openReader(String address) {
        // A null address throws here before any Bluetooth work.
        if (!address.equals(lastAddress)) {
            closeReader();
        }

        // Stays -1 when there is no default adapter or no device, and in those cases closed and
        // lastAddress are left unchanged.
        int result = -1;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

            if (device != null) {
                // If getType() throws, the device is handled as classic.
                int type = BluetoothDevice.DEVICE_TYPE_CLASSIC;
                try {
                    type = device.getType();
                } catch (Exception e) {
                    SrLog.debug("BTReaderDriver", "openReader err", e);
                }
                SrLog.info("BTReaderDriver", "bluetoothDevice:" + device.getName() + ",type" + type);
                settings.setDeviceName(device.getName());
                if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC || type == BluetoothDevice.DEVICE_TYPE_DUAL) {
                    SrLog.info("BTReaderDriver", "蓝牙类型：传统");
                    // An existing classic connection is reused; any other kind is replaced.
                    if (connection == null || !(connection instanceof BluetoothReader)) {
                        connection = new BluetoothReader(stateListener);
                    }
                    result = connection.connect(address);
                } else if (type == BluetoothDevice.DEVICE_TYPE_LE) {
                    SrLog.info("BTReaderDriver", "蓝牙类型：BLE");

                    // A BLE device needs a BluetoothReaderService, so any other existing
                    // connection is replaced, as the classic branch above does for its own type.
                    if (connection == null || !(connection instanceof BluetoothReaderService)) {
                        connection = new BluetoothReaderService(context, stateListener);
                    }
                    result = connection.connect(address);
                    // On a successful BLE connect the name is queried once; a failure there is
                    // printed and does not change the result.
                    if (result == 0) {
                        try {
                            getReaderName();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    SrLog.info("BTReaderDriver", "蓝牙类型：未知");
                    result = -4;
                }

                deviceType = type;
                // Any non-zero result marks the driver closed and clears lastAddress, so the next
                // open with any address closes first.
                closed = result != 0;
                if (result == 0) {
                    lastAddress = address;
                } else {
                    lastAddress = "";
                }
            }
        }
        SrLog.info("BTReaderDriver", "openreader address res:" + result);
        return result;
    }

    /**
     * Returns -99 when the worker throws, and also when the timeout ends before the worker does.
     * In the timeout case the worker keeps running and may still change shared state afterwards. A
     * timeout of 0 waits until the worker finishes, as Object.wait defines.
     */
    public int readIdCardWithTimeout(long timeout) {
        SrLog.info("BTReaderDriver", "调用蓝牙方式读身份证");

        idNumber = "";
        ReaderManager.getInstance().setStarted(true);
        final Object waitLock = new Object();
        // A one-element array lets the anonymous thread pass its result back.
        final int[] rv = new int[]{-99};
        // The worker starts while waitLock is held, so its notify cannot happen before wait
        // releases the lock.
        synchronized (waitLock) {
            new Thread() {
                public void run() {
                    try {
                        rv[0] = readIdCardTask(BluetoothReaderDriver.this);
                        SrLog.info("BTReaderDriver", "driverReaderId res:" + rv[0]);
                    } catch (Exception e) {
                        SrLog.exception("BTReaderDriver", e);
                    }
                    // After a read on an open link, the SAM reset frame is sent whatever the
                    // result; errors from it are ignored.
                    if (!closed) {
                        try {
                            resetCard(BluetoothReaderDriver.this);
                        } catch (Exception e) {
                        }
                        SrLog.debug("BTReaderDriver", "关闭射频");
                    }
                    try {
                        synchronized (waitLock) {
                            waitLock.notify();
                        }
                    } catch (Exception e) {
                        SrLog.exception("BTReaderDriver", e);
                    }
                }
            }.start();
            try {
                waitLock.wait(timeout);
            } catch (InterruptedException e) {
                SrLog.exception("BTReaderDriver", e);
            }
        }
        ReaderManager.getInstance().setStarted(false);
        return rv[0];
    }

    public String getIdNumber() {
        return idNumber;
    }


    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    /**
     * Codes returned before any server work: -10101 when not connected, -10106 or -10104 when the
     * card does not open, and -10010 when there is no ReaderManager or no server.
     */
    public final int readIdCard() {
        TraceSource.getInstance().reset();
        String traceId = TraceSource.getInstance().getTraceId();
        // Each read gets a fresh trace id and device details in settings before the card is
        // opened.
        settings.setTraceId(traceId);
        settings.setDeviceType(1);
        settings.setExtraInfo("");
        settings.setDeviceId(DeviceInfo.INSTANCE.getDeviceId(context));
        try {
            checkConnected();
        } catch (Exception e) {
            SrLog.debug("BTReaderDriver", "driverReaderId err", e);
            return -10101;
        }
        lastPacket = null;
        idData = null;
        for (int i = 0; i < 3; i++) {
            lastPacket = connection.transCmd(new Frame().setType((byte) 0x90).setFlag((byte) 0x00));

            // A reply counts as a successful open only when it exists, has flag 0, and has a
            // payload whose length is neither 0 nor 2.
            if (lastPacket == null || lastPacket.getFlag() != 0 || lastPacket.getData() == null || lastPacket.getData().length == 0 || lastPacket.getData().length == 2) {
                if (lastPacket != null && lastPacket.toBytes().length > 0) {
                    SrLog.error("BTReaderDriver", HexUtil.toHex(lastPacket.toBytes(), 0, 0, lastPacket.toBytes().length));
                } else {
                    SrLog.error("BTReaderDriver", "OPENID REUTN NULL");
                    SrLog.error("BTReaderDriver", "打开身份证: 失败null");
                }
            } else {
                break;
            }

            // After the third failed attempt, -10106 means the reader answered with bytes and
            // -10104 means no usable reply.
            if (i + 1 == 3) {
                SrLog.error("BTReaderDriver", "打开身份证: 失败");
                if (lastPacket != null && lastPacket.toBytes().length > 0) {
                    return -10106;
                } else {
                    return -10104;
                }
            }
        }
        // The whole frame is copied, not just its payload, because ReaderTransThread parses these
        // bytes back into a Frame.
        idData = new byte[lastPacket.toBytes().length];
        System.arraycopy(lastPacket.toBytes(), 0, idData, 0, idData.length);

        SrLog.info("BTReaderDriver", "打开身份证: 成功");
        ServerConnection client = new ServerConnection(stateListener);
        try {
            if (readerManager == null) {
                return -10010;
            } else {
                int tryCount = 0;
                int tryCountPServ = 0;
                // A non-zero authorization result is returned to the caller as is.
                int aut = SamService.INSTANCE.authorize(settings);
                if (aut != 0) {
                    SrLog.error("BTReaderDriver", "reqAuth : " + aut);
                    return aut;
                }
                // Main servers come first, then extra servers, keeping each list's order.
                List<ServerInfo> servers = new ArrayList<>();
                if (settings.getServers() != null && !settings.getServers().isEmpty()) {

                    for (final ServerInfo serv : settings.getServers()) {
                        servers.add(serv);
                    }
                }
                if (settings.getExtraServers() != null && !settings.getExtraServers().isEmpty()) {
                    for (final ServerInfo serv : settings.getExtraServers()) {
                        servers.add(serv);
                    }
                }
                if (servers.size() == 0) {
                    return -10010;
                }

                // Rotation example with three servers and a saved index of 1: lastIndex is 0, and
                // the first pass uses index 1. After each run of maxRetries failures, preIndex
                // moves to 2 and then to 0, where it equals lastIndex and the loop ends. With one
                // server the loop ends after maxRetries attempts, unless the retry policy stops it
                // earlier. A saved index past the end of the list starts at 0.
                int preIndex = readerManager.getServerIndex(context);
                if (preIndex >= servers.size()) {
                    preIndex = 0;
                }
                int lastIndex = preIndex > 0 ? preIndex - 1 : servers.size() - 1;

                while (true) {
                    if (tryCount == 0) {
                        // The first attempt uses the saved index; later attempts rotate only after
                        // maxRetries failures on the current server.
                        client.useServer(servers.get(preIndex));
                    } else {
                        if (tryCountPServ >= maxRetries) {
                            if (preIndex == lastIndex) {
                                break;
                            }
                            preIndex++;
                            if (preIndex >= servers.size()) {
                                preIndex = 0;
                            }
                            SrLog.debug("BTReaderDriver", "服务器 [" + client.getCurrentServer() + "] 已经连续 2 次失败，切换到下一个服务器");
                            client.useServer(servers.get(preIndex % servers.size()));
                            tryCountPServ = 0;
                        }
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException sleepex) {
                    }
                    SrLog.debug("使用服务器 [" + client.getCurrentServer() + "]进行解析");
                    tryCount++;
                    SrLog.debug("正在读取:" + tryCount + "次");
                    if (this.serverListener != null) {
                        // The listener gets the host, the port and the 1-based attempt number on
                        // the current server.
                        this.serverListener.getThisServer(client.getCurrentServer().getHost(), client.getCurrentServer().getPort(), tryCountPServ + 1);
                    }
                    lastResult = connectServer(client);
                    tryCountPServ++;
                    SrLog.debug("BTReaderDriver", "tryCountPServ:" + tryCountPServ);
                    // On the very first attempt, -10106 and -10104 are returned at once with no
                    // retry. Otherwise -10010 and any positive code end the read, 0 saves the
                    // working server index and ends it, and other negative codes retry unless the
                    // policy is absent, refuses, or the driver is closed.
                    if (tryCount != 1 || (lastResult != -10106 && lastResult != -10104)) {

                        if (lastResult == -10010) {
                            return lastResult;
                        } else if (lastResult > 0) {
                            return lastResult;
                        } else if (lastResult == 0) {
                            readerManager.saveServerIndex(context, preIndex);
                            return lastResult;
                        } else {
                            if (retryPolicy == null) {
                                break;
                            }
                            // The policy is asked with the number of the attempt about to be made.
                            if (!retryPolicy.tryAgain(tryCount + 1)) {
                                break;
                            } else if ((closed)) {
                                break;
                            }
                        }
                    } else {
                        return lastResult;
                    }
                }
                // Backup servers are tried only when the carrier differs from "china_telecom" and
                // a backup server is set. They are tried in order until one gives 0, and their
                // last result is returned.
                if (!settings.getCarrier().equals("china_telecom") && readerManager.getSettings().getBackupServer() != null && !readerManager.getSettings().getBackupServer().equals("")) {
                    List<ServerInfo> backupServers = new ArrayList(readerManager.getSettings().getBackupServers());
                    for (int i = 0; i < backupServers.size(); i++) {
                        client.useServer(backupServers.get(i));
                        lastResult = connectServer(client);
                        if (lastResult == 0) {
                            break;
                        }
                    }
                }
                return lastResult;
            }
        } catch (Exception e) {
            SrLog.debug("BTReaderDriver", "driverReaderId exception", e);
            return -99;
        } finally {
            client.close();
        }
    }

    public final int connectServer(ServerConnection client) {
        if (connection == null) {
            return -10101;
        }
        // Each call runs its exchange on a fresh worker, which writes its outcome to resultCode.
        ReaderTransThread transThread = new ReaderTransThread(connection, client);
        try {
            try {
                // The worker is started while lock is held, so its notify (in its finally block)
                // cannot come before wait() releases the lock. It then reads resultCode.
                synchronized (lock) {
                    transThread.start();
                    lock.wait();
                }
            } catch (InterruptedException interruptedex) {
                interruptedex.printStackTrace();
            }
        } catch (Throwable th) {
        } finally {
            // Interrupting the worker here keeps it from lingering if wait was interrupted before
            // it finished.
            transThread.interrupt();
        }
        return transThread.getResult();
    }

    /**
     * Parses the final frame with the current settings. The listener sets idNumber and passes a
     * card to idInfoListener when one is set.
     */
    public final void readIdCardPacket(final Frame frame) {
        IdCardParser parser = new IdCardParser();
        parser.setListener(new IdCardListener() {
            @Override
            public void onCardInfo(IdentityCardZ identityCard, String idLabel) {
                // When EmptyChecker.isEmpty2 accepts idLabel, the parsed card is passed on and
                // idNumber gets its message form. Otherwise idLabel becomes idNumber and the card
                // passed on is rebuilt from it.
                if (EmptyChecker.isEmpty2(idLabel)) {
                    setIdNumber(IdCardFactory.toMessage(identityCard));
                    if (getCallback(BluetoothReaderDriver.this) != null) {
                        getCallback(BluetoothReaderDriver.this).idInfo(identityCard);
                    }
                } else {
                    setIdNumber(idLabel);
                    if (getCallback(BluetoothReaderDriver.this) != null) {
                        getCallback(BluetoothReaderDriver.this).idInfo(IdCardFactory.toIdentityCard(getIdNumberOf(BluetoothReaderDriver.this)));
                    }

                }
            }
        });
        parser.parseResponse(frame, settings);
    }


    public final void initCallback() {
        // Takes the shared ReaderManager with these settings applied, then reports states 0 and 4
        // to the state listener.
        readerManager = ReaderManager.getInstance().setSettings(settings);
        if (stateListener != null) {
            stateListener.stateChanged(0);
            stateListener.stateChanged(4);
        }
    }

    /**
     * Worker that relays frames between the decode server and the reader. Each reply replaces
     * lastPacket, and the final result goes into resultCode before lock is notified.
     */
    public class ReaderTransThread extends Thread {
        public int resultCode = -10007;
        public ReaderDevice reader;
        public ServerConnection serverConnection;

        public ReaderTransThread(ReaderDevice reader, ServerConnection serverConnection) {
            setName("Reader-Trans");
            // Daemon, so a worker still blocked on the network does not keep the process alive.
            setDaemon(true);
            this.reader = reader;
            this.serverConnection = serverConnection;
        }

        public int getResult() {
            return this.resultCode;
        }

        @Override
        public void run() {
            try {
                // Returning here leaves resultCode at its default of -10007. The finally block still
                // notifies lock.
                if (isClosed(BluetoothReaderDriver.this)) {
                    return;
                }

                if (getPacket(BluetoothReaderDriver.this) == null) {
                    SrLog.debug("BTReaderDriver", "pkg null,create new");
                    setPacket(BluetoothReaderDriver.this, new Frame());
                }
                // Rebuilds lastPacket from the card-open bytes, so the first frame sent to the
                // server is always the card-open reply.
                getPacket(BluetoothReaderDriver.this).parse(getIdData(BluetoothReaderDriver.this));
                getStateListener(BluetoothReaderDriver.this).stateChanged(10);
                // This first exchange sends the settings; a non-zero result is used directly as
                // the read result.
                int rv = this.serverConnection.exchange(getSettings(BluetoothReaderDriver.this));
                SrLog.info("BTReaderDriver", "connect sam result: " + rv);
                if (rv == 0) {

                    // Each pass sends lastPacket to the server and reads its reply. Stopping
                    // because closed became true leaves resultCode at -10007.
                    while (true) {
                        if (isClosed(BluetoothReaderDriver.this)) {
                            break;
                        }
                        SrLog.info("BTReaderDriver", "STS:" + Integer.toHexString(getPacket(BluetoothReaderDriver.this).getType() & 255) + ",SAM resStatus:" + getPacket(BluetoothReaderDriver.this).getFlag());
                        setPacket(BluetoothReaderDriver.this, this.serverConnection.exchange(getPacket(BluetoothReaderDriver.this)));
                        SrLog.info("BTReaderDriver", "RFS");
                        if (getPacket(BluetoothReaderDriver.this) == null) {
                            this.resultCode = -10012;
                            break;
                        } else {
                            SrLog.info("BTReaderDriver", "CMD:" + Integer.toHexString(getPacket(BluetoothReaderDriver.this).getType() & 255) + ",SAM resStatus:" + getPacket(BluetoothReaderDriver.this).getFlag());
                            // A server reply with a non-zero flag ends the read as -10317 before
                            // its type is looked at.
                            if (getPacket(BluetoothReaderDriver.this) != null && getPacket(BluetoothReaderDriver.this).getFlag() != 0) {
                                this.resultCode = -10317;
                                break;
                            } else if (getPacket(BluetoothReaderDriver.this).getType() == -14 || getPacket(BluetoothReaderDriver.this).getType() == -11) {
                                getStateListener(BluetoothReaderDriver.this).stateChanged(16);
                                if (getPacket(BluetoothReaderDriver.this).getFlag() == 0) {
                                    readIdCardPacket(getPacket(BluetoothReaderDriver.this));
                                    this.resultCode = 0;
                                } else {
                                    SrLog.error("识别失败:SAM处理失败");
                                    this.resultCode = -10331;
                                }
                                break;
                            } else if (getPacket(BluetoothReaderDriver.this).getType() == -92 || getPacket(BluetoothReaderDriver.this).getType() == -91) {
                                setPacket(BluetoothReaderDriver.this, this.reader.transCmd(getPacket(BluetoothReaderDriver.this)));
                                if (getPacket(BluetoothReaderDriver.this) != null && getPacket(BluetoothReaderDriver.this).getFlag() != 0) {
                                    SrLog.error(HexUtil.toHex(getPacket(BluetoothReaderDriver.this).toBytes(), 0, 0, getPacket(BluetoothReaderDriver.this).toBytes().length));
                                    if (getPacket(BluetoothReaderDriver.this).getType() == -92) {
                                        this.resultCode = -10115;
                                    }
                                    if (getPacket(BluetoothReaderDriver.this).getType() == -91) {
                                        this.resultCode = -10121;
                                    }
                                    break;
                                } else if (getPacket(BluetoothReaderDriver.this) == null) {
                                    this.resultCode = -10113;
                                    break;
                                }
                            } else {
                                this.resultCode = -10317;
                                SrLog.error(HexUtil.toHex(getPacket(BluetoothReaderDriver.this).toBytes(), 0, 0, getPacket(BluetoothReaderDriver.this).toBytes().length));
                                break;
                            }
                        }
                    }
                } else {
                    this.resultCode = rv;
                }
            } catch (Exception e) {
                SrLog.exception("idread err", e);
                this.resultCode = -99;
            } finally {
                synchronized (getLock(BluetoothReaderDriver.this)) {
                    getLock(BluetoothReaderDriver.this).notify();
                }
            }
        }
    }


    /**
     * Sends a frame as is and returns the reader's reply; it needs an existing connection.
     */
    public Frame transmitPacket(Frame command) {
        return connection.transCmd(command);
    }

    /**
     * Sets the scan listener before writing the command; no reply is read or returned here.
     */
    public void scanReader(Frame command, IScanReaderListener listener) {
        connection.setScanListener(listener);
        connection.writePacket(command);
    }



    /**
     * Static accessors through which ReaderTransThread and the thread in readIdCardWithTimeout
     * reach the driver's fields and methods.
     */
    public static int readIdCardTask(BluetoothReaderDriver driver) {
        return driver.readIdCard();
    }

    public static boolean isClosed(BluetoothReaderDriver driver) {
        return driver.closed;
    }

    public static Object getLock(BluetoothReaderDriver driver) {
        return driver.lock;
    }

    public static void resetCard(BluetoothReaderDriver driver) {
        driver.resetSam();
    }

    public static IdInfoListener getCallback(BluetoothReaderDriver driver) {
        return driver.idInfoListener;
    }

    public static String getIdNumberOf(BluetoothReaderDriver driver) {
        return driver.idNumber;
    }

    public static Frame getPacket(BluetoothReaderDriver driver) {
        return driver.lastPacket;
    }

    /**
     * Returns the frame just stored, so a call can be used as an expression.
     */
    public static Frame setPacket(BluetoothReaderDriver driver, Frame frame) {
        return driver.lastPacket = frame;
    }

    public static byte[] getIdData(BluetoothReaderDriver driver) {
        return driver.idData;
    }

    public static ReaderStateListener getStateListener(BluetoothReaderDriver driver) {
        return driver.stateListener;
    }

    public static ReaderSettings getSettings(BluetoothReaderDriver driver) {
        return driver.settings;
    }

    public static void readIdCardPacket(BluetoothReaderDriver driver, Frame packet) {
        driver.readIdCardPacket(packet);
    }

    /**
     * The listener set here is told about each server attempt made in readIdCard.
     */
    public void setServerListener(IDecodeIDServerListener serverListener) {
        this.serverListener = serverListener;
    }
}
