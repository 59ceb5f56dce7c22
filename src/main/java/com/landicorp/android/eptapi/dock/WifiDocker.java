/*
 * Represents a Wi-Fi dock for one app package. Static caches keep one shared instance per dock key
 * and per port key. addNetwork and callPairActivity send one-shot BaseRequest commands. pair saves
 * an OnPairResultListener in ServiceVariable, installs it on the MasterController and sends a
 * DOCKER request. When the reply arrives, the listener first unregisters itself through stopLocal
 * and then reads an int return code: zero calls onPaired, any other value calls onError, and an
 * empty reply calls onError(1). Only one pairing per dock can be in progress, which pair checks
 * through the saved listener ID.
 */
package com.landicorp.android.eptapi.dock;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.EventCode;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;
import com.renletro.request.BaseRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 代表Wifi底座
 */
public class WifiDocker extends Docker {
	/**
	 * Sub-command codes for the dock service; pair writes DOCKER_PAIR into its own Parcel, and the
	 * other two go through BaseRequest.sendRequest.
	 */
	private static final int DOCKER_PAIR = 3;
	private static final int DOCKER_ADD_NETWORK = 4;
	private static final int DOCKER_CALL_PAIR_ACTIVITY = 5;

	private static final Logger logger = Logger.getLogger(WifiDocker.class);

	private MasterController mMCtrl;

	/**
	 * ID returned by ServiceVariable.saveListener for the current pair listener; pair looks it up
	 * to reject overlapping pairings, and stopLocal removes it.
	 */
	private int mOnPairListenerID;

	/**
	 * Process-wide caches keyed by DeviceKeys.createKey, so repeated lookups with the same names
	 * return the same instance.
	 */
	private static Map<String, WifiDocker> DOCKERS = new ConcurrentHashMap<String, WifiDocker>();
	private static Map<String, DockPort> SERIAL_PORTS = new ConcurrentHashMap<String, DockPort>();
	private static Map<String, DockEthernet> ETHERNET_PORTS = new ConcurrentHashMap<String, DockEthernet>();

	/**
	 * 获取Wifi底座实现实例。 Wifi底座为在App级别的单例模式.
	 *
	 * @see #getInstance(String)
	 */
	public static WifiDocker getInstance() {
		String packageName = MasterController.getInstance().getDefaultAppName();
		return getInstance(packageName);
	}

	/**
	 * 获取特定App的Wifi底座实现实例。 Wifi底座为在App级别的单例模式.
	 *
	 * @param packageName
	 *            包名
	 */
	public static WifiDocker getInstance(String packageName) {
		Precondition.checkNotEmpty(packageName);
		// Locking around the get-then-put keeps two threads from each creating an instance for the
		// same key, which the map alone would not prevent.
		synchronized (DOCKERS) {
			String key = DeviceKeys.createKey(packageName, "WIFI");
			WifiDocker d = DOCKERS.get(key);
			if (d != null) {
				return d;
			}
			d = new WifiDocker(packageName, "WIFI");
			DOCKERS.put(key, d);
			return d;
		}
	}

	private WifiDocker(String packageName, String dockerName) {
		super(packageName, dockerName);
		mMCtrl = MasterController.getInstance();
	}

	public static abstract class OnPairResultListener extends RemoteListener {
		static final int ID = EventCode.DOCK_PAIR;
		@Override
		public final int getEventId() {
			return ID;
		}

		private boolean isStarted;
		private WifiDocker device;

		public boolean isStarted() {
			return isStarted;
		}
		public WifiDocker getDevice() {
			return device;
		}
		public void setDevice(WifiDocker device) {
			this.device = device;
		}
		public void setStarted(boolean isStarted) {
			this.isStarted = isStarted;
		}

		@Override
		public void onDetached() {
			synchronized (this) {
				setStarted(false);
			}
		}

		@Override
		public void onCrash() {
			onError(1);
		}

		/**
		 * Marks the listener idle and then unregisters it from its dock, which requires pair to
		 * have set the device first.
		 */
		private void stopLocal() {
			WifiDocker device = getDevice();
			synchronized (this) {
				setStarted(false);
			}
			device.stopLocal();
		}

		@Override
		public final void onListened(Parcel data) {
			// Unregistering before dispatch lets an onPaired or onError callback call pair again
			// without hitting the "pair has not finished" check.
			stopLocal();
			if (data.dataAvail() == 0) {
				logger.error("# OnPairResultListener | onListened | reply data error!");
				onError(1);
				return;
			}
			int returnCode = data.readInt();
			if (returnCode == 0) {
				onPaired();
			} else {
				onError(returnCode);
			}
		}

		/**
		 * 配对成功后被回调
		 *
		 */
		public abstract void onPaired();

		/**
		 * 发生异常时，会被回调
		 *
		 * @param errorCode
		 *            错误码
		 */
		public abstract void onError(int errorCode);
	}

	/**
	 * Returns false when nothing is saved under mOnPairListenerID, so a second call does not
	 * uninstall again.
	 */
	private synchronized boolean stopLocal() {
		Integer eventId = ServiceVariable.removeListener(packageName, mOnPairListenerID);
		if (null == eventId) {
			return false;
		}
		mMCtrl.uninstallListener(packageName, eventId);
		return true;
	}

	public int addNetwork(final String ssid) {
		return new BaseRequest(packageName, dockerName) {
			@Override
			public void writeParams(Parcel writeHere) {
				// The SSID goes to the dock as GBK-encoded bytes.
				writeHere.writeByteArray(StringUtil.getGBK(ssid));
			}
		}.sendRequest(DOCKER_ADD_NETWORK);
	}

	public int callPairActivity() {
		return new BaseRequest(packageName, dockerName) {

		}.sendRequest(DOCKER_CALL_PAIR_ACTIVITY);
	}

	public DockEthernet getDockEthernet(String ethernetName) {
		Precondition.checkNotEmpty(ethernetName);
		synchronized (ETHERNET_PORTS) {
			// The key has the form package#dock#port, so the same port name under another package
			// or dock yields a separate instance.
			String key = DeviceKeys.createKey(packageName, dockerName, ethernetName);
			DockEthernet d = ETHERNET_PORTS.get(key);
			if (d != null) {
				return d;
			}
			d = new DockEthernet(packageName, dockerName, ethernetName);
			ETHERNET_PORTS.put(key, d);
			return d;
		}
	}

	public DockPort getDockPort(String portName) {
		Precondition.checkNotEmpty(portName);
		synchronized (SERIAL_PORTS) {
			String key = DeviceKeys.createKey(packageName, dockerName, portName);
			DockPort d = SERIAL_PORTS.get(key);
			if (d != null) {
				return d;
			}
			d = new DockPort(packageName, dockerName, portName);
			SERIAL_PORTS.put(key, d);
			return d;
		}
	}

	/**
	 * 调用底座配对.本方法通过 {@link OnPairResultListener} 向调用者返回数据.
	 */
	public synchronized void pair(OnPairResultListener l) {
		Precondition.checkNotNull(l);
		// A listener still saved under the last ID means a pairing is in progress, so the new
		// listener gets onError(1) and no request is sent.
		if(ServiceVariable.getListener(packageName, mOnPairListenerID) != null){
			logger.error("### pair has not finished! ###");
			l.onError(1);
			return;
		}
		
		synchronized (l) {
        	// A listener that is already started for another dock is rejected, while reusing it on
        	// the same dock is allowed.
        	if (l.isStarted() && l.getDevice() != this) {
        		throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
        	}

        	l.setDevice(this);
            l.setStarted(true);
            l.setPackageName(packageName);
        }
        // The listener is saved before the request so that a repeated pair call made before the
        // reply sees it.
        mOnPairListenerID = ServiceVariable.saveListener(packageName, l);
        
		Parcel param = Parcel.obtain();
		try {
			// The Parcel holds the sub-command int followed by the GBK bytes of the dock name.
			param.writeInt(DOCKER_PAIR);
			param.writeByteArray(StringUtil.getGBK(dockerName));
			mMCtrl.installListener(packageName, l);
			mMCtrl.request(packageName, RequestCode.DOCKER, param, l);
		} catch (RequestException e) {
			e.printStackTrace();
			l.stopLocal();
			l.onError(1);
		} finally {
			param.recycle();
		}
	}
}
