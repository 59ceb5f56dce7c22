/*
 * Reads an identity card through a connected CardReader by relaying frames between the reader and
 * a remote server. readWithTimeout runs readIdCard on a worker thread and waits up to a timeout.
 * readIdCard opens the card with a 0x90 frame and authorizes through SamService. It then tries the
 * primary servers, then the backup servers, then the carrier servers, calling runWithServer for
 * each attempt. runWithServer starts a TransactionThread and blocks on the shared lock until that
 * thread's finally block notifies it. The thread passes lastPacket back and forth until a final
 * frame arrives, and on success parseCardData stores cardId and informs idInfoListener.
 */
package com.renletro.bluetooth;

import android.content.Context;

import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.idcard.HexUtil;
import com.renletro.idcard.IdCardFactory;
import com.renletro.idcard.IdCardListener;
import com.renletro.idcard.IdCardParser;
import com.renletro.protocol.Frame;
import com.renletro.reader.IDecodeIDServerListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ReadIdCardDriver {
    public static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Full bytes of the reply to the open-card frame. Each TransactionThread re-parses them into
     * lastPacket, so every server attempt starts from the same reply.
     */
    public byte[] responseBytes;
    public int maxRetry = 3;
    public Context context;
    public String message = "";
    public CardReader reader = null;
    public byte[] sessionKey;
    /**
     * Monitor shared by runWithServer, which waits on it, and TransactionThread, which calls
     * notifyAll on it in its finally block.
     */
    public Object lock = new Object();
    public IdInfoListener idInfoListener;
    public ReaderStateListener stateListener;
    public String extraInfo = "";
    /**
     * Number of consecutive attempts on one server before readIdCard moves to the next server in
     * the list.
     */
    public int maxFailures = 2;
    /**
     * Frame currently in flight. readIdCard writes it and TransactionThread replaces it at every
     * exchange step, so only one transaction may run at a time.
     */
    public Frame lastPacket;
    public String cardId = "";
    public RetryPolicy retryPolicy;
    public ReaderSettings settings;
    public boolean closed;
    public IDecodeIDServerListener serverListener;
    /**
     * Cleared at the end of every readWithTimeout call.
     */
    public Frame pendingPacket;
    public ReaderManager manager;






    /**
     * The settings field must be assigned before initCallback(), which reads this.settings. The
     * reader is assigned only after initCallback(), which does not touch it.
     */
    public ReadIdCardDriver(Context context, IdInfoListener listener, ReaderStateListener stateListener, RetryPolicy policy, ReaderSettings settings, CardReader cardReader) {
        this.idInfoListener = listener;
        this.stateListener = stateListener;
        this.retryPolicy = policy;
        this.settings = settings;
        this.context = context;
        initCallback();
        sessionKey = HexUtil.fromHex(settings.getSamKeyHex());
        reader = cardReader;
        // The reader reports its own state changes to the same listener that receives read
        // progress.
        reader.setStateListener(stateListener);
    }

    public final void checkConnected() throws IOException {
        // Only state 3 counts as connected. A null reader or any other state is logged and turned
        // into an IOException.
        if (reader == null || reader.state() != 3){
            Tracer.trace(reader != null?"reader state: "+reader.state():"reader null");
            throw new IOException("阅读器未连接，请先连接阅读器再执行cardPowerOn");
        }
    }

    public void close(){
        if (reader != null) {
            reader.close();
        }
        // Marks the driver closed even when there was no reader to close; readWithTimeout clears
        // the flag again.
        closed = true;
    }




    public final int readIdCard() {
        int result;
        // The trace serial is reset and then advanced, so each read gets a fresh id, which also
        // becomes the settings' trace id.
        TraceSource.getInstance().reset();
        String traceId = TraceSource.getInstance().nextSerial();
        SrLog.debug("正在读取,流水号:"+traceId);

        settings.setTraceId(traceId);
        // Per-read settings: mode 2, an empty session token and the device id taken from the
        // context.
        settings.setMode(2);
        settings.setSessionToken("");
        settings.setDeviceId(DeviceInfo.INSTANCE.getDeviceId(context));
        try {
            checkConnected();
        }catch (Exception e){
            SrLog.exception("ReadIDCardDriver","checkReader",e);
            return -10102;
        }

        // Cleared so a reply left over from an earlier read cannot feed the transaction thread.
        lastPacket = null;
        responseBytes = null;

        stateListener.stateChanged(10);

        lastPacket = reader.transCmd(new Frame().setType((byte) 0x90).setFlag((byte) 0));

        // -10106 is the default failure. It becomes -10104 only when there is no reply or the
        // reply serializes to no bytes. Any other rejected reply, such as a nonzero flag, empty
        // data or data of exactly 2 bytes, is logged in hex and keeps -10106.
        result = -10106;
        if (lastPacket == null || lastPacket.getFlag() != 0 || lastPacket.getData() == null || lastPacket.getData().length == 0 || lastPacket.getData().length == 2) {
            //采集不成功!
            SrLog.error("ReadIDCardDriver", "打开身份证: 失败");
            if(lastPacket != null && lastPacket.toBytes().length > 0){
                SrLog.error("ReadIDCardDriver", HexUtil.toHex(lastPacket.toBytes(), 0, 0, lastPacket.toBytes().length));
            } else {
                SrLog.error("ReadIDCardDriver", "OPENID REUTN NULL");
                result = -10104;
            }
            return result;
        }
        // Copies the whole serialized frame, not just its data, because TransactionThread parses
        // it back into a Frame.
        responseBytes = new byte[lastPacket.toBytes().length];
        System.arraycopy(lastPacket.toBytes(), 0, responseBytes, 0, responseBytes.length);
        SrLog.info("打开身份证: 成功");


        // A single connection object is reused for every attempt. It is closed after each attempt
        // and again in finally.
        ServerConnection connection = new ServerConnection(stateListener);
        try {

            // The manager is set by initCallback() in the constructor.
            if (manager == null) {
                return -10010;
            }
            // Any nonzero code from authorization is returned unchanged, and no server is tried.
            int ret = SamService.INSTANCE.authorize(settings);
            if (ret != 0){
                SrLog.error("ReadIDCardDriver","reqAuth : " + ret);
                return ret;
            }

            // Primary servers come first and backup servers after them, each in their stored
            // order. If both lists are null or empty, the read returns -10010.
            List<ServerInfo> servers = new ArrayList<>();
            if (settings.getServers() != null && !settings.getServers().isEmpty()) {
                for (ServerInfo server : settings.getServers()) {
                    servers.add(server);
                }
            }

            if (settings.getBackupServers() != null && !settings.getBackupServers().isEmpty()) {
                for (ServerInfo server : settings.getBackupServers()) {
                    servers.add(server);
                }
            }

            if (servers.size() == 0) {
                return -10010;
            }
            int readCount = 0;
            int serverTryCount = 0;
            int startIndex = 0;
            int endIndex = servers.size() - 1;
            int i = startIndex;
            boolean first = true;
            // The first pass runs without asking the retry policy. Each later pass increments
            // readCount and asks tryAgain with the number of the attempt about to run: the second
            // pass asks tryAgain(2), the third tryAgain(3). A null policy allows one attempt only.
            while (first || retryPolicy != null && retryPolicy.tryAgain(++readCount + 1)) {
                // readCount is 0 only on the first pass, which uses servers[0].
                if (readCount==0){
                    //第一次
                    connection.setServer(servers.get(i));
                } else {
                    //第二次 以后
                    if(serverTryCount >= maxFailures) {
                        if (i == endIndex) {
                            //已用完所有服务器
                            break;
                        } else {
                            //用下一个服务器继续读
                            i++;
                            if (i >= servers.size()) {
                                i = startIndex;
                            }

                            SrLog.debug("ReadIDCardDriver", "服务器 [" + connection.getServer() + "] 已经连续 2 次失败，切换到下一个服务器");
                            connection.setServer(servers.get(i % servers.size()));
                            serverTryCount = 0;
                        }
                    }
                }
                try {
                    // A short pause before every attempt. An interruption is ignored and the
                    // attempt still runs.
                    Thread.sleep(50);
                } catch (InterruptedException e) { }
                SrLog.debug("使用服务器 [" + connection.getServer() + "]进行解析");
                SrLog.debug("正在读取:" + (readCount + 1) + "次");
                if (serverListener != null) {
                    // The last argument is the 1-based count of attempts on the current server.
                    serverListener.getThisServer(connection.getServer().getHost(), connection.getServer().getPort(), serverTryCount+1);
                }

                result = runWithServer(connection);
                connection.close();
                serverTryCount++;
                // -10106 and -10104 end the read only when they come from the first pass; later
                // they lead to another retry.
                if (first && (result == -10106 || result == -10104)) {
                    return result;
                }
                // A result of -10010, any positive value, or 0 for success ends the read. Any
                // other negative result falls through to the retry check.
                if (result == -10010 || result > 0) {
                    return result;
                }
                if (result == 0) {
                    return result;
                }
                first = false;
            }

            // Carrier fallback is skipped when the carrier is "china_telecom" or no carrier host
            // is set. Otherwise each carrier server is tried once, in order, and the first 0 stops
            // the loop.
            if (settings.getCarrier().equals("china_telecom") || manager.getSettings().getCarrierHost() == null || manager.getSettings().getCarrierHost().equals("")) {
                return result;
            }
            List<ServerInfo> carrierServers = new ArrayList<>(manager.getSettings().getCarrierServers());
            for(int j = 0; j < carrierServers.size(); ++j) {
                connection.setServer(carrierServers.get(j));
                result = runWithServer(connection);
                if (result == 0) {
                    break;
                }
            }

            return  result;
        } catch (Exception e) {
            // Any exception in the server phase is logged and the read returns -99 once finally
            // has closed the connection.
            SrLog.exception("ReadIDCardDriver", "", e);
        } finally {
            connection.close();
        }
        return -99;
    }



    public String getCardId() {
        return cardId;
    }

    public String readCardNumber() throws IOException {
        checkConnected();
        // Card number request: frame type 0x28 with checksum 0x28. A null reply gives null, while
        // a reply that cannot be parsed gives an empty string.
        Frame pkg = reader.transCmd(new Frame().setType((byte) 0x28).setFlag((byte) 0).setChecksum((byte) 0x28));
        if (pkg==null){
            return null;
        }
        byte[] data = pkg.getData();
        // The reply data is decoded with the platform default charset.
        String serial = new String(data);
        StringBuffer sb = new StringBuffer("");
        String name;
        try {
            // Layout: character 0 is kept, characters 1–3 are read as hex and written in decimal,
            // character 4 is kept, and character 5 is one hex digit written in decimal. The rest
            // is read as hex, written in decimal and zero-padded to 5 digits. Example: "A01FB2064"
            // gives A, 31, B, 2 and 00100, so the method returns "SRA31B200100".
            sb.append(serial.charAt(0)).append(String.valueOf(Integer.parseInt(serial.substring(1, 4), 16)));
            sb.append(String.valueOf(serial.charAt(4)));
            sb.append(String.valueOf(Integer.parseInt(String.valueOf(serial.charAt(5)), 16)));
            String number = String.valueOf(Integer.parseInt(serial.substring(6, serial.length()), 16));

            while(number.length() < 5) {
                number = "0" + number;
            }

            name = sb.append(number).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return "SR" + name;
    }





    public final void initCallback() {
        // Points the process-wide ReaderManager at this driver's settings, so the most recently
        // constructed driver's settings replace any earlier ones.
        manager = ReaderManager.getInstance().setSettings(this.settings);

        if (stateListener != null) {
            // Emits state 0 and then state 4, in that order.
            stateListener.stateChanged(0);
            stateListener.stateChanged(4);
        }
    }

    public void powerOffCard() throws IOException {
        checkConnected();


        // Power-off frame type 0x13. The reply is neither checked nor returned.
        reader.transCmd(new Frame().setType((byte) 0x13).setFlag((byte) 0).setChecksum((byte) 0x13));
    }

    public byte[] powerOnCard() throws IOException {
        checkConnected();
        Frame pkg = reader.cardPowerOn();
        // Card data is returned only for a reply with flag 0. A missing reply or a nonzero flag
        // throws.
        if (pkg != null && pkg.getFlag() == 0) {
            return pkg.getData();
        } else {
            throw new IOException("SIM卡上电失败");
        }
    }


    public final int runWithServer(ServerConnection connection) {
        if(reader == null){
            return -10102;
        }
        // One thread per attempt, running against the given connection with this driver's reader.
        TransactionThread thread = new TransactionThread(reader, connection);
        try {
            // 在持有锁时启动，避免线程在等待前就已发出通知
            synchronized (lock) {
                thread.start();
                // No timeout is given, so this call waits until the transaction thread's finally
                // block notifies the lock or the waiting thread is interrupted.
                lock.wait();
            }
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        } finally{
            // Always interrupts the worker and closes the reader's id channel, even after an
            // interrupted wait. The returned result is whatever the thread has set by then, -10007
            // if it set nothing.
            thread.interrupt();
            reader.closeId();
        }

        return thread.getResult();
    }

    public final void parseCardData(Frame rsp) {
        IdCardParser parser = new IdCardParser();
        parser.setListener(new IdCardListener() {

            @Override
            public void onCardInfo(IdentityCardZ info, String cardId) {
                // With no card id from the parser, the id is built from the decoded info, and that
                // info goes to the listener. Otherwise the given id is stored, and the listener
                // gets a card object rebuilt from it.
                if (EmptyChecker.isEmpty2(cardId)) {
                    setCardId(IdCardFactory.create(info));

                    if (idInfoListener != null) {
                        idInfoListener.idInfo(info);
                    }
                } else {
                    ReadIdCardDriver.this.setCardId(cardId);
                    if (idInfoListener != null) {
                        idInfoListener.idInfo(IdCardFactory.fromMessage(getCardId()));
                    }
                }
            }

        });

        // Parsing is synchronous, so cardId is set before the transaction thread records success.
        parser.parseResponse(rsp, settings);
    }


    public int openReader(String name, int param) {

        // A missing reader returns -2. Otherwise the id channel and the connection are closed,
        // each failure only printed, before the reader is reopened with name and param and the
        // reader's own code is returned.
        CardReader cardReader = reader;
        if (cardReader == null) {
            return -2;
        }
        try {
            cardReader.closeId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            cardReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        cardReader.setStateListener(stateListener);
        return cardReader.open(name,param);
    }

    public int readWithTimeout(long timeout) {
        // Resets message, closed and cardId so results from an earlier read do not leak into this
        // one.
        this.message = "";
        closed = false;
        cardId = "";
        // Array so the worker can write the result. -10007 is returned if the timeout ends before
        // readIdCard returns.
        int[] ret = new int[]{ -10007 };
        // The manager's started flag stays true only while this call waits.
        ReaderManager.getInstance().setStarted(true);
        Object waitLock = new Object();
        // The worker can only notify after taking waitLock, which happens once wait releases it, so
        // the notify cannot come before the wait.
        synchronized (waitLock) {
            Thread worker = new Thread() {
                @Override
                public void run() {
                    try {
                        ret[0] = readIdCard();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        synchronized (waitLock) {
                            waitLock.notify();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            worker.start();

            try {
                // The wait ends on notify or timeout; a timeout of 0 waits without limit. After a
                // timeout the worker keeps running and may still set cardId and call the listeners
                // later, but this call returns -10007. An interrupt makes it return -7.
                waitLock.wait(timeout);
            } catch (InterruptedException e2) {
                ret[0] = -7;
                e2.printStackTrace();
            }
        }


        ReaderManager.getInstance().setStarted(false);
        pendingPacket = null;
        return ret[0];
    }


    public void setServerListener(IDecodeIDServerListener serverListener) {
        this.serverListener = serverListener;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    /**
     * Sends the APDU as frame type 0x12. It throws on a missing reply, a nonzero flag or empty data,
     * and logs the reply only when data is present.
     */
    public byte[] transmitCard(byte[] apdu) throws IOException {
        checkConnected();
        Frame pkg = reader.transmitAPDU(new Frame().setType((byte) 0x12).setFlag((byte) 0).setData(apdu));
        if (pkg == null) {
            throw new IOException("TransmitCard失败pkg null");
        }
        if (pkg.toBytes() != null && pkg.getData() != null && pkg.getData().length > 0) {
            SrLog.debug("ReadIDCardDriver", "transmitCard receive:" + HexUtil.toHex(pkg.toBytes(), 0, 0, pkg.toBytes().length));
        }
        if (pkg.getFlag() != 0) {
            throw new IOException("TransmitCard失败status:" + pkg.getFlag());
        }
        if (pkg.getData() == null || pkg.getData().length <= 0) {
            throw new IOException("TransmitCard失败data null");
        }
        return pkg.getData();
    }

    public String readCardNumberHex() throws IOException {
        checkConnected();
        Frame pkg = reader.transCmd(new Frame().setType((byte) 0x28).setFlag((byte) 0).setChecksum((byte) 0x28));
        if (pkg == null) {
            return null;
        }
        byte[] data = pkg.getData();
        // The 10 bytes from the reply data go in at offset 6 of a zeroed 16-byte buffer, so the
        // hex string starts with 12 zero characters. Data shorter than 10 bytes makes arraycopy
        // throw IndexOutOfBoundsException.
        byte[] padded = new byte[16];
        System.arraycopy(data, 0, padded, 6, 10);
        return HexUtil.toHex(padded, 0, 0, 16);
    }


    /**
     * One server attempt. It is a daemon thread, and its result starts at -10007 and stays there
     * if the loop runs out of rounds.
     */
    public class TransactionThread extends Thread {
        public CardReader reader;
        public ServerConnection connection;
        public int result = -10007;

        public int getResult() {
            return this.result;
        }

        public TransactionThread(CardReader reader, ServerConnection connection) {
            this.setName("Reader-Trans");
            this.setDaemon(true);
            this.reader = reader;
            this.connection = connection;
        }

        @Override
        public void run() {
            try {
                transaction:
                {
                    // A nonzero code from server authentication becomes the result, and no frame
                    // is exchanged.
                    int code = this.connection.authenticate(settings);
                    SrLog.info("connect sam result: " + code);
                    if (code == 0) {
                        if (lastPacket == null) {
                            SrLog.debug("ReadIDCardDriver", "pkg null,create new");
                            lastPacket = new Frame();
                        }
                        // Re-parses the saved open-card reply, so every attempt starts from the
                        // same frame and not from one left by an earlier attempt.
                        lastPacket.parse(responseBytes);
                        stateListener.stateChanged(11);
                        int round = 0;

                        while(true) {
                            // The round counter is checked before it is incremented, so at most 21
                            // exchanges happen. The labeled break leaves the result unchanged.
                            if (round > 20) {
                                break transaction;
                            }

                            ++round;
                            SrLog.info("ReadIDCardDriver", "STS:" + Integer.toHexString(lastPacket.getType() & 255) + ",SAM resStatus:" + lastPacket.getFlag());
                            // Each round sends the current frame to the server and takes the
                            // server's reply as the new current frame. A null reply gives -10012,
                            // a nonzero flag gives -10317 and type -1 gives -10316.
                            lastPacket = this.connection.exchange(lastPacket);
                            SrLog.info("ReadIDCardDriver", "RFS");
                            if (lastPacket == null) {
                                this.result = -10012;
                                break;
                            }

                            SrLog.info("ReadIDCardDriver", "CMD:" + Integer.toHexString(lastPacket.getType() & 255) + ",SAM resStatus:" + lastPacket.getFlag() + ",pkgLen:" + lastPacket.getDataLength());
                            if (lastPacket != null && lastPacket.getFlag() != 0) {
                                this.result = -10317;
                                break;
                            }
                            if (lastPacket.getType() == -1) {
                                result = -10316;
                                break;
                            }
                            // Types -92 and -91 only report progress (states 12 and 14). They are
                            // the only types passed on to the reader below.
                            if (lastPacket.getType() == -92) {
                                stateListener.stateChanged(12);
                                Tracer.trace("服务器处理：STATE_AUTH_ID");
                            }
                            if (lastPacket.getType() == -91) {
                                stateListener.stateChanged(14);
                                Tracer.trace("服务器处理：STATE_READ_INFO");
                            }
                            // Types -14 and -11 end the transaction. Flag 0 parses the card data
                            // and sets the result to 0.
                            if (lastPacket.getType() == -14) {
                                Tracer.trace("身份证识别成功");
                                stateListener.stateChanged(16);
                                if (lastPacket.getFlag() == 0) {//成功
                                    parseCardData(lastPacket);
                                    result = 0;
                                    break;
                                }
                                result = -10331;
                                break;
                            }else if (lastPacket.getType() == -11) {
                                stateListener.stateChanged(16);
                                if (lastPacket.getFlag() == 0) {//成功
                                    Tracer.trace("识别成功");
                                    parseCardData(lastPacket);
                                    this.result = 0;
                                    break;
                                }
                                //失败,sam处理失败
                                Tracer.trace("识别失败:SAM处理失败");
                                result = -10331;
                                break;
                            } else if (lastPacket.getType() != -92 && lastPacket.getType() != -91) {
                                this.result = -10317;
                                SrLog.error(HexUtil.toHex(lastPacket.toBytes(), 0, 0, lastPacket.toBytes().length));
                                break;
                            }
                            // The reader's reply becomes the next frame sent to the server. A null
                            // reply gives -10113. A nonzero flag gives -10115 for type -92 and
                            // -10121 for type -91; any other type keeps the current result.
                            lastPacket = this.reader.transCmd(lastPacket);
                            if (lastPacket == null) {
                                this.result = -10113;
                                break;
                            }
                            if (lastPacket.getFlag() != 0) {
                                SrLog.error(HexUtil.toHex(lastPacket.toBytes(), 0, 0, lastPacket.toBytes().length));
                                if (lastPacket.getType() == -92) {
                                    this.result = -10115;
                                } else if (lastPacket.getType() == -91) {
                                    this.result = -10121;
                                }
                                break;
                            }
                        }
                    } else {//连接SAM服务器失败
                        result = code;
                    }
                }
            } catch (Exception e) {
                SrLog.exception("ReadIDCardDriver", "readerId exception", e);
                this.result = -99;
            } finally {

                // Notifies on every exit path, including exceptions (-99), so runWithServer never
                // waits for a thread that has already finished.
                synchronized (lock) {
                    lock.notifyAll();
                }

            }

        }
    }

}
