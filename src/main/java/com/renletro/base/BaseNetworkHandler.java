/*
 * Declares an empty abstract class that ServiceRegistry maps NetworkHandler to.
 */
package com.renletro.base;

import android.os.Handler;

import com.renletro.api.NetworkHandler;

public abstract class BaseNetworkHandler implements NetworkHandler, Handler.Callback
{}
