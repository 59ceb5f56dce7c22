/*
 * Concrete LocalService with no own members, which getPrinter obtains through ServiceRegistry.
 */
package com.renletro.base;

import com.renletro.api.LocalService;

public class BaseLocalService extends BaseMessageHandler implements LocalService
{}
