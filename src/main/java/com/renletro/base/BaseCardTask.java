/*
 * Declares an empty abstract class that ServiceRegistry maps CardTask to.
 */
package com.renletro.base;

import com.renletro.api.CardTask;

public abstract class BaseCardTask implements CardTask
{}
