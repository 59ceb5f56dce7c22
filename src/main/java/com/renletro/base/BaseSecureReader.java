/*
 * Declares an empty abstract class that ServiceRegistry maps SecureReader to.
 */
package com.renletro.base;

import com.renletro.api.SecureReader;

public abstract class BaseSecureReader implements SecureReader
{}
