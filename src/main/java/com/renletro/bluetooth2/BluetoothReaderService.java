/*
 * Drives a BLE card reader through BleManager. connect starts a connection and blocks on
 * connectLock until a connection callback fires or connectTimeout passes, then subscribes to
 * notifications and waits on notifyLock. transCmd sends a serialized Frame through sendCommand,
 * which writes it to the write characteristic and waits on sendLock while notification chunks are
 * joined in receiveBuffer until the length from the first chunk is met. The reply is then split
 * into the head, type, flag, data and checksum of the same Frame. State changes go through
 * setState, which reports each one to the listener, and a disconnect wakes any waiting sender.
 */
package com.renletro.bluetooth2;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.renletro.bluetooth.ReaderStateListener;
import com.renletro.bluetooth.SrLog;
import com.renletro.ble.BleManager;
import com.renletro.idcard.HexUtil;
import com.renletro.ble.BleCallback;
import com.renletro.ble.DataListener;
import com.renletro.ble.FrameListener;
import com.renletro.device2.BtDevice;
import com.renletro.protocol.BleError;
import com.renletro.config.BleConfig;
import com.renletro.protocol.Frame;
import com.renletro.reader.IScanReaderListener;
import com.renletro.util.ByteUtil;

	// 蓝牙读卡器服务
public class BluetoothReaderService implements ReaderDevice {

	/**
	 * Holds one of the BLE_STATE constants, or 1 while a connection is starting.
	 */
	public int state = BLE_STATE_NONE;

	public ReaderStateListener stateListener;
	public BtDevice device;
	public BluetoothReaderService(Context context, ReaderStateListener stateListener) {
		this.stateListener = stateListener;
		// The context is tried as an Activity, then a Service, then an Application. The
		// ClassCastException from each failed cast moves on to the next try.
		try
		{
			BleManager.getInstance().init(((Activity) context).getApplication());
		}
		catch (Exception e)
		{
			try
			{
				BleManager.getInstance().init(((Service) context).getApplication());
			}
			catch (Exception e2)
			{
				BleManager.getInstance().init(((Application) context));
			}

		}

		SrLog.info(BLE_TAG, "isSupportBle:" + BleManager.getInstance().isSupportBle());

		BleConfig bleConfig = new  BleConfig
				.Builder()
				.setAutoConnect(false)
				.build();
		BleManager.getInstance().setConfig(bleConfig);


		// Field initializers have already run at this point, so the 6000 ms and 10000 ms defaults
		// are the values passed here.
		BleManager.getInstance()
				.setDebug(true)
				.setConnectTimeout(connectTimeout)
				.setOperateTimeout((int)responseTimeout)
				.setRetryCount(1);
	}

	/**
	 * This reader does not handle scanning, so the listener is ignored.
	 */
	@Override
	public void setScanListener(IScanReaderListener listener) {

	}
 
	private final static String BLE_TAG = "btReaderService"; // 蓝牙TAG模板
	
	public static final int BLE_STATE_NONE = 0; // 当前蓝牙状态:无
	public static final int BLE_STATE_CONNECTING = 2; // 当前蓝牙状态:连接中
	public static final int BLE_STATE_CONNECTED = 3; // 当前蓝牙状态:已连接
	public static final int BLE_STATE_WRITING = 7; // 当前蓝牙状态:数据写入中

	/**
	 * 获取当前状态
	 */
	@Override
	public int getState() {
		return state;
	}

	@Override
	public void close()
	{
		// Returns early when no connection is tracked, so a second close does nothing.
		if (state == BLE_STATE_NONE)
		{
			return;
		}

		SrLog.info(BLE_TAG, "closeReader");
		BleManager.getInstance().disableNotify(device,BLE_SERVICE_UUID, BLE_CHAR);
		BleManager.getInstance().disconnect();

		setState(BLE_STATE_NONE);

		SrLog.debug(BLE_TAG, "closeReader end");
	}
	private static final String BLE_SERVICE_UUID = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
	private static final String BLE_UUID_WRITE = "49535343-8841-43f4-a8d4-ecbe34729bb3";

	public Object responseLock;

	/**
	 * receivedLength is the write offset into receiveBuffer; remainingLength counts the bytes
	 * still expected for the current response.
	 */
	public int receivedLength = 0;
	public int remainingLength;
 
	private static final String BLE_CHAR = "49535343-1e4d-4bd9-ba61-23c647249616";

	public byte[] receiveBuffer;
	public long responseTimeout = 10000;//写入结果的超时时间ms
	public Object sendLock =  new Object();
	public long notifyTimeout = 1000;//ms
	public long connectTimeout =  6000;//ms
	/**
	 * connect waits on this lock, and the connect callbacks notify it after setting errorCode.
	 */
	public Object connectLock = new Object();
	public final Object  notifyLock =new Object() ;

	/**
	 * 蓝牙连接监听事件
	 */
	public BleCallback connectCallback = new BleCallback()
	{

		/**
		 * 连接失败
		 */
		@Override
		public void onConnectFail(BtDevice iSunriseBtDevice, BleError exception) {

			SrLog.error(BLE_TAG, "onConnectFail:" + iSunriseBtDevice.getDeviceName() + "," +exception.getCode()+","+exception.toString());
			setState(BLE_STATE_NONE);
			synchronized (connectLock)
			{
				// -3 becomes the connect result. Notifications are not enabled in this case.
				errorCode = -3;
				connectLock.notify();
			}
		}

		/**
		 * 连接成功
		 */


		@Override
		public void onConnectSuccess(BtDevice iSunriseBtDevice, BluetoothGatt gatt, int status) {
			int type=iSunriseBtDevice.getDevice().getType();
			SrLog.info(BLE_TAG, "onConnectSuccess:" + iSunriseBtDevice.getDeviceName() + "," + gatt.getServices().size()+","+status+","+type);
			device=iSunriseBtDevice;
			setState(BLE_STATE_CONNECTED);
			synchronized (connectLock)
			{
				errorCode = 0;
				connectLock.notify();
			}

		}

		/*
		 * 开始连接
		 */
		@Override
		public void onStartConnect() {
			SrLog.info(BLE_TAG, "onStartConnect");
			setState(1);
		}

		/**
		 * 连接断开
		 */
		@Override
		public void onDisconnected(boolean disconnect,BtDevice iSunriseBtDevice, BluetoothGatt gatt, int status) {
			// Waking sendLock ends a pending sendCommand wait. It then returns null unless a full
			// response was already buffered.
			device=null;
			SrLog.info(BLE_TAG, "onDisConnected:" + iSunriseBtDevice.getDeviceName() + "," + gatt.getServices().size()+","+status);
			gatt.close();
			setState(BLE_STATE_NONE);
			if (sendLock != null)
			{
				synchronized (sendLock)
				{
					sendLock.notify();
				}
			}
			if (responseLock != null)
			{
				synchronized (responseLock)
				{
					responseLock.notify();
				}
			}
		}
	};
	/**
	 * 0 after a successful connect, -3 after a connect failure callback, -7 while a connect is
	 * pending or has timed out, -2 when connect throws, or otherwise the enableNotify result.
	 */
	public int errorCode;
	/**
	 * 连接设备
	 */
	@Override
	public int connect(String address) {
		// An earlier successful connection to the same address that is still open is reused. The
		// address match ignores case.
		if(device!=null&&device.getAddress().equalsIgnoreCase(address)&&errorCode==0&&state!=BLE_STATE_NONE)
		{
			SrLog.info(BLE_TAG, "connect re");
			return errorCode;
		}
		// -7 stays as the result if connectTimeout passes with no callback.
		errorCode= -7;
		try {
			setState(BLE_STATE_CONNECTING);
			BleManager.getInstance().connect(address.toUpperCase(), connectCallback);
 			synchronized (connectLock)
			{
				// Waits at most connectTimeout ms. A callback ends the wait early by setting
				// errorCode and notifying.
				connectLock.wait(connectTimeout);
			}


			if (errorCode==0) {
				// A connection only counts once notifications are on, so the notify result becomes
				// the connect result.
				errorCode=enableNotify();
			}

 
		}
		catch (Exception e)
		{
			SrLog.exception(BLE_TAG, "connect err",e);
			errorCode= -2;
			setState(BLE_STATE_NONE);
		}
		finally
		{
			return errorCode;
		}
	}

	/**
	 * 启用NOTIFY监听事件
	 */
	public final int enableNotify() {
		// Starts at -0x11. That value is returned if neither notify callback arrives within
		// notifyTimeout.
		int[] result={-0x11};

		DataListener dataListener = new DataListener(){

			@Override
			public void onCharacteristicChanged(byte[] values) {
				SrLog.debug(BLE_TAG, "recive");
				try {

					if (values != null && values.length != 0) {
						SrLog.debug(BLE_TAG, "onCharacteristicChanged:" + HexUtil.toHex(values,0,0,values.length));
						// The first chunk of a response carries the total length in bytes 2 (low)
						// and 3 (high), plus 5. Example: 0x0A,0x00 gives a 15-byte buffer. Later
						// chunks are appended at receivedLength.
						if (receivedLength == 0) {


							//长度
							remainingLength = values[2] & 0xFF;
							remainingLength += (values[3] & 0xFF) << 8;
							remainingLength += 5;
							 receiveBuffer = new byte[remainingLength];
							System.arraycopy(values, 0, receiveBuffer, 0, values.length);
						} else {
							System.arraycopy(values, 0, receiveBuffer, receivedLength, values.length);
						}

						// 偏移量+长度
						receivedLength = receivedLength + values.length;
						// 总长度-数据包长度
						remainingLength = remainingLength - values.length;

						// The waiting sendCommand is woken only when exactly the announced length
						// has arrived. A chunk that takes remainingLength below zero wakes
						// nothing, so the sender waits out responseTimeout and gets null.
						if (remainingLength == 0) {
							synchronized (sendLock) {
								if(device!=null)
								{
									result[0]=0;
								}

								sendLock.notify();
							}
						}
					}
					else
					{
						SrLog.error(BLE_TAG, "recive null");
					}


				} catch (final Exception ex) {
					SrLog.exception(BLE_TAG, "onCharacteristicChanged err", ex);
				}
			}

			@Override
			public void onNotifySuccess() {
				SrLog.info(BLE_TAG, "onNotifySuccess");
				// Success counts only while a device is still set. Otherwise result keeps its
				// initial value.
				synchronized (BluetoothReaderService.this.notifyLock) {
					if(device!=null) {
						result[0]=0;
 					}

					BluetoothReaderService.this.notifyLock.notify();

				}
			}

			@Override
			public void onNotifyFailure(BleError code) {
				SrLog.info(BLE_TAG, "onNotifyFailure"+":"+code.getCode());
				synchronized (BluetoothReaderService.this.notifyLock) {
					// -0xd reports a failed notify subscription.
					result[0]=-0xd;
					BluetoothReaderService.this.notifyLock.notify();
				}
			}
 		};

		// 设置数据通道
		BleManager.getInstance().enableNotify(device,BLE_SERVICE_UUID, BLE_CHAR, dataListener);
		synchronized (notifyLock)
		{
			try {
				notifyLock.wait(notifyTimeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return result[0];
	}

	/**
	 * 发送命令并等待读卡器应答
	 */
	public final synchronized byte[] sendCommand(byte[] command) {
		try {
			setState(BLE_STATE_WRITING);
			synchronized (sendLock) {
				// These are reset under sendLock, so the notification handler treats the next
				// chunk as the start of a new response.
				receiveBuffer = null;
				remainingLength = 0;
				receivedLength = 0;
				SrLog.debug(BLE_TAG, "send_cmd_to_reader:" + HexUtil.toHex(command,0,0,command.length));
				SrLog.info(BLE_TAG, "send_cmd_to_reader");

				BleManager.getInstance().write(device,
						BLE_SERVICE_UUID,
						BLE_UUID_WRITE,
						command,
						true,
						new FrameListener() {
							@Override
							public void onWriteFailure(BleError code) {
								String msg="onWriteFailure:" + code.getCode();
								SrLog.debug(BLE_TAG, msg);
 							}

							@Override
							public void onWriteSuccess(int current, int total, byte[] packet)
							{
								SrLog.debug(BLE_TAG, "onWriteSuccess:" + current+","+total+","+HexUtil.toHex(packet,0,0,packet.length));

 							}
						});

				// Returns early when the notification handler or a disconnect notifies sendLock,
				// and otherwise after responseTimeout ms.
				sendLock.wait(responseTimeout);
				// State goes back to CONNECTED only if nothing, such as a disconnect, changed it
				// in the meantime.
				if (state == BLE_STATE_WRITING) {
					setState(BLE_STATE_CONNECTED);
				}

				// After a timeout or disconnect this is null, also when only part of the response
				// came.
				return (receiveBuffer!=null&&remainingLength==0?receiveBuffer:null );
			}
		}catch (Exception ex)
		{
			SrLog.error("send cmd to reader err");
		}
			return null;
	}

	/**
	 * 更新蓝牙状态
	 */
	public final void setState(int pState) {
		SrLog.info(BLE_TAG, "READER_STATE:" + pState);
		this.state = pState;
		if (stateListener != null)
			stateListener.stateChanged(pState);
	}
  

	/**
	 * Does nothing for this reader, because transCmd is the send path.
	 */
	@Override
	public  void writePacket(Frame frame) {
		 
	}
	@Override
	public   synchronized Frame transCmd(Frame frame) {
		// Blocks for up to responseTimeout. A null reply returns null and leaves the frame
		// unchanged.
		byte[] reply = sendCommand(frame.toBytes());

		if(reply==null)
		{
			return null;
		}

		try {
			// Reply layout: two head bytes, a two-byte length at offset 2, type at 4, flag at 5,
			// then length minus 2 data bytes from offset 6, and the checksum at offset length plus
			// 4. Example: a length of 10 gives 8 data bytes at offsets 6 to 13 and the checksum at
			// 14, in a 15-byte reply.
			byte[] head = new byte[2];
			System.arraycopy(reply, 0, head, 0, 2);


			byte[] lengthBytes = new byte[2];
			System.arraycopy(reply, 2, lengthBytes, 0, 2);

			int dataLength = ByteUtil.bytesToInt(false,0, 2, lengthBytes);


			byte type = reply[4];
			byte flag = reply[5];
			byte[] data = new byte[dataLength - 2];
			System.arraycopy(reply, 6, data, 0, dataLength - 2);
			byte checksum = reply[dataLength + 4];


			frame.setHead(head)
					.setType(type)
					.setFlag(flag)
					.setChecksum(checksum)
					.setData(data);
		} catch (NegativeArraySizeException e) {
			SrLog.error(e.getMessage());
		}
		if(frame.toBytes()!=null) {
			SrLog.debug(BLE_TAG, "recive_from_reader:" + HexUtil.toHex(frame.toBytes(), 0, 0, frame.toBytes().length));
		}
		return frame;
	}

}
