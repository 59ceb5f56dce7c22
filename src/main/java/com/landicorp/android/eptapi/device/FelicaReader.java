/*
 * Talks to a FeliCa contactless reader through MasterController, with one cached instance per
 * package and device name pair. Synchronous calls go through FelicaRequestInvoker, which writes
 * the GBK device name, appends subclass parameters and returns the service's error code. The
 * asynchronous felicaCommand stores an OnCommandListener in ServiceVariable, installs it with
 * MasterController and sends the request. Only one such command can be outstanding per reader.
 * When the reply arrives, onListened unregisters the listener before calling onSuccess or onError.
 * That ordering lets a callback start the next command.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;
import android.text.TextUtils;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.EventCode;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 此类提供使用FeliCa卡的方法
 * <h3>使用示例：</h3>
 * <pre class="prettyprint">
 *  FelicaReader felicaReader = FelicaReader.getInstance();
 * </pre>
 *
 *
 */
public class FelicaReader {

    static final Logger logger = Logger.getLogger(FelicaReader.class);

    /**
     * Item codes accepted by setParamConfig as its first argument.
     */
    public static final int PARAM_MIFS_SETCARDTYPE = 13;
    public static final int PARAM_MIFS_EMVCONFIG = 14;
    public static final int PARAM_MIFS_SETFSC = 15;
    public static final int PARAM_MIFS_GAINA = 16;
    public static final int PARAM_MIFS_GAINB = 17;
    public static final int PARAM_MIFS_CARRIER_SET = 19;

    /**
     * Keyed by DeviceKeys.createKey(packageName, deviceName). The same package can therefore hold
     * separate readers for different device names.
     */
    private static Map<String, FelicaReader> sInstances = new ConcurrentHashMap<String, FelicaReader>();//保持各设备单例


    /**
     * 错误标识：无错误
     */
    public static final int ERROR_NONE = 0;
    /**
     * 错误标识：执行失败
     */
    public static final int ERROR_FAIL = 1;
    /**
     * 错误标识：NOTAG错误
     */
    public static final int ERROR_NOTAGERR = 2;
    /**
     * 错误标识：CRC错误
     */
    public static final int ERROR_CRCERR = 3;
    /**
     * 错误标识：不正确的验证操作
     */
    public static final int ERROR_AUTHERR = 4;
    /**
     * 错误标识：PC时附错
     */
    public static final int ERROR_PARITYERR = 5;
    /**
     * 错误标识：Code错误
     */
    public static final int ERROR_CODEERR = 6;
    /**
     * 错误标识：SERNR错误
     */
    public static final int ERROR_SERNRERR = 7;
    /**
     * 错误标识：没使用正确的验证
     */
    public static final int ERROR_NOTAUTHERR = 8;
    /**
     * 错误标识：MIFARE 卡位数错误
     */
    public static final int ERROR_BITCOUNTERR = 9;
    /**
     * 错误标识：MIFARE 卡字节数错误
     */
    public static final int ERROR_BYTECOUNTERR = 10;
    /**
     * 错误标识：PC帧错误
     */
    public static final int ERROR_FRAMINGERR = 18;
    /**
     * 错误标识：数据错误过大
     */
    public static final int ERROR_OVFLERR = 17;
    /**
     * 错误标识：传送错误
     */
    public static final int ERROR_TRANSERR = 162;
    /**
     * 错误标识：协议错误
     */
    public static final int ERROR_PROTERR = 163;
    /**
     * 错误标识：多张卡
     */
    public static final int ERROR_MULTIERR = 164;
    /**
     * 错误标识：没有卡
     */
    public static final int ERROR_NOCARD = 165;
    /**
     * 错误标识：传送tcl连接存在
     */
    public static final int ERROR_CARDEXIST = 166;
    /**
     * 错误标识：请求超时
     */
    public static final int ERROR_TIMEOUT = 167;
    /**
     * 错误标识：卡片未激活
     */
    public static final int ERROR_CARDNOACT = 179;
    /**
     * 错误标识：系统异常
     */
    public static final int ERROR_ABNORMAL = 180;

    /**
     * code：错误参数
     */
    public static final int ERROR_ERRPARAM = 139;

    /**
     * code：设备不可用
     */
    public static final int ERROR_DEVICE_DISABLE = 141;

    /**
     * code：设备已占用
     */
    public static final int ERROR_DEVICE_USED = 137;

    /**
     * 打开设备模式：TYPEA
     */
    public static final int OM_MIFS_TYPEA = 0x00;

    /**
     * 打开设备模式：TYPEB
     */
    public static final int OM_MIFS_TYPEB = 0x08;

    /**
     * 打开设备模式：TYPEF
     */
    public static final int OM_MIFS_TYPEF = 0x10;

    /**
     * 卡片支持类型：MIFARE  S50
     */
    public static final int CARD_MIFS_S50 = 0;
    /**
     * 卡片支持类型：MIFARE  S70
     */
    public static final int CARD_MIFS_S70 = 0x01;
    /**
     * 卡片支持类型：MIFARE  PRO
     */
    public static final int CARD_MIFS_PRO = 0x02;
    /**
     * 卡片支持类型：MIFARE  PROS50
     */
    public static final int CARD_MIFS_PROS50 = 0x03;
    /**
     * 卡片支持类型：MIFARE  PROS70
     */
    public static final int CARD_MIFS_PROS70 = 0x04;
    /**
     * 卡片支持类型：TYPEB
     */
    public static final int CARD_MIFS_TYPEB = 0x05;

    /**
     * 为TypeB模式时，卡发回的ATR内容长度
     */
    public static final int PARAM_MIFS_TYPEBCONFIG = 12;

    /**
     * 设备名称
     */
    private String deviceName = "USERCARD";
    /**
     * 可以通过该常量参数查看是否支持多卡
     */
    public static final int PARAM_MIFS_CIDSUPPORT = 18;

    private MasterController mMCtl;
    /**
     * 请求的包名
     */
    private String packageName;

    /**
     * Holds the id returned by ServiceVariable.saveListener for the current asynchronous command,
     * and starts at 0. It is not reset when the command completes. Instead, the pending check and
     * stopLocal rely on ServiceVariable no longer holding the entry.
     */
    private int mCommandListenerID = 0;

    public static FelicaReader getInstance() {
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    private FelicaReader(){
        // Delegates with the default device name "USERCARD".
        this("USERCARD");
    }


    /**
     * 根据包名获取设备对象
     *
     * @param packageName 包名
     * @return FelicaReader 感应卡对象
     */
    public static FelicaReader getInstance(String packageName) {
        return getInstance(packageName, "USERCARD");
    }

    private FelicaReader(String deviceName) {
        mMCtl = MasterController.getInstance();
        this.deviceName = deviceName;
    }

    public static FelicaReader getInstance(String packageName, String deviceName) {
        Precondition.checkNotEmpty(packageName);
        // Both parts of the key must be non-empty before the map is locked.
        Precondition.checkNotEmpty(deviceName);

        synchronized (sInstances) {
            String key = DeviceKeys.createKey(packageName, deviceName);
            if (sInstances.containsKey(key)) {
                return sInstances.get(key);
            }
            // The device name goes in through the constructor, and the package name is set before
            // the instance is stored.
            FelicaReader instance = new FelicaReader(deviceName);
            instance.packageName = packageName;
            sInstances.put(key, instance);
            return instance;
        }
    }

    /**
     * Removes every cached reader of the package, whatever its device name. For each one, it also
     * unregisters any command listener still pending. Removing keys while iterating a
     * ConcurrentHashMap key set does not throw ConcurrentModificationException.
     */
    private static void removeInstance(String packageName) {
        synchronized (sInstances) {
            for (String key : sInstances.keySet()) {
                if (DeviceKeys.matchPackageName(key, packageName)) {
                    FelicaReader instance = sInstances.remove(key);
                    if (instance != null) {
                        // 同时注销该设备尚未完成的指令监听
                        Integer eventId = ServiceVariable.removeListener(instance.packageName, instance.mCommandListenerID);
                        if (eventId != null) {
                            MasterController.getInstance().uninstallListener(instance.packageName, eventId.intValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends only the device name, with no extra parameters.
     */
    private int simpleRequest(int requestCode) {
        SimpleRequest request = new SimpleRequest();
        return request.invoke(requestCode);
    }

    /**
     * 关闭设备
     *
     * @return {@link #ERROR_NONE}<br />
     * {@link #ERROR_ERRPARAM}：参数错误<br />
     * {@link #ERROR_DEVICE_DISABLE }：设备不可用
     */
    public int closeDevice() {
        return simpleRequest(RequestCode.FELICA_CLOSE);
    }

    /**
     * 打开设备
     *
     * @param mode 打开的模式
     * 使用
     * {@link #OM_MIFS_TYPEA TYPEA}, {@link #OM_MIFS_TYPEB TYPEB}, {@link #OM_MIFS_TYPEF TYPEF}
     * @return {@link #ERROR_NONE}<br />
     * {@link #ERROR_ERRPARAM}：参数错误<br />
     * {@link #ERROR_DEVICE_DISABLE }：设备不可用
     */
    public int openDevice(int mode) {
        // The mode is forwarded unchecked. The service's error code is returned as is.
        OpenRequest request = new OpenRequest(mode);
        return request.invoke(RequestCode.FELICA_OPEN);
    }

    /**
     * 参数设置
     * {@link #PARAM_MIFS_SETCARDTYPE}<br />
     * {@link #PARAM_MIFS_EMVCONFIG}<br />
     * {@link #PARAM_MIFS_TYPEBCONFIG}<br />
     * {@link #PARAM_MIFS_GAINA}<br />
     * {@link #PARAM_MIFS_GAINB}<br />
     * {@link #PARAM_MIFS_CARRIER_SET}
     *
     * @param item 设置的参数项目,其中参数为 的详见说明:
     *             {@link #PARAM_MIFS_SETCARDTYPE} ：设置卡片的支持类型{@link #CARD_MIFS_S50},然后设置卡片的类型
     *             {@link #PARAM_MIFS_EMVCONFIG}: 设置是否需要支持 EMV 认证
     *             {@link #PARAM_MIFS_TYPEBCONFIG} ： 设置typeB 模式时，SET 为1表示卡运行于标准模式，2表示运行于 Innovatron模式。
     *             {@link #PARAM_MIFS_GAINA} ： 设置天线接受的灵敏度，其中，set参数可以是1,2,4,0. 当set为1时表示 50% 灵敏度，2 表示 75% 灵敏度，4 表示 100%
     *             灵敏度 ，0 表示 25% 灵敏度
     *             {@link #PARAM_MIFS_GAINB} ： 设置 TYPEB 模式下天线接受灵敏度，其中 1，2，4 分别表示 33%，66%，100%
     *             {@link #PARAM_MIFS_CARRIER_SET} ： 设置 TypeB 模式下的载波频率大小，{@link #CARD_MIFS_S50}指 106k ，{@link #CARD_MIFS_S70} 指 212k
     * @param set 设置值
     * @return {@link #ERROR_NONE}<br />
     * {@link #ERROR_ERRPARAM}：参数错误<br />
     * {@link #ERROR_DEVICE_DISABLE }：设备不可用
     */
    public int setParamConfig(int item, int set) {
        ParamConfigRequest request = new ParamConfigRequest(item, set);
        return request.invoke(RequestCode.FELICA_PARAM);
    }

    /**
     * 发送felica指令
     *
     * @param timeOut 规定FeliCa接触式指令传输超时时间
     * @param sendBuf    含命令字(第0字节)FeliCa接触式指令
     * @param recv    用于存放指令的响应数据
     * @return {@link #ERROR_NONE}<br />
     * {@link #ERROR_ERRPARAM}：参数错误<br />
     * {@link #ERROR_DEVICE_DISABLE }：设备不可用
     */
    public int felicaCommand(int timeOut, final byte[] sendBuf, BytesBuffer recv) {
        // recv must be non-null, because CommandRequest.readReply stores the response in it.
        Precondition.checkNotNull(recv);

        CommandRequest request = new CommandRequest(timeOut, sendBuf, recv);
        return request.invoke(RequestCode.FELICA_COMMAND);
    }

    /**
     * 异步发送felica指令，结果通过监听器返回
     *
     * @throws com.landicorp.android.eptapi.exception.RequestException 远程调用出错，特指通讯发生错误
     */
    public synchronized void felicaCommand(int timeOut, final byte[] sendBuf,
                                           OnCommandListener listener) throws RequestException {

        Precondition.checkNotNull(sendBuf);
        Precondition.checkNotNull(listener);

        //注册监听
        if (ServiceVariable.getListener(packageName, mCommandListenerID) != null) {
            //已经注册
            logger.error("### felicaCommand has not finished! ###");
            // A second call while a command is pending is dropped. There is no exception and no
            // callback, so the caller must wait for onSuccess or onError.
            return;
        }

        // Locking the listener makes the started check and the rebinding one step for threads
        // sharing the same listener.
        synchronized (listener) {
            // A started listener bound to another reader is refused. One that is idle, or already
            // bound to this reader, is rebound below.
            if (listener.isStarted()) {
                if (listener.getReader() != this) {
                    throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
                }
            }

            listener.setReader(this);
            listener.setStarted(true);
            listener.setDeviceName(deviceName);
            listener.setPackageName(packageName);
        }

        // The listener is saved before the request is sent, so an early reply can be dispatched.
        // The id is kept so that stopLocal can remove exactly this registration.
        mCommandListenerID = ServiceVariable.saveListener(packageName, listener);

        // Same layout FelicaRequestInvoker uses for the synchronous command: GBK device name,
        // timeout, command bytes. It is built by hand because the listener, not a reply parcel,
        // receives the result.
        Parcel parm = Parcel.obtain();
        parm.writeByteArray(StringUtil.getGBK(deviceName));
        parm.writeInt(timeOut);
        parm.writeByteArray(sendBuf);

        try {
            // The listener is installed and the task id is set to -1 before the request is sent.
            mMCtl.installListener(packageName, listener);
            mMCtl.setTaskID(packageName, -1);

            mMCtl.request(packageName, RequestCode.FELICA_COMMAND_ASYNC, parm, listener);
        } catch (RequestException e) {
            // If sending fails, the registration is undone and the started flag is cleared before
            // the exception reaches the caller.
            listener.stopLocal(mCommandListenerID);
            throw e;
        } finally {

            // Only the parameter parcel is recycled here. The listener stays registered until a
            // reply or a failure stops it.
            parm.recycle();
        }
    }

    /**
     * getEventId and onListened are final, so subclasses supply only onSuccess and onError.
     */
    public abstract static class OnCommandListener extends DeviceListener {
        public static final int ID = EventCode.FELICA_COMMAND;

        public OnCommandListener() {
        }

        public OnCommandListener(PausableHandler handler) {
            super(handler);
        }

        @Override
        public final int getEventId() {
            return ID;
        }

        @Override
        public final void onListened(Parcel parcel) {
            // The first int of the event parcel is the service's error code.
            int errorcode = parcel.readInt();
            logger.debug("# onListened | dataSize: " + parcel.dataSize() + ", error: " + errorcode);

            // Each exit path calls stopLocal before the callback, so the reader is free again by
            // the time user code runs.
            if (errorcode != 0) {
                stopLocal(reader.mCommandListenerID);
                this.onError(errorcode);
                return;
            }

            final byte[] response = parcel.createByteArray();
            // createByteArray returns null when a null array was written. Both null and
            // zero-length responses are reported as ERROR_FAIL.
            if (response == null || response.length == 0) {
                stopLocal(reader.mCommandListenerID);
                this.onError(ERROR_FAIL);
                return;
            }

            logger.debug("# onListened | responseSize: " + response.length);
            // The device name is optional trailing data, read only when bytes remain.
            if (parcel.dataAvail() > 0) {
                String deviceName = parcel.readString();
                logger.debug("# onListened | this.deviceName: " + this.deviceName + ", deviceName: " + deviceName);
                // A reply that names a different device ends the registration and gives
                // ERROR_FAIL. An empty or absent name is accepted.
                if (!TextUtils.isEmpty(deviceName)) {
                    if (!deviceName.equals(this.deviceName)) {
                        stopLocal(reader.mCommandListenerID);
                        this.onError(ERROR_FAIL);
                        return;
                    }
                }
            }

            // Unregistering before onSuccess means a felicaCommand issued inside onSuccess passes
            // the pending check.
            stopLocal(reader.mCommandListenerID);
            this.onSuccess(response);
        }

        public abstract void onSuccess(byte[] recv);

        public abstract void onError(int errorCode);

    }

    /**
     * Holds the reader binding and started flag that felicaCommand checks to stop one listener
     * serving two readers at once.
     */
    public static abstract class DeviceListener extends RemoteListener {
        protected FelicaReader reader;
        protected boolean isStarted;
        protected String deviceName;

        public DeviceListener() {

        }

        public DeviceListener(PausableHandler handler) {
            super(handler);
        }

        /**
         * Clears only the started flag. The ServiceVariable entry is removed only through
         * stopLocal or removeInstance.
         */
        @Override
        public void onDetached() {
            synchronized (this) {
                setStarted(false);
            }
        }

        /**
         * Requires setReader to have been called, as felicaCommand does, because the reader's
         * package name locates the registration. A second call finds no entry and skips the
         * uninstall.
         */
        public void stopLocal(int listenerId) {

            FelicaReader reader = this.reader;
            synchronized (this) {
                // The flag is cleared whether or not a registration is still stored.
                setStarted(false);//无需判断，最后设置

            }

            Integer eventId = ServiceVariable.removeListener(reader.packageName, listenerId);
            if (eventId == null) {
                return;
            }
            MasterController.getInstance().uninstallListener(reader.packageName, eventId.intValue());
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public void setReader(FelicaReader reader) {

            this.reader = reader;
        }

        public void setStarted(boolean started) {
            this.isStarted = started;
        }

        public FelicaReader getReader() {
            return reader;
        }

        public boolean isStarted() {
            return isStarted;
        }

    }

    /**
     * Unlike a boolean invoker, this returns the numeric code. It is ERROR_FAIL for an empty reply
     * or a RequestException, and otherwise the service's first reply int.
     */
    public abstract class FelicaRequestInvoker {
        public final int invoke(int requestCode) {
            int error = ERROR_FAIL;
            Parcel parm = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The device name always comes first, so the service can tell which reader a
                // request is for.
                parm.writeByteArray(StringUtil.getGBK(deviceName));
                writeParams(parm);

                mMCtl.request(packageName, requestCode, parm, reply);

                if (reply.dataAvail() == 0) {//错误，没有返回错误码
                    logger.error("RemoteInvoker | reply data error!");
                    // Returning here still runs the finally block, so both parcels are recycled.
                    return ERROR_FAIL;
                }

                error = reply.readInt();

                // readReply runs whatever the error code is. Subclasses must check dataAvail
                // themselves, as CommandRequest does.
                readReply(reply);
            } catch (RequestException e) {
                e.printStackTrace();
                error = ERROR_FAIL;
            } finally {
                parm.recycle();
                reply.recycle();
            }

            return error;
        }

        public void writeParams(Parcel parcel) {

        }

        public void readReply(Parcel parcel) {

        }
    }

    private class OpenRequest extends FelicaRequestInvoker {
        private int mode;

        private OpenRequest(int mode) {
            this.mode = mode;
        }

        @Override
        public void writeParams(Parcel parcel) {
            parcel.writeInt(mode);
        }
    }

    private class CommandRequest extends FelicaRequestInvoker {
        private int timeOut;
        private byte[] sendBuf;
        private BytesBuffer recv;

        private CommandRequest(int timeOut, byte[] sendBuf, BytesBuffer recv) {
            this.timeOut = timeOut;
            this.sendBuf = sendBuf;
            this.recv = recv;
        }

        @Override
        public void writeParams(Parcel parcel) {
            parcel.writeInt(timeOut);
            parcel.writeByteArray(sendBuf);
        }

        @Override
        public void readReply(Parcel parcel) {
            // recv is left unchanged when the reply carries only the error code.
            if (parcel.dataAvail() > 0) {
                recv.setData(parcel.createByteArray());
            }
        }
    }

    private class ParamConfigRequest extends FelicaRequestInvoker {
        private int item;
        private int set;

        private ParamConfigRequest(int item, int set) {
            this.item = item;
            this.set = set;
        }

        @Override
        public void writeParams(Parcel parcel) {
            parcel.writeInt(item);
            parcel.writeInt(set);
        }
    }

    /**
     * Adds no parameters. closeDevice uses it, so the request holds just the device name.
     */
    private class SimpleRequest extends FelicaRequestInvoker {
        private SimpleRequest() {
        }
    }

}
