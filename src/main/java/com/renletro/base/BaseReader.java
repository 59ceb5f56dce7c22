/*
 * Declares an empty abstract class that ServiceRegistry maps Reader to.
 */
package com.renletro.base;

import com.renletro.api.Reader;

public abstract class BaseReader implements Reader
{}
