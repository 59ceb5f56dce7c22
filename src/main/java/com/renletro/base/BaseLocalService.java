package com.renletro.base;

import com.renletro.api.LocalService;

/**
 * Registered for LocalService; WeiposServiceClient.getPrinter resolves it through ServiceRegistry.
 */
public abstract class BaseLocalService extends BaseMessageHandler implements LocalService
{}
