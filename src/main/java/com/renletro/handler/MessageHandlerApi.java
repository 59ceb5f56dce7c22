package com.renletro.handler;

import android.os.Looper;
import android.os.Message;
import android.util.Printer;

public interface MessageHandlerApi
{
    void dispatchMessage(Message message);

    void dump(Printer printer, String s);

    Looper getLooper();

    boolean hasMessages(int i);

    boolean hasMessages(int i, Object obj);

    Message obtainMessage();

    Message obtainMessage(int i);

    Message obtainMessage(int i, int j, int k);

    Message obtainMessage(int i, int j, int k, Object obj);

    Message obtainMessage(int i, Object obj);

    boolean post(Runnable runnable);

    boolean postAtFrontOfQueue(Runnable runnable);

    boolean postAtTime(Runnable runnable, long l);

    boolean postAtTime(Runnable runnable, Object obj, long l);

    boolean postDelayed(Runnable runnable, long l);

    void removeCallbacks(Runnable runnable);

    void removeCallbacks(Runnable runnable, Object obj);

    void removeCallbacksAndMessages(Object obj);

    void removeMessages(int i);

    void removeMessages(int i, Object obj);

    boolean sendEmptyMessage(int i);

    boolean sendEmptyMessageAtTime(int i, long l);

    boolean sendEmptyMessageDelayed(int i, long l);

    boolean sendMessage(Message message);

    boolean sendMessageAtFrontOfQueue(Message message);

    boolean sendMessageAtTime(Message message, long l);

    boolean sendMessageDelayed(Message message, long l);
}
