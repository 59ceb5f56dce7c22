/*
 * Declares message and callback scheduling operations with the same names and signatures as
 * android.os.Handler, so an implementation can stand in for a Handler behind this interface.
 * Messages are obtained from a pool, queued now, after a delay, at an uptime or at the queue
 * front, and removed by what code, object token or runnable.
 */
package com.renletro.handler;

import android.os.Looper;
import android.os.Message;
import android.util.Printer;

public interface MessageHandlerApi
{
    void dispatchMessage(Message message);

    void dump(Printer printer, String prefix);

    Looper getLooper();

    boolean hasMessages(int what);

    boolean hasMessages(int what, Object obj);

    Message obtainMessage();

    Message obtainMessage(int what);

    Message obtainMessage(int what, int arg1, int arg2);

    Message obtainMessage(int what, int arg1, int arg2, Object obj);

    Message obtainMessage(int what, Object obj);

    boolean post(Runnable runnable);

    boolean postAtFrontOfQueue(Runnable runnable);

    boolean postAtTime(Runnable runnable, long uptimeMillis);

    boolean postAtTime(Runnable runnable, Object token, long uptimeMillis);

    boolean postDelayed(Runnable runnable, long delayMillis);

    void removeCallbacks(Runnable runnable);

    void removeCallbacks(Runnable runnable, Object token);

    void removeCallbacksAndMessages(Object token);

    void removeMessages(int what);

    void removeMessages(int what, Object object);

    /**
     * The sendEmptyMessage variants take only a what code, so the caller builds no Message of its
     * own.
     */
    boolean sendEmptyMessage(int what);

    boolean sendEmptyMessageAtTime(int what, long uptimeMillis);

    boolean sendEmptyMessageDelayed(int what, long delayMillis);

    boolean sendMessage(Message message);

    boolean sendMessageAtFrontOfQueue(Message message);

    boolean sendMessageAtTime(Message message, long uptimeMillis);

    boolean sendMessageDelayed(Message message, long delayMillis);
}
