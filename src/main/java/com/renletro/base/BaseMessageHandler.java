package com.renletro.base;

import android.os.Handler;

/**
 * Shared Handler.Callback base extended by BaseLocalService and BaseMessageService.
 */
public abstract class BaseMessageHandler implements Handler.Callback
{}
