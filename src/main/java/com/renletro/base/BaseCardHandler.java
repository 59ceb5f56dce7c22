/*
 * Declares an empty abstract class that ServiceRegistry maps CardHandler to.
 */
package com.renletro.base;

import android.os.Handler;

import com.renletro.api.CardHandler;

public abstract class BaseCardHandler implements CardHandler, Handler.Callback
{}
