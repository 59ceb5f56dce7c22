/*
 * Declares an empty abstract class that ServiceRegistry maps MessageService to.
 */
package com.renletro.base;

import com.renletro.api.MessageService;

public abstract class BaseMessageService extends BaseMessageHandler implements MessageService
{}
