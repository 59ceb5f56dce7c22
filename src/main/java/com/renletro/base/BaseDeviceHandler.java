/*
 * Declares an empty abstract class that ServiceRegistry maps DeviceHandler to.
 */
package com.renletro.base;

import android.os.Handler;

import com.renletro.api.DeviceHandler;

public abstract class BaseDeviceHandler implements DeviceHandler, Handler.Callback
{}
