/*
 * Starts a barcode scan for a JavaScript caller and returns the result through a broadcast
 * receiver. Each start method checks the timeout and callback, stores the timeout in the shared
 * EmvSettings singleton, and registers a new BarcodeReceiver for the "BarcodeResultAction"
 * broadcast. It then reads system properties to choose how to scan: a broadcast to a system scan
 * service, or an in-app scan activity. startScan can also ask the service for a special scan and
 * uses ScanActivity; startScanZbar uses ZbarScanActivity and only ever sends the ZXing broadcast.
 */
package com.renletro.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

import com.renletro.bridge.BaseBridge;
import com.renletro.callback.BarcodeCallback;
import com.renletro.emv.config.EmvSettings;
import com.renletro.emv.config.SystemProperties;
import com.renletro.log2.Logger2;
import com.renletro.scan.ScanActivity;
import com.renletro.zbar.ZbarScanActivity;

public class BarcodeScanner extends BaseBridge {
	/**
	 * Holds the receiver from the latest start call; each call replaces it with a new one.
	 */
	public BarcodeReceiver receiver = null;

	/**
	 * The context is used later to register receivers, send broadcasts and start activities, so
	 * the start methods need it to be non-null.
	 */
	public BarcodeScanner(Context mContext) {
		Logger2.debug(getClass(), "创建扫码句柄");
		this.androidContext = mContext;
	}

	@JavascriptInterface
	public void startScan(long timeoutSeconds, BarcodeCallback barcodeCallBack) throws Exception {
		Logger2.debug(getClass(), "跳转到扫码界面");
		// The timeout is checked against a minimum of 0 and the callback against null before the
		// shared timeout is changed.
		validateMinNumber(timeoutSeconds, "timeout", 0L);
		validateNull(barcodeCallBack, "barcodeCallBack");
		// This is shared singleton state, so a second scan overwrites the timeout that any later
		// reader of EmvSettings sees.
		EmvSettings.getInstance().timeout = timeoutSeconds;
		receiver = new BarcodeReceiver(barcodeCallBack, this.androidContext);
		IntentFilter filter = new IntentFilter("BarcodeResultAction");
		if (receiver == null) {
			Logger2.debug(getClass(), "receiver为空");
		}
		if (this.androidContext == null) {
			Logger2.debug(getClass(), "mContext为空");
		}
		// The receiver is registered before the scan is launched, so a result broadcast that
		// arrives soon after the launch still reaches it.
		this.androidContext.registerReceiver(receiver, filter);
		// An absent property gives null, and only the exact string "true" selects the service
		// path; values such as "TRUE" or "1" fall through to the local activity.
		String serviceexist = SystemProperties.get("ro.scan.ifscanservicesupport", null);
		if (serviceexist != null && serviceexist.equals("true")) {
			Logger2.debug(getClass(), "存在扫码服务，不使用本地资源");
			// 调用广播实现扫码功能
			String usespecialscan = SystemProperties.get("ro.scan.ifusespecialscan", null);
			if (usespecialscan != null && usespecialscan.equals("true")) {
				Logger2.debug(getClass(), "系统配置使用特殊扫码！");
				// Defaults to "1" when unset, and is passed on unchanged as an extra under the
				// same key.
				String scanType = SystemProperties.get("ro.scan.specialscantype", "1");
				Logger2.debug(getClass(), "扫码编码" + scanType);
				Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
				intent.putExtra("ro.scan.specialscantype", scanType);
				this.androidContext.sendBroadcast(intent);
			} else {
				Intent intent = new Intent("android.intent.action.ZXING_SCAN");
				this.androidContext.sendBroadcast(intent);
			}
		} else {
			Intent intent = new Intent();
			// Android requires this flag when an activity is started from a context that is not an
			// Activity, such as an application context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(this.androidContext, ScanActivity.class);
			this.androidContext.startActivity(intent);
		}
	}

	@JavascriptInterface
	public void startScanZbar(long timeoutSeconds, BarcodeCallback barcodeCallBack) throws Exception {
		Logger2.debug(getClass(), "跳转到扫码界面");
		validateMinNumber(timeoutSeconds, "timeout", 0L);
		validateNull(barcodeCallBack, "barcodeCallBack");
		EmvSettings.getInstance().timeout = timeoutSeconds;
		receiver = new BarcodeReceiver(barcodeCallBack, this.androidContext);
		IntentFilter filter = new IntentFilter("BarcodeResultAction");
		this.androidContext.registerReceiver(receiver, filter);
		String serviceexist = SystemProperties.get("ro.scan.ifscanservicesupport", null);
		// No special-scan property is read here, so the service path always sends the ZXING
		// broadcast.
		if (serviceexist != null && serviceexist.equals("true")) {
			Logger2.debug(getClass(), "存在扫码服务，不使用本地资源");
			// 调用广播实现扫码功能
			Intent intent = new Intent("android.intent.action.ZXING_SCAN");
			this.androidContext.sendBroadcast(intent);
		} else {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(this.androidContext, ZbarScanActivity.class);
			this.androidContext.startActivity(intent);
		}
	}
}
