/*
 * Wraps the default Bluetooth adapter for the JS bridge: it lists bonded devices, starts and stops
 * discovery, and bonds, unbonds or sets a PIN for a device by address. A broadcast receiver
 * registered in setBtCallback reports found devices, bond changes, pairing requests and the end of
 * discovery as named events on one kept-alive JS callback. Devices seen through getBondedDevices
 * or the receiver are cached by address. The bond and PIN calls act only on cached devices, so one
 * of those paths must have supplied the address first. Adapter problems are sent as onError events
 * rather than thrown.
 */
package com.velrotor.kaerread.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.kaerread.util.CallbackUtil;
import com.velrotor.kaerread.util.ClsUtils;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 蓝牙管理
 */
public class BTManager {
    /**
     * One shared instance, so the callback and device cache set through one module are seen by
     * every caller.
     */
    private static BTManager instance;

    // 事件回调
    private UniJSCallback mEventCallback = null;

    // 蓝牙适配器，以及按地址缓存的设备
    private BluetoothAdapter mBtAdapter = null;
    /**
     * Keyed by MAC address. A later sighting of the same address replaces the earlier object, and
     * entries are never removed.
     */
    private Map<String, BluetoothDevice> mBtDeviceMaps = new HashMap<>();

    private BTManager() {
        // Null on hardware without Bluetooth; each method that uses the adapter checks for this
        // first.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static BTManager getInstance() {
        if (instance == null) {
            synchronized (BTManager.class) {
                if (instance == null) {
                    instance = new BTManager();
                }
            }
        }
        return instance;
    }

    /**
     * setBtCallback 设置广播事件回调函数
     */
    public void setBtCallback(Context context, UniJSCallback eventCallback) {
        // Replaces any earlier callback, so only the latest JS listener receives events.
        mEventCallback = eventCallback;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction("com.cyrelio.dispatchTouchEvent");
        context.registerReceiver(mReceiver, filter);
    }

    /**
     * unregisterReceiver 反注册广播
     */
    public void unregisterReceiver(Context context) {
        try {
            // Android throws IllegalArgumentException for a receiver that is not registered, for
            // example when setBtCallback never ran.
            context.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // 广播尚未注册
            e.printStackTrace();
        }
    }

    /**
     * 已配对设备
     */
    public JSONArray getBondedDevices() {
        JSONArray array = new JSONArray();
        // On either error the array stays empty, so JS gets [] and learns the reason only from the
        // onError event.
        if (mBtAdapter == null) {
            CallbackUtil.onKeepAliveCallback("onError", "蓝牙不支持！", mEventCallback);
        } else if (!mBtAdapter.isEnabled()) {
            CallbackUtil.onKeepAliveCallback("onError", "蓝牙没有打开！", mEventCallback);
        } else {
            Set<BluetoothDevice> deviceSet = mBtAdapter.getBondedDevices();
            if (deviceSet != null) {
                for (BluetoothDevice device : deviceSet) {
                    mBtDeviceMaps.put(device.getAddress(), device);
                    array.add(convertBluetoothDevice(device));
                }
            }
        }
        return array;
    }

    /**
     * startDiscovery 发现蓝牙
     */
    public void startDiscovery() {
        if (mBtAdapter == null) {
            CallbackUtil.onKeepAliveCallback("onError", "蓝牙不支持！", mEventCallback);
        } else if (!mBtAdapter.isEnabled()) {
            CallbackUtil.onKeepAliveCallback("onError", "蓝牙没有打开！", mEventCallback);
        } else if (!mBtAdapter.isDiscovering()) {
            mBtAdapter.startDiscovery();
        }
    }

    /**
     * cancelDiscovery 扫描蓝牙取消
     */
    public void cancelDiscovery() {
        if (mBtAdapter == null) {
            CallbackUtil.onKeepAliveCallback("onError", "蓝牙不支持！", mEventCallback);
        } else if (!mBtAdapter.isEnabled()) {
            CallbackUtil.onKeepAliveCallback("onError", "蓝牙没有打开！", mEventCallback);
        } else if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
    }

    /**
     * 配对设备
     */
    public boolean createBondDevice(String deviceAddress) {
        // An address that was never cached gives false without touching Bluetooth.
        BluetoothDevice device = mBtDeviceMaps.get(deviceAddress);
        if (device != null) {
            try {
                // createBond is reached by reflection and its own boolean result is dropped, so
                // true only means the call did not throw. The outcome arrives later as an
                // onBondStateChanged event.
                BluetoothDevice.class.getMethod("createBond").invoke(device);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 移除配对
     */
    public boolean removeBondDevice(String deviceAddress) {
        BluetoothDevice device = mBtDeviceMaps.get(deviceAddress);
        if (device != null) {
            try {
                // Same pattern as createBond: removeBond is reached by reflection, and true means
                // only that invoking it succeeded.
                device.getClass().getMethod("removeBond").invoke(device);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * setPin 配对码
     */
    public boolean setPin(String deviceAddress, String pin) {
        BluetoothDevice device = mBtDeviceMaps.get(deviceAddress);
        if (device != null) {
            try {
                // Returns ClsUtils' own result; any exception from it becomes false.
                return ClsUtils.setPin(device.getClass(), device, pin);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * getBluetoothDevice 根据mac获取蓝牙
     */
    public BluetoothDevice getBluetoothDevice(String deviceAddress) {
        // Null for an address not yet seen by getBondedDevices or the receiver.
        return mBtDeviceMaps.get(deviceAddress);
    }


    /**
     * onKeepAliveCallback 蓝牙事件回调
     */
    public void onKeepAliveCallback(String methodName, Object content) {
        // Lets other classes send events through the same JS callback stored here.
        CallbackUtil.onKeepAliveCallback(methodName, content, mEventCallback);
    }

    /**
     * BluetoothDevice 转换成 JSONObject
     */
    private JSONObject convertBluetoothDevice(BluetoothDevice device) {
        JSONObject deviceJson = new JSONObject();
        // A null device gives an empty object. bondState is Android's int constant: 10 none, 11
        // bonding, 12 bonded.
        if (device != null) {
            deviceJson.put("name", device.getName());
            deviceJson.put("address", device.getAddress());
            deviceJson.put("bondState", device.getBondState());
        }
        return deviceJson;
    }

    /**
     * 广播事件
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 发现设备
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    // Caching here is what lets a device found by a scan be bonded by address
                    // afterwards.
                    mBtDeviceMaps.put(device.getAddress(), device);
                    CallbackUtil.onKeepAliveCallback("onFindDevice", convertBluetoothDevice(device), mEventCallback);
                }
            }
            // 扫描结束的广播
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The end of discovery carries no data, only the event name.
                CallbackUtil.onKeepAliveCallback("onDiscoveryFinished", null, mEventCallback);
            }
            // 蓝牙设备配对状态改变的广播
            else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    // The cache takes the newer device object before the event reports its current
                    // bondState.
                    mBtDeviceMaps.put(device.getAddress(), device);
                    CallbackUtil.onKeepAliveCallback("onBondStateChanged", convertBluetoothDevice(device), mEventCallback);
                }
            }
            // 配对请求的广播
            else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    mBtDeviceMaps.put(device.getAddress(), device);
                    CallbackUtil.onKeepAliveCallback("onPairingRequest", convertBluetoothDevice(device), mEventCallback);
                }
            }
        }
    };
}
