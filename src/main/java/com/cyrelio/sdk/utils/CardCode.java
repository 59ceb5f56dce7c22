/*
 * Defines the numeric result codes that the reader clients return and maps each one to a Chinese
 * text for the log.
 */
package com.cyrelio.sdk.utils;

/**
 * Result codes of the reader clients and their texts (for the log).
 */
public class CardCode {
    public static final int SUCCESS = 0;
    /**
     * BtReadClient uses this as the preset result of signed reads and as the result when a SIM or
     * terminal request gets no answer.
     */
    public static final int NO_REPLY = 2;
    public static final int BAD_RECORD = 3;
    public static final int SERIAL_PERMISSION = 5;
    public static final int SERIAL_OPEN_FAILED = 6;
    public static final int SERVER_NOT_CONNECTED = 7;
    public static final int SERVER_URL_EMPTY = 8;
    public static final int NO_INPUT_STREAM = 9;
    public static final int SERVER_LOGIN_FAILED = 10;
    public static final int SERVER_CLOSED = 11;
    public static final int BAD_RELAY_FRAME = 12;
    public static final int NFC_NO_TAG = 13;
    public static final int NO_ITEM = 65;
    public static final int NO_CARD = 128;
    public static final int SELECT_FAILED = 129;
    public static final int USB_NOT_CONNECTED = 217;
    public static final int USB_NO_PERMISSION = 218;
    public static final int USB_NO_DEVICE = 219;
    public static final int LOST_PACKS = 220;
    public static final int USB_OPEN_FAILED = 221;
    public static final int SERIAL_NOT_OPEN = 225;
    public static final int BAD_FINGER_TYPE = 240;

    /**
     * Listed codes get a fixed text, for example 0 gives "成功". Any other code, such as
     * BtReadClient.LINK_LOST (187) or a raw reader status, falls through to the default branch and
     * comes out as "读卡器状态 187".
     */
    public static String errorCodeDescription(int code) {
        switch (code) {
            case SUCCESS:
                return "成功";
            case NO_REPLY:
                return "读卡器无应答";
            case BAD_RECORD:
                return "身份证数据不完整";
            case SERIAL_PERMISSION:
                return "串口无读写权限";
            case SERIAL_OPEN_FAILED:
                return "打开串口失败";
            case SERVER_NOT_CONNECTED:
                return "服务器未连接";
            case SERVER_URL_EMPTY:
                return "服务器地址为空";
            case NO_INPUT_STREAM:
                return "串口输入流为空";
            case SERVER_LOGIN_FAILED:
                return "服务器登录失败";
            case SERVER_CLOSED:
                return "服务器连接中断";
            case BAD_RELAY_FRAME:
                return "转发数据格式错误";
            case NFC_NO_TAG:
                return "未发现NFC身份证";
            case NO_ITEM:
                return "读卡结果为空";
            case NO_CARD:
                return "未寻到卡";
            case SELECT_FAILED:
                return "选卡失败";
            case USB_NOT_CONNECTED:
                return "OTG未连接";
            case USB_NO_PERMISSION:
                return "没有USB权限";
            case USB_NO_DEVICE:
                return "未找到支持的USB设备";
            case LOST_PACKS:
                return "补包失败";
            case USB_OPEN_FAILED:
                return "打开USB设备失败";
            case SERIAL_NOT_OPEN:
                return "串口未打开";
            case BAD_FINGER_TYPE:
                return "指纹模块操作类型错误";
            default:
                // The default keeps the number in the text, so statuses that have no case of their
                // own can still be told apart in the log.
                return "读卡器状态 " + code;
        }
    }
}
