/*
 * Declares an empty abstract class that ServiceRegistry maps ReaderHandler to.
 */
package com.renletro.base;

import android.os.Handler;

import com.renletro.api.ReaderHandler;

public abstract class BaseReaderHandler implements ReaderHandler, Handler.Callback
{}
