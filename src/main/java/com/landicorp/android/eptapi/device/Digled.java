/*
 * Drives the digit display through a remote service. Each public method builds a small
 * RequestInvoker subclass. Its writeParams fills a Parcel, MasterController.request sends it under
 * the instance's package name, and the reply's first int is an error code. Only a zero code counts
 * as success, after which readReply consumes any further data. Query methods return -1 (or null)
 * when the request fails. Instances are cached, one per package name.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本类提供访问数码管的方法
 *
 *
 *
 *
 */
public class Digled {

    public static final int EM_SUCCESS = 0; //成功
    public static final int EM_ERROR = 1; //错误
    /**
     * 参数错误
     */
    public static final int EM_ERRPARAM = 139;

    /**
     * 硬件不存在
     */
    public static final int EM_digled_NO_DEVICE = 0x0010;

    /**
     * 超过最大值
     */
    public static final int EM_digled_OVERFLOW = 0x0011;

    /**
     * 数据错误
     */
     public static final int EM_digled_ERRDATA = 0x0012;
    
    /**
     * 设备已打开，不允许此操作
     */
    public static final int EM_DEVICE_DISABLE = 141;


    /**
     * 数码管指示灯灭
     */
    public static final int LIGHT_OFF = 0x00;

    /**
     * 数码管指示灯亮
     */
    public static final int LIGHT_ON = 0x01;

    /**
     * 数码管指示灯常量，全部类型
     */
    public static final int LIGHT_AMOUT        =0x01;

    /**
     * 数码管指示灯常量，平衡指示灯
     */
    public static final int LIGHT_BALANCE   =0x02;



    /**
     * 数码管默认打开方式
     */
    public static final int OPEN_MODE_DEFAULT = 0x00;

    /**
     * 数码段靠左对齐
     */
    public static final int ALIGN_LEFT = 0x31;

    /**
     * 数码段靠右对齐
     */
    public static final int ALIGN_RIGHT = 0x32;



    /**
     * 数码段靠左对齐
     */
    public static final int ALIGN_LEFT_POSITIVE = 177;

    /**
     * 数码段靠右对齐
     */
    public static final int ALIGN_RIGHT_POSITIVE = 178;

    /**
     * A single logger shared by all instances and by the inner request classes.
     */
    static final Logger logger = Logger.getLogger(Digled.class);
    private MasterController mMCtl;
    /**
     * Assigned by getInstance right after construction, and sent with every request this instance
     * makes.
     */
    private String packageName;


    /**
     * Keyed by package name. getInstance locks the map so that the containsKey, put sequence
     * cannot create two instances for one package.
     */
    private static Map<String, Digled> sInstances = new ConcurrentHashMap<String, Digled>();//为单例模式


    /**
     * Uses the default application name held by MasterController as the package key.
     */
    public static Digled getInstance() {
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }
    
    /**
     * 根据包名获取设备对象
     * @param packageName 包名
     * @return 数码管对象
     */
    public static Digled getInstance(String packageName) {
        // An empty package name fails here, before the map is locked.
        Precondition.checkNotEmpty(packageName);

        synchronized (sInstances) {
            if (sInstances.containsKey(packageName)) {
                return sInstances.get(packageName);
            }
            Digled instance = new Digled();
            // The package name is set before the instance is put in the map, so any caller that
            // receives it from the map sees the name.
            instance.packageName = packageName;
            sInstances.put(packageName, instance);
            return instance;
        }
    }

    private Digled() {
        mMCtl = MasterController.getInstance();
    }


    /**
     * Drops the cached instance so that the next getInstance for this package builds a new one. An
     * unknown package is a no-op.
     */
    private static void removeInstance(String packageName) {
        Precondition.checkNotEmpty(packageName);
        synchronized (sInstances) {
            if (sInstances.containsKey(packageName)) {
                sInstances.remove(packageName);
            }
        }

    }

    /**
     * An inner, non-static class, so every request uses the outer mMCtl and packageName.
     * Subclasses supply only the parameter layout and, optionally, reply parsing.
     */
    public abstract class RequestInvoker {
        /**
         * Returns true only when the service replied with an error int of 0. An empty reply, a
         * non-zero code or a RequestException all give false. They are logged or printed, and none
         * is thrown to the caller.
         */
        public final boolean invoke(int requestCode) {
            boolean resultSuccess = false;
            // Both parcels come from Android's pool and are recycled in finally on every path,
            // including the exception path.
            Parcel parm = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {

                writeParams(parm);

                mMCtl.request(packageName, requestCode, parm, reply);

                // Zero bytes available means the reply does not even contain the error int, so
                // there is nothing to read.
                if (reply.dataAvail() == 0) {//错误，没有返回错误码
                    logger.error("# RemoteInvoker | invoke[" + RequestCode.getDescription(requestCode) + "]| reply data error!");
                } else {
                    int error = reply.readInt();
                    if (error != 0) {
                        //有错误
                        logger.warn("invoke[" + RequestCode.getDescription(requestCode) + "] | error: " + error);
                    } else {

                        // readReply runs only when bytes follow the error code. If the reply holds
                        // only the code, a caller's IntegerBuffer keeps whatever it already held
                        // and is still read as success.
                        if (reply.dataAvail() > 0) {
                            readReply(reply);
                        }
                        resultSuccess = true;
                    }
                }
            } catch (RequestException e) {
                // The exception is not rethrown, so callers see only the false result.
                e.printStackTrace();
            } finally {
                parm.recycle();
                reply.recycle();
            }

            return resultSuccess;
        }

        /**
         * Each subclass must write its values in the order the service expects for that request
         * code.
         */
        public abstract void writeParams(Parcel parcel);

        /**
         * Replies with extra data are ignored unless a subclass overrides this.
         */
        public void readReply(Parcel parcel) {

        }
    }



    /**
     * 清除数码管指定行
     *
     * @param position 行号，从1开始
     * @return 操作是否成功。对于数码指示灯，请用函数<code>#setLightStatus(int lightNumber, int onOff)</code>.
     */
    public boolean clearLine(final int position) {
        // Lines are numbered from 1, so 0 or a negative position fails the check before any
        // request is built.
        Precondition.checkArgument(position >= 1);
        ClearLineRequest request = new ClearLineRequest(position);
        return request.invoke(RequestCode.DIGLED_CLEAR_LINE);
    }

    private class ClearLineRequest extends RequestInvoker {

        private int position;
        private ClearLineRequest(int position) {
            this.position  =position;
        }
        @Override
        public void writeParams(Parcel parcel) {
            // The parcel carries LIGHT_OFF (0) first and the line position second.
            parcel.writeInt(LIGHT_OFF);
            parcel.writeInt(position);
        }

        @Override
        public void readReply(Parcel parcel) {

        }
    }


    /**
     * 数码管显示
     *
     * @param position 显示的行号，从1开始
     * @param dotPosition 显示小数点的位置
     * @param number 所要显示的内容
     * @param leftLimit 处理前几位,为0时自动处理.
     * @return 操作是否成功
     */
    public boolean dispaly(final int position, final int dotPosition,
                          final String number, final float leftLimit) {
        Precondition.checkArgument(position >= 1);
        // An empty string is rejected before the number is encoded.
        Precondition.checkNotEmpty(number);
        DisplayRequest request = new DisplayRequest(position, dotPosition, number, leftLimit);
        return request.invoke(RequestCode.DIGLED_DISPLAY);
    }



    private class DisplayRequest extends RequestInvoker {

        private int position;
        private int dotPosition;
        private String number;
        private float leftLimit;
        private DisplayRequest(int position, int dotPosition,
                                String number, float leftLimit) {
            this.position =position;
            this.dotPosition = dotPosition;
            this.number = number;
            this.leftLimit = leftLimit;
        }
        @Override
        public void writeParams(Parcel parcel) {
            // Order sent: line, decimal point position, GBK bytes of the number, then the float
            // limit.
            parcel.writeInt(position);
            parcel.writeInt(dotPosition);
            // The text is converted to GBK bytes, so the service receives an encoded byte array
            // rather than a Java string.
            parcel.writeByteArray(StringUtil.getGBK(number));
            parcel.writeFloat(leftLimit);
        }

        @Override
        public void readReply(Parcel parcel) {

        }
    }



    /**
     * 数码管显示自定义段码
     *
     * @param position 显示的行号，从1开始
     * @param align 显示数字对其方式
     * @param seg 段码
     * @return 操作是否成功
     */
    public boolean displaySeg(final int position, final int align, final int[] seg) {
        Precondition.checkArgument(position >= 1);
        // Rejects a null or zero-length segment array. The align value is passed on unchecked.
        Precondition.checkArgument(seg != null && seg.length > 0);
        DisplaySegRequest request = new DisplaySegRequest(position, align, seg);
        return request.invoke(RequestCode.DIGLED_DISPLAY_SEG);
    }



    private class DisplaySegRequest extends RequestInvoker {

        private int position;
        private int align;
        private int[] seg;
        private DisplaySegRequest(int position, int align,
                               int[] seg) {
            this.position =position;
            this.align = align;
            this.seg = seg;
        }
        @Override
        public void writeParams(Parcel parcel) {
            parcel.writeInt(position);
            parcel.writeInt(align);
            // Parcel.writeIntArray writes the array length before the elements.
            parcel.writeIntArray(seg);
        }

        @Override
        public void readReply(Parcel parcel) {

        }
    }



    /**
     * 数码管设置指示灯状态
     *
     * @param lightNumber 要设置的指示灯位数编号
     * <code>#getLightNumber();</code>获得
     * @param onOff <li><code>LIGHT_ON</code></li><li><code>
     *            LIGHT_OFF</code></li>
     * @return 操作是否成功
     */
    public boolean setLightStatus(final int lightNumber, final int onOff) {
        // No argument checks here: both values are forwarded as given.
        SetLightStatusRequest request = new SetLightStatusRequest(lightNumber, onOff);
        return request.invoke(RequestCode.DIGLED_SET_LIGHT);
    }



    private class SetLightStatusRequest extends RequestInvoker {

        private int lightNumber;
        private int onOff;
        private SetLightStatusRequest(int lightNumber, int onOff) {
            this.lightNumber = lightNumber;
            this.onOff = onOff;
        }
        @Override
        public void writeParams(Parcel parcel) {
            parcel.writeInt(lightNumber);
            parcel.writeInt(onOff);
        }

        @Override
        public void readReply(Parcel parcel) {

        }
    }

    /**
     * 数码管获取特定指示灯状态
     *
     * @param lightNumber
     * @return <li><code>LIGHT_ON</code></li><li><code>LIGHT_OFF</code></li>
     */
    public int getLightStatus(final int lightNumber) {
        // -1 marks failure and cannot be confused with LIGHT_OFF (0) or LIGHT_ON (1).
        int result = -1;
        IntegerBuffer buffer = new IntegerBuffer();
        LightStatusRequest request = new LightStatusRequest(lightNumber, buffer);
        if (request.invoke(RequestCode.DIGLED_GET_LIGHT)) {
            result = buffer.getData();
        }
        return result;
    }



    private class LightStatusRequest extends RequestInvoker {
        private IntegerBuffer buffer;
        private int lightNumber;
        private LightStatusRequest(int lightNumber, IntegerBuffer buffer) {
            this.lightNumber = lightNumber;
            this.buffer = buffer;
        }
        @Override
        public void writeParams(Parcel parcel) {
            parcel.writeInt(lightNumber);
        }

        @Override
        public void readReply(Parcel parcel) {
            // The single int after the error code is the light's state.
            buffer.setData(parcel.readInt());
        }
    }

    /**
     * 获取数码管指示灯数量
     *
     * @return 指示灯数量，失败返回-1
     */
    public int getLightNumber() {
        int result = -1;
        IntegerBuffer buffer = new IntegerBuffer();
        LightNumberRequest request = new LightNumberRequest(buffer);
        // Request code DIGLED_QUERY is shared by the count, line, max and type queries; only the
        // parameters written differ between them.
        if (request.invoke(RequestCode.DIGLED_QUERY)) {
            result = buffer.getData();
        }
        return result;
    }



    private class LightNumberRequest extends RequestInvoker {
        private IntegerBuffer buffer;

        private LightNumberRequest(IntegerBuffer buffer) {
            this.buffer = buffer;
        }
        @Override
        public void writeParams(Parcel parcel) {
            // Only the item selector is sent. The reply carries the count as one int.
            parcel.writeInt(ITEM_LIGHT_NUMBER);
        }

        @Override
        public void readReply(Parcel parcel) {
            buffer.setData(parcel.readInt());
        }
    }


    /**
     * 获取数码管行数
     * @return 行数，失败返回-1
     */
    public int getLineNumber() {
        int result = -1;
        IntegerBuffer buffer = new IntegerBuffer();
        LineNumberRequest request = new LineNumberRequest(buffer);
        if (request.invoke(RequestCode.DIGLED_QUERY)) {
            result = buffer.getData();
        }
        return result;
    }


    private class LineNumberRequest extends RequestInvoker {
        private IntegerBuffer buffer;

        private LineNumberRequest(IntegerBuffer buffer) {
            this.buffer = buffer;
        }
        @Override
        public void writeParams(Parcel parcel) {
            parcel.writeInt(ITEM_LINE_NUMBER);
        }

        @Override
        public void readReply(Parcel parcel) {
            buffer.setData(parcel.readInt());
        }
    }

    /**
     * Item selectors written by the DIGLED_QUERY requests below.
     */
    private final int ITEM_LINE_NUMBER=1;
    private final int ITEM_LIGHT_NUMBER=2;
    private final int ITEM_LINE_MAX=3;
    private final int ITEM_LIGHT_TYPE=4;

    /**
     * 获取数码管行最大数量
     * @param line 行号，从1开始
     * @return 最大数量，失败返回-1
     */
    public int getLineMax(final int line) {
        // Lines are 1-based, the same rule as in clearLine and dispaly.
        Precondition.checkArgument(line >= 1);
        int result = -1;
        IntegerBuffer buffer = new IntegerBuffer();
        LineMaxRequest request = new LineMaxRequest(line,buffer);
        if (request.invoke(RequestCode.DIGLED_QUERY)) {
            result = buffer.getData();
        }
        return result;
    }


    private class LineMaxRequest extends RequestInvoker {
        private IntegerBuffer buffer;
        private int line;

        private LineMaxRequest(int line,IntegerBuffer buffer) {
            this.buffer = buffer;
            this.line =line;
        }
        @Override
        public void writeParams(Parcel parcel) {
            // Selector first, then the line whose maximum is wanted.
            parcel.writeInt(ITEM_LINE_MAX);
            parcel.writeInt(this.line);
        }

        @Override
        public void readReply(Parcel parcel) {
            buffer.setData(parcel.readInt());
        }
    }


    /**
     * 获取所有指示灯类型
     * @return 指示灯类型数组，失败返回null
     */
    public int[] getLightType() {
        // This costs two round trips: the light count is fetched first and sent with the type
        // query. A failed count query returns -1, which the check below turns into null.
        int num = getLightNumber();
        if(num <= 0) {
            logger.error("light number must > 0");
            return null;
        }
        // Fixed 32-slot receive array, filled by readReply and then trimmed.
        int[] types = new int[32];
        IntegerBuffer buffer = new IntegerBuffer();
        LightTypeRequest request = new LightTypeRequest(num,buffer,types);
        if (request.invoke(RequestCode.DIGLED_QUERY)) {
            // Trimmed to the count in the reply, not to num. For example, if the reply count is 3,
            // only types[0..2] are returned. A count above 32 yields zero-filled extra slots, as
            // Arrays.copyOf pads.
            return Arrays.copyOf(types, buffer.getData());
        }
        return null;
    }




    private class LightTypeRequest extends RequestInvoker {
        private IntegerBuffer buffer;
        private int num;
        private int[] types;

        private LightTypeRequest(int num, IntegerBuffer buffer
                , int[] types) {
            this.buffer = buffer;
            this.num = num;
            this.types = types;
        }
        @Override
        public void writeParams(Parcel parcel) {
            // Selector, then the light count obtained by getLightType.
            parcel.writeInt(ITEM_LIGHT_TYPE);
            parcel.writeInt(num);
        }

        @Override
        public void readReply(Parcel parcel) {
            // The count is read before the array, matching the order the reply is parsed in
            // getLightType.
            buffer.setData(parcel.readInt());
            parcel.readIntArray(types);
        }
    }


}
