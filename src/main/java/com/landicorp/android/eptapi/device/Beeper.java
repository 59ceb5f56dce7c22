/*
 * Sounds the terminal's buzzer, choosing the path again on every call. If the system property
 * shows a native beeper, it sets the tone and then beeps through the JNI library loaded when the
 * class initializes. Otherwise it hands the frequency and duration to BeepApi. All methods are
 * static, and a duration of zero stops the sound.
 */
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.device.beeper.BeepApi;
import com.landicorp.android.eptapi.service.SystemPropertiesManager;

/**
 * 此类提供访问蜂鸣器的方法
 * <h3>使用示例：</h3>
 * <pre class="prettyprint">
 * Beeper.startBeep(2000, 100);
 * </pre>
 *
 *
 */
public class Beeper {

    /**
     * This is the system property read by hasBeeper. When the property is absent, the default "0"
     * is used, so only the exact value "1" selects the native path.
     */
    private static final String EPAY_BEEP_EXIST = "ro.epay.beep.exist";
    /**
     * 和{@link #EPAY_BEEP_EXIST}一起工作，当此属性的值等于此常量时，认为有蜂鸣器存在
     */
    private static final String EXIST  = "1";

    public static final int FREQUENCY_300 = 300;
    public static final int FREQUENCY_750 = 750;
    public static final int FREQUENCY_1000 = 1000;
    public static final int FREQUENCY_1500 = 1500;
    public static final int FREQUENCY_2000 = 2000;
    public static final int FREQUENCY_4000 = 4000;
    public static final int FREQUENCY_6000 = 6000;

    private static final int ERROR_NONE = 0;
    /**
     * Passed as the first argument of every native setBeepTone call made here.
     */
    private static final int TONE_TYPE = 1;

    static {
        // Runs the first time Beeper is used, even when the BeepApi path will be taken. If the
        // library cannot be loaded, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("eptand_jni");
    }

    private Beeper() {

    }

    /**
     * 调用设备蜂鸣器，按指定频率和时间蜂鸣<br>
     * 使用示例：
     * <pre class="prettyprint">
     * Beeper.startBeep(FREQUENCY_2000, 100);
     * </pre>
     * @param frequency 频率数
     * @param millisecond 毫秒数
     * @return 设置音调的结果；无本地蜂鸣器时返回{@link #ERROR_NONE}
     */
	public static int startBeep(int frequency, int millisecond) {
        // The tone must be set before beep is called, because beep only takes a duration. The
        // returned code reflects setBeepTone alone, since the native beep returns nothing.
        int errorCode;
        if(hasBeeper()) {
            errorCode = setBeepTone(TONE_TYPE, frequency);
            beep(millisecond);
        } else {
            // The fallback path reports ERROR_NONE whatever BeepApi does.
            new BeepApi().beep(frequency,millisecond);
            errorCode = ERROR_NONE;
        }
        return errorCode;
	}

    /**
     * 以{@link #FREQUENCY_4000}频率蜂鸣指定时间
     * @param ms 毫秒数
     */
    public static void startBeep(int ms){
        // Same sequence as the two-argument form, but the tone result is discarded.
        if(hasBeeper()) {
            setBeepTone(TONE_TYPE, FREQUENCY_4000);
            beep(ms);
        } else {
            new BeepApi().beep(ms);
        }
    }
    /**
     * 停止蜂鸣
     */
    public static void stopBeep() {
        if(hasBeeper()) {
            beep(0);
        } else {
            // The literal 0L is a long, so a long-parameter overload of BeepApi.beep is selected
            // here.
            new BeepApi().beep(0L);
        }
    }

    /**
     * 查询是否有蜂鸣器
     * @return 系统属性表明存在蜂鸣器时返回true
     */
    private static boolean hasBeeper() {
        // The property is read on every call, so nothing is cached between beeps.
        String hasBeeper = SystemPropertiesManager.getProperty(EPAY_BEEP_EXIST, "0");
        return EXIST.equals(hasBeeper);
    }

    private static native int enableBeep(int bEnable);

    private static native int setBeepTone(int tone, int frequency);

    private static native void beep(int time);

}
