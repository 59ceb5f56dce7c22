/*
 * Sends open, close, power, read and write requests for a fiscal device to a remote service
 * through MasterController. Instances are cached per package and device name, with "fiscal" as the
 * default device. Every public method builds a FiscalRequestInvoker subclass. The invoker writes
 * the GBK device name and then the subclass's values, and returns the service's first reply int as
 * the status. That status is ERROR_FAIL when the reply is empty or the request throws
 * RequestException. Output buffers are filled only when data follows the status.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 此类提供访问税控设备（fiscal）的方法。
 *
 *
 *
 */
public class Fiscal {

    static final Logger logger = Logger.getLogger(Fiscal.class);

    /**
     * Keyed by DeviceKeys.createKey(packageName, deviceName), so each package and device pair has
     * one instance.
     */
    private static Map<String, Fiscal> sInstances = new ConcurrentHashMap<String, Fiscal>();//保持各设备单例


    /**
     * Used by the no-argument constructor and by the single-argument getInstance.
     */
    private static final String DEFAULT_DEVICE_NAME = "fiscal";

    /**
     * 错误代码：正常无错。
     */
    public static final int ERROR_NONE = 0;
    /**
     * 错误代码：错误的。
     */
    public static final int ERROR_FAIL = 0x0001;
    /**
     * 错误代码：内存不足。
     */
    public static final int ERROR_MEMORY_OUT = 12;
    /**
     * code：设置参数没有权限。
     */
    public static final int ERROR_NOTPERMIT = 134;
    /**
     * code：错误的参数。   
     */
    public static final int ERROR_ERRPARAM = 139;
    /**
     * 错误代码：不可用的。
     */
    public static final int ERROR_DEVICE_DISABLE = 141;
    /**
     * 错误代码：连接失败。
     */
    public static final int ERROR_CONNECT_FAILED = 107;
    /**
     * 错误代码：连接超时。
     */
    public static final int ERROR_CONNECT_TIMEOUT = 110;

    /**
     * code： 错误操作。  
     */
    public static final int ERROR_ERRHANDLE = 140;

    /**
     * code： 供电失败。  
     */
    public static final int ERROR_POWER_FAILED = 144;

    /**
     * code：未供电。
     */
    public static final int ERROR_NO_POWER = 145;

    /**
     * MasterController的接口。
     */
    private MasterController mMCtl;

    /**
     * 请求的包名。
     */
    private String packageName;
    /**
     * The field initializer is overwritten by the constructor with the name passed to getInstance.
     */
    private String deviceName = DEFAULT_DEVICE_NAME;

    public static Fiscal getInstance() {
        // The package key is MasterController's default application name.
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    private Fiscal() {
        this(DEFAULT_DEVICE_NAME);
    }

    private Fiscal(String deviceName) {
        mMCtl = MasterController.getInstance();
        this.deviceName = deviceName;
    }

    /**
     * 按照包名获取设备对象。
     *
     * @param packageName 是安装在apk里的Applicatio里的包名。
     * @return Fiscal  的实例。
     */
    public static Fiscal getInstance(String packageName) {
        return getInstance(packageName, DEFAULT_DEVICE_NAME);
    }
    /**
     * 获取指定类型的Fiscal对象。
     * <p/>
     * 使用示例
     * <pre class="prettyprint">
     *  Fiscal Fiscal = Fiscal.getInstance("packageName", "virtual-com");
     * </pre>
     *
     * @param packageName 包名。
     * @param deviceName  设备名称。
     * @return Fiscal  的实例。
     */
    public static Fiscal getInstance(String packageName, String deviceName) {
        Precondition.checkNotEmpty(packageName);
        // Both key parts must be non-empty before the map lock is taken.
        Precondition.checkNotEmpty(deviceName);

        synchronized (sInstances) {
            String key = DeviceKeys.createKey(packageName, deviceName);
            if (sInstances.containsKey(key)) {
                return sInstances.get(key);
            }
            // The package name is set before the instance is placed in the map.
            Fiscal instance = new Fiscal(deviceName);
            instance.packageName = packageName;
            sInstances.put(key, instance);
            return instance;
        }
    }
    /**
     * Removes every cached instance for the package, whatever its device name. Iterating a
     * ConcurrentHashMap key set while removing does not throw ConcurrentModificationException.
     */
    private static void removeInstance(String packageName) {

        synchronized (sInstances) {
            for (String key : sInstances.keySet()) {
                if (DeviceKeys.matchPackageName(key, packageName)) {
                    sInstances.remove(key);
                }
            }
        }
    }

    /**
     * 打开设备。
     *
     * @param lamps 灯光去控制
     * @return 状态代码，如果操作成功，返回{@code ERROR_NONE}，否则返回值表明错误状态。
     */
    public int openDevice(int lamps) {

        // The lamps value is sent unchecked after the device name.
        OpenRequest request = new OpenRequest(lamps);
        return request.invoke(RequestCode.FISCAL_OPEN);
    }

    /**
     * 结束Fiscal交互，释放资源,并关闭此设备。
     *
     * @return 状态代码，如果操作成功，返回{@code ERROR_NONE}，否则返回值表明错误状态。
     */
    public int closeDevice() {

        // The close request carries only the device name.
        CloseRequest request = new CloseRequest();
        return request.invoke(RequestCode.FISCAL_CLOSE);
    }

    /**
     * 上电，冷复位。
     *
     * @return 状态代码，如果操作成功，返回 {@code ERROR_NONE }，否则返回值表明错误状态。
     */
    public int powerOn() {

        PowerOnRequest request = new PowerOnRequest();
        return request.invoke(RequestCode.FISCAL_POWER);
    }

    /**
     * 下电，关闭Fiscal电源。
     *
     * @return 状态代码，如果操作成功，返回{@code ERROR_NONE }，否则返回值表明错误状态。
     */
    public int powerOff() {

        PowerOffRequest request = new PowerOffRequest();
        // Power on and power off share request FISCAL_POWER; the int written, 1 or 0, tells them apart.
        return request.invoke(RequestCode.FISCAL_POWER);
    }

    /**
     * 获取设备电源状态。
     *
     * @param status {@link IntegerBuffer}用于存放设备电源状态。
     * @return 状态代码，如果操作成功，返回{@code ERROR_NONE }，否则返回值表明错误状态。
     */
    public int getPowerState(IntegerBuffer status) {

        // status receives the state only when the reply has an int after the status code.
        PowerStateRequest request = new PowerStateRequest(status);
        return request.invoke(RequestCode.FISCAL_POWER_STATE);
    }

    /**
     * 读Fiscal数据。
     *
     * @param size   读取数据最大长度。
     * @param buffer 用于存放读取到的数据。
     * @return 状态代码，如果操作成功，返回{@code ERROR_NONE }，否则返回值表明错误状态。
     */
    public int readData(int size, BytesBuffer buffer) {
        // A null buffer fails here rather than inside readReply.
        Precondition.checkNotNull(buffer);

        // size is sent as the maximum. The length of the returned array is whatever the service
        // sends.
        ReadDataRequest request = new ReadDataRequest(size, buffer);
        return request.invoke(RequestCode.FISCAL_READ);
    }

    /**
     * 写Fiscal数据。
     *
     * @param data 写入Fiscal的数据。
     * @return 状态代码，如果操作成功，返回{@code ERROR_NONE }，否则返回值表明错误状态。
     */
    public int writeData(byte[] data) {
        Precondition.checkNotNull(data);

        WriteDataRequest request = new WriteDataRequest(data);
        return request.invoke(RequestCode.FISCAL_WRITE);
    }

    /**
     * 写读Fiscal数据。
     *
     * @param data 写入的数据。
     * @param size 读取的最大存储空间。
     * @param back 保存获取到的数据,最大为{@code size}。
     * @return 状态代码，如果操作成功，返回{@code ERROR_NONE }，否则返回值表明错误状态。
     */
    public int writeRead(byte[] data, int size, BytesBuffer back) {

        Precondition.checkNotNull(data);
        Precondition.checkNotNull(back);

        // data is written before size, and the reply bytes go into back.
        WriteReadRequest request = new WriteReadRequest(data, size, back);
        return request.invoke(RequestCode.FISCAL_WRITE_READ);
    }

    /**
     * An inner class, so requests use the outer instance's controller, package and device name.
     * The default writeParams and readReply do nothing.
     */
    public abstract class FiscalRequestInvoker {
        public final int invoke(int requestCode) {
            int errorcode = ERROR_FAIL;
            Parcel parm = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The device name always leads, so the service knows which fiscal device the
                // request targets.
                parm.writeByteArray(StringUtil.getGBK(deviceName));

                writeParams(parm);

                Fiscal.this.mMCtl.request(packageName, requestCode, parm, reply);

                if (reply.dataAvail() == 0) {//错误，没有返回错误码
                    logger.error("RemoteInvoker | reply data error!");
                    // The early return still runs finally, so both parcels are recycled.
                    return ERROR_FAIL;
                }

                errorcode = reply.readInt();

                // Called for any status. Subclasses guard with dataAvail, so a bare status leaves
                // their buffers untouched.
                readReply(reply);
            } catch (RequestException e) {
                e.printStackTrace();
                // The exception is printed and reported only as ERROR_FAIL, never rethrown.
                errorcode = ERROR_FAIL;
            } finally {
                parm.recycle();
                reply.recycle();
            }

            return errorcode;
        }

        public void writeParams(Parcel parcel) {

        }

        public void readReply(Parcel parcel) {

        }
    }

    private class OpenRequest extends FiscalRequestInvoker {
        private int lamps;

        private OpenRequest(int lamps) {
            this.lamps = lamps;
        }

        @Override
        public void writeParams(Parcel parcel) {
            parcel.writeInt(lamps);
        }
    }

    private class CloseRequest extends FiscalRequestInvoker {
        private CloseRequest() {
        }
    }

    private class PowerOnRequest extends FiscalRequestInvoker {
        private PowerOnRequest() {
        }

        @Override
        public void writeParams(Parcel parcel) {
            // 1 selects power on under the shared power request code.
            parcel.writeInt(1);
        }
    }

    private class PowerOffRequest extends FiscalRequestInvoker {
        private PowerOffRequest() {
        }

        @Override
        public void writeParams(Parcel parcel) {
            // 0 selects power off.
            parcel.writeInt(0);
        }
    }

    private class PowerStateRequest extends FiscalRequestInvoker {
        private IntegerBuffer status;

        private PowerStateRequest(IntegerBuffer status) {
            this.status = status;
        }

        @Override
        public void readReply(Parcel parcel) {
            // The state int is read only if it is present after the status code.
            if (parcel.dataAvail() > 0) {
                status.setData(parcel.readInt());
            }
        }
    }

    private class ReadDataRequest extends FiscalRequestInvoker {
        private int size;
        private BytesBuffer buffer;

        private ReadDataRequest(int size, BytesBuffer buffer) {
            this.size = size;
            this.buffer = buffer;
        }

        @Override
        public void writeParams(Parcel parcel) {
            parcel.writeInt(size);
        }

        @Override
        public void readReply(Parcel parcel) {
            if (parcel.dataAvail() > 0) {
                // The byte array follows the status and replaces the buffer's data.
                buffer.setData(parcel.createByteArray());
            }
        }
    }

    private class WriteDataRequest extends FiscalRequestInvoker {
        private byte[] data;

        private WriteDataRequest(byte[] data) {
            this.data = data;
        }

        @Override
        public void writeParams(Parcel parcel) {
            parcel.writeByteArray(data);
        }
    }

    private class WriteReadRequest extends FiscalRequestInvoker {
        private byte[] data;
        private int size;
        private BytesBuffer back;

        private WriteReadRequest(byte[] data, int size, BytesBuffer back) {
            this.data = data;
            this.size = size;
            this.back = back;
        }

        @Override
        public void writeParams(Parcel parcel) {
            // Order sent after the device name: the bytes to write, then the maximum read size.
            parcel.writeByteArray(data);
            parcel.writeInt(size);
        }

        @Override
        public void readReply(Parcel parcel) {
            if (parcel.dataAvail() > 0) {
                back.setData(parcel.createByteArray());
            }
        }
    }
}
