/*
 * Exposes the serial device node "/dev/ttyGS0" to JavaScript through one TtyDevice held in the
 * device field. open must be called first, because close, init, readData and sendData all use the
 * device it creates. The expected order is open, then init, then reads and writes, then close.
 * Error codes from the native calls become exceptions, with Chinese or English text chosen by
 * LanguageUtils.
 */
package com.renletro.device;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.odm.tty.TtyDevice;
import com.renletro.bridge.BaseBridge;
import com.renletro.emv.config.HexUtil;
import com.renletro.language.LanguageUtils;
import com.renletro.log2.Logger2;

public class SerialPort2 extends BaseBridge {
	public TtyDevice device;

	/**
	 * A negative timeout never expires. Otherwise this returns true only once the elapsed
	 * milliseconds exceed timeout + 20. For example, with timeout 1000 and beginTime 5000, it is
	 * still false at 6020 (1020 is not > 1020) and becomes true at 6021.
	 */
	public final boolean isTimeout(long beginTime, int timeout) {
		Logger2.debug(getClass(), "isTimeout: beginTime = " + beginTime + " timeout = " + timeout);
		if (timeout < 0) {
			return false;
		}
		long duration = System.currentTimeMillis() - beginTime;
		if (duration > timeout + 20) {
			return true;
		}
		return false;
	}

	public SerialPort2(Context androidContext) {
		super();
		this.androidContext = androidContext;
		// The SDK version is only logged.
		int sdk = Build.VERSION.SDK_INT;
		Logger2.info(getClass(), "安卓sdk版本 " + sdk);
	}

	@JavascriptInterface
	public boolean close() throws Exception {
		Logger2.debug(getClass(), "close");
		// close fails if the device is not open. Any nonzero code from ttyClose is reported as a
		// failure.
		if (!device.isOpened()) {
			Logger2.debug(getClass(), "not opened");
			throw new Exception(LanguageUtils.getInstance().selectText("串口未打开", "Unopened serial port"));
		}
		int code = device.ttyClose();
		if (code != 0) {
			Logger2.debug(getClass(), "init error: " + code);
			throw new Exception(LanguageUtils.getInstance().selectText("串口关闭失败", "Serial port closure failed"));
		}
		return true;
	}

	@JavascriptInterface
	public boolean init(int baudRate, byte dataBits, byte stopBits, byte parity, boolean isUsb) throws Exception {
		Logger2.debug(getClass(), "init");
		if (!device.isOpened()) {
			Logger2.debug(getClass(), "init error, not opened");
			throw new Exception(LanguageUtils.getInstance().selectText("init失败,串口未打开", "Init failed and the string is not opened"));
		}
		if (isUsb) {
			int code = device.ttyUsbInit(isUsb);
			if (code != 0) {
				Logger2.debug(getClass(), "open2 error: " + code);
				throw new Exception(LanguageUtils.getInstance().selectText("ttyUsbInit失败 " + code, "ttyUsbInit failure " + code));
			}
		} else {
			int code = device.ttyInit(baudRate, dataBits, parity, stopBits);
			if (code != 0) {
				Logger2.debug(getClass(), "init error: " + code);
				throw new Exception(LanguageUtils.getInstance().selectText("ttyInit失败 " + code, "ttyInit failure " + code));
			}
		}
		return true;
	}

	@JavascriptInterface
	public boolean open() throws Exception {
		Logger2.info(getClass(), "/dev/ttyGS0串口");
		// Each open() replaces the device field with a new TtyDevice, closing one still open.
		if (device != null && device.isOpened())
			device.ttyClose();
		device = new TtyDevice("/dev/ttyGS0");
		// O_RDWR | O_APPEND
		int code = device.ttyOpen(1026);
		// Only a negative code counts as an error here, while close and init treat any nonzero
		// code as a failure.
		if (code < 0) {
			Logger2.debug(getClass(), "open1 error: " + code);
			throw new Exception(LanguageUtils.getInstance().selectText("ttyOpen失败 " + code, "ttyOpen failure " + code));
		}
		return true;
	}

	@JavascriptInterface
	public byte[] readData(int timeout) throws Exception {
		Logger2.debug(getClass(), "readData ");
		validateMinNumber(timeout, "timeout", 0);
		if (!device.isOpened()) {
			Logger2.debug(getClass(), "readData error, not opened");
			throw new Exception(LanguageUtils.getInstance().selectText("readData error,串口未打开", "readData error, the serial port is not opened"));
		}
		Logger2.debug(getClass(), "timeout:" + timeout);
		long startTimeMillis = System.currentTimeMillis();
		byte[] buffer = new byte[1024];
		while (true) {
			if (isTimeout(startTimeMillis, timeout)) {
				throw new Exception(LanguageUtils.getInstance().selectText("串口超时", "A serial port timeout"));
			}
			int code = device.ttyReadBlock(buffer);
			if (code > 0) {
				Logger2.debug(getClass(), "read ok:" + code);
				// The result is trimmed to the count actually read, at most 1024 bytes per call.
				byte[] ret = new byte[code];
				System.arraycopy(buffer, 0, ret, 0, code);
				return ret;
			}
			if (code == -1) {
				throw new Exception(LanguageUtils.getInstance().selectText("ttyReadBlock出错 " + code, "ttyReadBlock error " + code));
			}
		}
	}

	@JavascriptInterface
	public boolean sendData(byte[] data) throws Exception {
		Logger2.debug(getClass(), "sendData");
		validateNull(data, "data");
		if (!device.isOpened()) {
			Logger2.debug(getClass(), "readData error, not opened");
			throw new Exception(LanguageUtils.getInstance().selectText("readData error,串口未打开", "readData error, the serial port is not opened"));
		}
		if (!device.isOpened() || data == null) {
			Logger2.debug(getClass(), "not opened or data null");
			throw new Exception(LanguageUtils.getInstance().selectText("串口发送数据异常 not opened or data null", "The serial port sends the data exception not opened or data nul"));
		}
		int ret = device.ttyWrite(data);
		if (ret != data.length) {
			Logger2.debug(getClass(), "sendData error:" + ret);
			throw new Exception(LanguageUtils.getInstance().selectText("串口发送数据异常 " + ret, "The serial port sends the data exception " + ret));
		}
		Logger2.debug(getClass(), "sendData:" + HexUtil.toHexString(data, 0, data.length));
		return true;
	}

}
