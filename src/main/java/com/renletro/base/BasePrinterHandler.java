/*
 * Declares an empty abstract class that ServiceRegistry maps PrinterHandler to.
 */
package com.renletro.base;

import android.os.Handler;

import com.renletro.api.PrinterHandler;

public abstract class BasePrinterHandler implements PrinterHandler, Handler.Callback
{}
