package com.renletro.base;

import android.os.Handler;
import android.os.Message;

/**
 * Shared Handler.Callback base extended by BaseLocalService and BaseMessageService.
 */
public abstract class BaseMessageHandler implements Handler.Callback
{
    // Handles no message, so a BaseLocalService can be created by ServiceRegistry
    public boolean handleMessage(Message msg)
    {
        return false;
    }
}
