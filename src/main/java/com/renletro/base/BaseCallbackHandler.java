/*
 * Declares an empty abstract class that ServiceRegistry maps CallbackHandler to.
 */
package com.renletro.base;

import android.os.Handler;

import com.renletro.api.CallbackHandler;

public abstract class BaseCallbackHandler implements CallbackHandler, Handler.Callback
{}
