/*
 * Declares an empty abstract class that ServiceRegistry maps ServiceHandler to.
 */
package com.renletro.base;

import android.os.Handler;

import com.renletro.api.ServiceHandler;

public abstract class BaseServiceHandler implements ServiceHandler, Handler.Callback
{}
